/*
 * Checks that ZipUtility's zip output, read back with ZipInputStream, gives exactly the
 * name-to-content pairs it was given, including a name with a folder part.
 */
package jaltenix.fd.core.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ZipUtilityTest
{
  @Test
  public void zipsAMap() throws Exception
  {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("a.txt", "alpha");
    data.put("dir/b.txt", "beta");
    Map<String, String> read = new LinkedHashMap<>();
    // Map equality ignores order, so only the entry names and their UTF-8 contents have to match.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ZipUtility.singleton().zip(data))))
    {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      {
        read.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
      }
    }
    assertEquals(data, read);
  }
}
