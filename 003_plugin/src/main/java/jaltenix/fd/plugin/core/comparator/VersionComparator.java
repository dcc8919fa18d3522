/*
 * Orders dotted version strings by their numeric segments, so 1.10 sorts after 1.9, which a plain
 * string comparison would reverse. Both strings are split on dots and parsed into int arrays. The
 * arrays are then compared segment by segment, and the first segment that differs decides.
 */
package jaltenix.fd.plugin.core.comparator;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.util.Comparator;

public class VersionComparator implements Comparator<String>
{
  @Override
  public int compare(String pO1, String pO2)
  {
    String[] numbersInString1 = pO1.split("\\.");
    String[] numbersInString2 = pO2.split("\\.");

    int[] string1Ints = convertToInt(numbersInString1);
    int[] string2Ints = convertToInt(numbersInString2);

    // When one version runs out of segments first it counts as smaller, so 1.2 against 1.2.0
    // returns -1 even though the extra segment is zero.
    for (int i = 0; i < string1Ints.length || i < string2Ints.length; i++)
    {
      Integer integer1 = null;
      if (i < string1Ints.length)
      {
        integer1 = string1Ints[i];
      }
      Integer integer2 = null;
      if (i < string2Ints.length)
      {
        integer2 = string2Ints[i];
      }

      if (integer1 != null || integer2 != null)
      {
        if (integer1 == null && integer2 != null)
        {
          return -1;
        }
        else if (integer1 != null && integer2 == null)
        {
          return 1;
        }
        else
        {
          int comparison = Integer.compare(integer1, integer2);
          if (comparison != 0)
          {
            return comparison;
          }
        }
      }
    }
    return 0; // if we ever get here then treat them as equal.
  }

  /**
   * Any segment that is not an int raises FlexRuntimeException, including the empty segment from
   * 1..2 or from an empty string, so such versions cannot be compared at all.
   */
  private int[] convertToInt(String[] pStrings)
  {
    int[] integers = new int[pStrings.length];
    for (int i = 0; i < integers.length; i++)
    {
      try
      {
        integers[i] = Integer.parseInt(pStrings[i]);
      }
      catch (NumberFormatException nfe)
      {
        throw new FlexRuntimeException("Unable to compare versions because one did not contain in integer.", nfe);
      }
    }
    return integers;
  }
}
