/*
 * Formats byte counts, transfer speeds, durations, rates, progress and clock times as display
 * strings. Subclasses choose the units through isBytesSpeed and isTimeInMillis, which several
 * methods consult on every call. Each instance holds its own format objects.
 */
package com.xk72.charles.lib;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ValueFormatter {

  /**
   * NumberFormat, DecimalFormat and SimpleDateFormat are not thread-safe, so one instance must not
   * be shared between threads; ConfiguredValueFormatter gives each thread its own.
   */
  private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
  private final DecimalFormat decimal2Format = new DecimalFormat("###,##0.00");
  private final DecimalFormat decimal1Format = new DecimalFormat("###,##0.0");
  private final DecimalFormat decimal0Format = new DecimalFormat("###,##0");
  
  private final DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
  private final DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
  private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  private final DateFormat preciseTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  
  public String format(long value) {
    return numberFormat.format(value);
  }
  
  /**
   * Thresholds are binary: below 1024 in bytes, below 1048576 in KB, else MB, with two decimals
   * and the default locale's separators. For example 1536 gives "1.50 KB" and 5242880 gives "5.00
   * MB".
   */
  public String formatSize(long size) {
    StringBuilder sb = new StringBuilder();
    if (size < 1024) {
      sb.append(decimal0Format.format(size));
      sb.append(" bytes");
    } else if (size < 1048576) {
      sb.append(decimal2Format.format((double)size / 1024.0));
      sb.append(" KB");
    } else {
      sb.append(decimal2Format.format((double)size / 1024.0 / 1024.0));
      sb.append(" MB");
    }
    return sb.toString();
  }

  public String formatSizeCompact(long size) {
    StringBuilder sb = new StringBuilder();
    if (size < 1024) {
      sb.append(decimal0Format.format(size));
      sb.append(" B");
    } else if (size < 1048576) {
      sb.append(decimal2Format.format((double)size / 1024.0));
      sb.append(" KB");
    } else {
      sb.append(decimal2Format.format((double)size / 1024.0 / 1024.0));
      sb.append(" MB");
    }
    return sb.toString();
  }

  /**
   * From 1 KB up, the exact count is appended, so 2048 gives "2.00 KB (2,048 bytes)" in a locale
   * that groups with commas.
   */
  public String formatSizeDetailed(long size) {
    StringBuilder sb = new StringBuilder();
    if (size < 1024) {
      sb.append(decimal0Format.format(size));
      sb.append(" bytes");
    } else if (size < 1048576) {
      sb.append(decimal2Format.format((double)size / 1024.0));
      sb.append(" KB");
      sb.append(" (");
      sb.append(decimal0Format.format(size));
      sb.append(" bytes)");
    } else {
      sb.append(decimal2Format.format((double)size / 1024.0 / 1024.0));
      sb.append(" MB");
      sb.append(" (");
      sb.append(decimal0Format.format(size));
      sb.append(" bytes)");
    }
    return sb.toString();
  }

  public String formatSpeed(long size, long duration) {
    // Duration is in milliseconds, so 2048 bytes over 500 ms is 4096 B/s. A zero duration gives
    // infinity or NaN in float arithmetic instead of throwing.
    return formatSpeed((float)size / ((float)duration / 1000.0f));
  }

  public String formatSpeed(float bytesPerSecond) {
    StringBuilder sb = new StringBuilder();
    // Byte mode uses 1024-based KB and MB. Bit mode multiplies by 8 and uses 1000-based steps.
    if (isBytesSpeed()) {
      float bps = (float)bytesPerSecond;
      if (bps < 1024) {
        sb.append(decimal0Format.format(bps));
        sb.append(" B/s");
      } else if (bps < 1048576) {
        sb.append(decimal2Format.format((double)bps / 1024.0));
        sb.append(" KB/s");
      } else {
        sb.append(decimal2Format.format((double)bps / 1024.0 / 1024.0));
        sb.append(" MB/s");
      }
      return sb.toString();
    } else {
      return formatBits(bytesPerSecond * 8);
    }
  }

  /**
   * Continuing the example above, 4096 B/s becomes 32768 bits, shown as "32.77 kbit/s"; values
   * under 1000 are rounded to whole bps.
   */
  private String formatBits(float bps) {
    StringBuilder sb = new StringBuilder();
    if (bps < 1000) {
      sb.append(Math.round(bps));
      sb.append(" bps");
    } else if (bps < 1000000) {
      sb.append(decimal2Format.format(bps / 1000.0f));
      sb.append(" kbit/s");
    } else {
      sb.append(decimal2Format.format(bps / 1000000.0f));
      sb.append(" Mbit/s");
    }
    return sb.toString();

  }

  /**
   * Takes a fraction, so 0.256 gives "25.6%".
   */
  public String formatPercent(double d) {
    StringBuilder sb = new StringBuilder();
    sb.append(decimal1Format.format(d * 100.0));
    sb.append("%");
    return sb.toString();
  }

  public String formatDurationCompact(long duration) {
    return appendDurationCompact(new StringBuilder(), duration).toString();
  }

  public StringBuilder appendDurationCompact(StringBuilder sb, long duration) {
    // Durations under one second in either direction, or every duration in millisecond mode, print
    // as raw ms. Otherwise whole seconds plus one decimal, rounded up when the tens-of-ms digit is
    // 5 or more: 1250 gives "1.3s", and 1950 carries to "2.0s".
    if ((duration < 1000 && duration > -1000) || isTimeInMillis()) {
      sb.append(duration);
      sb.append("ms");
    } else {
      int tenthsMillis = Math.abs((int)((duration / 10) % 10));
      int hundredthsMillis = Math.abs((int)((duration / 100) % 10));
      int wholeSeconds = (int)(duration / 1000);
      if (tenthsMillis >= 5) {
        if (++hundredthsMillis >= 10) {
          hundredthsMillis -= 10;
          ++wholeSeconds;
        }
      }
      sb.append(wholeSeconds);
      sb.append('.');
      sb.append(hundredthsMillis);
      sb.append('s');
    }
    return sb;
  }

  public String formatDuration(long duration) {
    return appendDuration(new StringBuilder(), duration, false).toString();
  }

  public String formatDurationDetailed(long duration) {
    return appendDuration(new StringBuilder(), duration, true).toString();
  }

  public StringBuilder appendDuration(StringBuilder sb, long duration, boolean detailed) {
    if ((duration < 1000 && duration > -1000) || isTimeInMillis()) {
      sb.append(decimal0Format.format(duration));
      sb.append(" ms");
    } else {
      // Keeps digits down to the single millisecond. The ones digit rounds the tens digit, which
      // can carry into the hundreds digit and then the seconds: 1995 gives "2.00 s".
      int tenthsMillis = Math.abs((int)(duration % 10));
      int hundredthsMillis = Math.abs((int)((duration / 10) % 10));
      int thousandMillis = Math.abs((int)((duration / 100) % 10));
      int wholeSeconds = Math.abs((int)((duration / 1000) % 60));
      int wholeMinutes = Math.abs((int)(duration / 60000) % 60);
      int wholeHours = Math.abs((int)(duration / 3600000));
      if (tenthsMillis >= 5) {
        if (++hundredthsMillis >= 10) {
          hundredthsMillis -= 10;
          if (++thousandMillis >= 10) {
            thousandMillis -= 10;
            ++wholeSeconds;
          }
        }
      }
      // Hours hide the seconds, and minutes hide the fraction. For example 75500 gives "1 m 15 s",
      // and 3725000 gives "1 h 2 m " with a trailing space.
      if (wholeHours > 0) {
        sb.append(wholeHours);
        sb.append(" h ");
      }
      if (wholeMinutes > 0 || wholeHours > 0) {
        sb.append(wholeMinutes);
        sb.append(" m ");
      }
      if (wholeHours == 0) {
        sb.append(wholeSeconds);
        if (wholeMinutes == 0 && wholeHours == 0) {
          sb.append('.');
          sb.append(thousandMillis);
          sb.append(hundredthsMillis);
        }
        sb.append(" s");
      }
      // The detailed form appends the raw count, e.g. " (75,500 ms)" with comma grouping.
      if (detailed) {
        sb.append(" (");
        sb.append(decimal0Format.format(duration));
        sb.append(" ms)");
      }
    }
    return sb;
  }

  public String formatRate(int amount, long duration) {
    StringBuilder sb = new StringBuilder();
    long milliseconds = (long)(duration);
    // Amount per second is amount × 1000 ÷ ms, so 30 over 1500 ms gives "20.00". The division is
    // floating-point, so a zero duration does not throw.
    sb.append(decimal2Format.format(((double)amount * 1000) / milliseconds));
    return sb.toString();
  }

  /**
   * Reports the fraction remaining, not the part done: 250 of 1000 gives "75.0%", and 1200 of 1000
   * goes negative to "-20.0%". A size of zero or less gives "N/A".
   */
  public String formatProgress(long transferred, long size) {
    StringBuilder sb = new StringBuilder();
    if (size > 0) {
      if (size >= transferred) {
        double progress = 1 - ((double)transferred / (double)size);
        sb.append(formatPercent(progress));
      } else {
        double progress = -(((double)transferred / (double)size) - 1);
        sb.append(formatPercent(progress));
      }
    } else {
      sb.append("N/A");
    }
    return sb.toString();
  }

  public String formatTime(Date date) {
    // Millisecond mode adds .SSS to times, and for date-times it also switches from the short to
    // the medium date style.
    return isTimeInMillis() ? preciseTimeFormat.format(date) : timeFormat.format(date);
  }

  public String formatDateTime(Date date) {
    return isTimeInMillis() ? longDateFormat.format(date) + " " + preciseTimeFormat.format(date) : shortDateFormat.format(date) + " " + timeFormat.format(date);
  }

  /**
   * Subclasses pick units: isBytesSpeed true for byte-based speeds, isTimeInMillis true to show
   * durations in ms and times with milliseconds.
   */
  protected abstract boolean isBytesSpeed();
  protected abstract boolean isTimeInMillis();
  
}
