/*
 * Abstract base for the input each PluginWorker receives. It carries two flags shared by every
 * task, force and simulation mode, both false until set.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.ff.common.core.pojos.BasePOJO;

public abstract class PluginTaskInput extends BasePOJO
{
  private static final long serialVersionUID = -6082102397357681229L;

  private boolean mForce = false;
  private boolean mSimulationMode = false;

  public PluginTaskInput()
  {
    super();
  }

  public boolean isForce()
  {
    return mForce;
  }

  public void setForce(boolean pForce)
  {
    mForce = pForce;
  }

  public boolean isSimulationMode()
  {
    return mSimulationMode;
  }

  public void setSimulationMode(boolean pSimulationMode)
  {
    mSimulationMode = pSimulationMode;
  }

}
