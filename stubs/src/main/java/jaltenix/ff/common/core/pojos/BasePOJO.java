// Stand-in for the server's plug-in API: the serializable base of plain data objects.
package jaltenix.ff.common.core.pojos;

import java.io.Serializable;

public class BasePOJO implements Serializable {

  private static final long serialVersionUID = 1L;

  public BasePOJO() {
  }
}
