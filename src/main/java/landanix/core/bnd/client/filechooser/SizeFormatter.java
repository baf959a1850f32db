/*
 * Turns a byte count into a scaled number plus a unit label, using the patterns and DecimalFormat
 * supplied by the caller.
 */
package landanix.core.bnd.client.filechooser;

import java.text.DecimalFormat;

/**
 * Format size units to KB, MB and GB
 */
public class SizeFormatter
{
  private String        bytesPattern     = null;
  private String        kilobytesPattern = null;
  private String        megabytesPattern = null;
  private String        gigabytesPattern = null;

  private DecimalFormat dformat          = null;

  public SizeFormatter(String bytes, String kilobytes, String megabytes, String gigabytes,
      DecimalFormat dform)
  {
    bytesPattern = bytes;
    kilobytesPattern = kilobytes;
    megabytesPattern = megabytes;
    gigabytesPattern = gigabytes;
    dformat = dform;
  }

  public String getUnit(long value)
  {
    double calc = value;
    String pattern = bytesPattern;
    String formatted = String.valueOf(value);

    // Without a bytes pattern, small values are shown in kilobytes: 512 gives 0.5 through dformat,
    // plus the kilobytes label.
    if (pattern == null && kilobytesPattern != null)
    {
      calc = calc / 1024;
      formatted = dformat.format(calc);
      pattern = kilobytesPattern;
    }

    // Each later step overwrites the earlier ones, so the largest unit with a non-null pattern
    // wins. For example, 1536 gives 1.5 KB, while exactly 1024 fails this strict test and stays in
    // bytes.
    if (value > 1024 && kilobytesPattern != null)
    {
      calc = value / 1024.0;
      formatted = dformat.format(calc);
      pattern = kilobytesPattern;
    }

    if (value >= (1024.0 * 1024.0) && megabytesPattern != null)
    {
      calc = value / (1024.0 * 1024.0);
      formatted = dformat.format(calc);
      pattern = megabytesPattern;
    }

    if (value >= (1024.0 * 1024.0 * 1024.0) && gigabytesPattern != null)
    {
      calc = value / (1024.0 * 1024.0 * 1024.0);
      formatted = dformat.format(calc);
      pattern = gigabytesPattern;
    }

    return formatted + " " + pattern;
  }
}
