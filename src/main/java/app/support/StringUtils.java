/*
 * Static helpers for parsing and formatting ISO dates, formatting durations, joining lists, and
 * null or blank checks on strings. renderTemplate renders Handlebars templates loaded from app
 * assets, with helpers for string resources, comparisons and the currency symbol. Several methods
 * are thin aliases: join calls joinWith, getString calls getStringResource, and
 * formatDuration(int) goes through formatSecondsDuration to formatDuration(long).
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import app.sound2.CurrencyUtils;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.github.jknack.handlebars.helper.ConditionalHelpers;
import com.github.jknack.handlebars.io.AbstractTemplateLoader;
import com.github.jknack.handlebars.io.StringTemplateSource;
import com.github.jknack.handlebars.io.TemplateSource;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

public class StringUtils {

  public static Date parseDate(String text) {
    if (text == null) {
      return null;
    }
    try {
      // Accepts a date with an optional time. The offset is parsed but then dropped, so
      // "T10:00+03:00" becomes 10:00 in the device zone. Unparseable text gives null.
      DateTime dateTime = ISODateTimeFormat.dateOptionalTimeParser().withOffsetParsed().parseDateTime(text);
      return dateTime.toLocalDateTime().toDate();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // Часовые пояса в строке не отображаются это не лучшее решение
  public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);
  /**
   * Captured once when the class loads.
   */
  private static final TimeZone defaultTimeZone = TimeZone.getDefault();

  public static String formatDate(Date date) {
    if (date == null) return null;
    // The shared formatter prints device-local time followed by a literal Z.
    isoDateFormat.setTimeZone(defaultTimeZone);
    return isoDateFormat.format(date);
  }

  /**
   * Milliseconds truncate toward zero, and hours wrap at 24. For example, 3723000 gives
   * "01:02:03", and -65000 with minutes and seconds gives "-01:05". Without minutes, the seconds
   * field is the total, so 125000 with seconds only gives "125".
   */
  public static String formatDuration(long millis, boolean withHours, boolean withMinutes, boolean withSeconds) {
    final List<String> elements = new ArrayList<>();
    final int totalSeconds = (int) (millis / 1000);
    final int seconds = totalSeconds % 60;
    final int minutes = totalSeconds / 60 % 60;
    final int hours = totalSeconds / 3600 % 24;
    if (withHours) {
      elements.add(String.format(Locale.getDefault(), "%02d", Math.abs(hours)));
    }
    if (withMinutes) {
      elements.add(String.format(Locale.getDefault(), "%02d", Math.abs(minutes)));
    }
    if (withMinutes && withSeconds) {
      elements.add(String.format(Locale.getDefault(), "%02d", Math.abs(seconds)));
    } else if (!withMinutes && withSeconds) {
      elements.add(String.format(Locale.getDefault(), "%02d", Math.abs(totalSeconds)));
    }
    return (totalSeconds < 0 ? "-" : "") + joinWith(elements, ":");
  }

  public static String joinWith(List<String> list, String delimiter) {
    // An empty list gives "".
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;
    for (String element : list) {
      if (isFirst) {
        isFirst = false;
      } else {
        builder.append(delimiter);
      }
      builder.append(element);
    }
    return builder.toString();
  }

  public static String join(List<String> list, String delimiter) { return joinWith(list, delimiter); }

  public static String formatSecondsDuration(int seconds, boolean withHours, boolean withMinutes, boolean withSeconds) {
    // Widened to long before multiplying, so large second counts do not overflow int.
    return formatDuration(((long) seconds) * 1000, withHours, withMinutes, withSeconds);
  }

  public static String formatDuration(int seconds, boolean withHours, boolean withMinutes, boolean withSeconds) { return formatSecondsDuration(seconds, withHours, withMinutes, withSeconds); }

  public static String formatSeconds(int seconds) {
    final int sec = seconds % 60;
    final int min = (seconds / 60) % 60;
    // Hours are not wrapped, so 90061 gives "25:01:01".
    final int hours = seconds / 3600;
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec);
  }

  /**
   * Renders the Handlebars template at {@code template} (a location such as "assets/templates/invoice/rate",
   * read from the app assets as templates/invoice/rate.hbs); null if it cannot be read
   */
  public static String renderTemplate(String template, Map context) {
    // Read once per call and captured by the "$" helper.
    final AppSettings settings = CurrencyUtils.getCurrency(App.getAppContext());
    // A new compiler with freshly registered helpers is built for each call.
    Handlebars compiler = new Handlebars(new AssetTemplateLoader());
    // "__" resolves a string resource by its name
    compiler.registerHelper("__", new Helper<String>() {
      @Override public Object apply(String name, Options ctx) throws IOException {
        // An unknown name makes getIdentifier return 0, and getString then throws
        // Resources.NotFoundException, which the IOException catch below does not handle.
        int id = App.getAppContext().getResources().getIdentifier(name, "string", App.getAppContext().getPackageName());
        String strValue = App.getAppContext().getString(id);
        return new Handlebars.SafeString(strValue);
      }
    });
    compiler.registerHelper("eq", ConditionalHelpers.eq);
    compiler.registerHelper("neq", ConditionalHelpers.neq);
    compiler.registerHelper("gt", ConditionalHelpers.gt);
    compiler.registerHelper("gte", ConditionalHelpers.gte);
    compiler.registerHelper("lt", ConditionalHelpers.lt);
    compiler.registerHelper("lte", ConditionalHelpers.lte);
    compiler.registerHelper("and", ConditionalHelpers.and);
    compiler.registerHelper("or", ConditionalHelpers.or);
    compiler.registerHelper("not", ConditionalHelpers.not);
    compiler.registerHelper("$", new Helper() {
      @Override public Object apply(Object name, Options ctx) throws IOException {
        // The helper's argument is ignored and the symbol is emitted unescaped.
        return new Handlebars.SafeString(settings.currencySymbol);
      }
    });

    String result = null;
    try {
      // Only IOException is caught, including a missing asset, and it gives null.
      result = compiler.compile(template).apply(context);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  // Handlebars locations "assets/<path>" -> asset "<path>.hbs"
  private static class AssetTemplateLoader extends AbstractTemplateLoader {
    @Override public TemplateSource sourceAt(String location) throws IOException {
      // resolve adds the loader's default "/" prefix and ".hbs" suffix. For example,
      // "assets/templates/invoice/rate" becomes "/assets/templates/invoice/rate.hbs", which the
      // two strips turn into "templates/invoice/rate.hbs".
      String path = resolve(location);
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      if (path.startsWith("assets/")) {
        path = path.substring("assets/".length());
      }
      try (InputStream in = App.getAppContext().getAssets().open(path)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        // The whole asset is read as UTF-8 and registered under the unresolved location.
        return new StringTemplateSource(location, new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
    }
  }

  public static String getStringResource(int resourceId) {
    return App.getAppContext().getString(resourceId);
  };

  public static String getString(int resourceId) { return getStringResource(resourceId); }

  public static boolean isEmpty(CharSequence toCheck) {
    return toCheck == null || toCheck.length() == 0;
  }

  public static boolean isNullOrEmpty(Object toCheck) {
    // Any object counts as empty when its toString() is empty.
    return toCheck == null || toCheck.toString().isEmpty();
  }


  public static boolean isEmptyOrBlank(String toCheck) {
    // trim removes leading and trailing characters up to and including space, so "\t " counts as
    // blank.
    return toCheck == null || toCheck.equals("") || toCheck.trim().equals("");
  };

  public static boolean equalsNullSafe(String left, String right) {
    if (left != null && right != null)
      return left.equals(right);
    else if (left == null && right != null)
      return false;
    // Reached when right is null: true only when left is also null. For example, ("a", null) gives
    // false.
    return left == null;
  }

  public static boolean isBlank(CharSequence toCheck) {
    return isEmptyOrBlank(toCheck == null ? null : toCheck.toString());
  };

  public static String toStringOrNull(Integer toCast) {
    return toCast == null ? null : toCast.toString();
  }

}
