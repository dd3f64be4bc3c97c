package app.support;

import java.io.IOException;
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
import o1.e_2;
import o1.g_2;
import o1.j_2;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

public class StringUtils {

  public static Date parseDate(String text) {
    if (text == null) {
      return null;
    }
    try {
      DateTime dateTime = ISODateTimeFormat.dateOptionalTimeParser().withOffsetParsed().parseDateTime(text);
      return dateTime.toLocalDateTime().toDate();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // Часовые пояса в строке не отображаются это не лучшее решение
  public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);
  private static final TimeZone defaultTimeZone = TimeZone.getDefault();

  public static String formatDate(Date date) {
    if (date == null) return null;
    isoDateFormat.setTimeZone(defaultTimeZone);
    return isoDateFormat.format(date);
  }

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

  public static String formatSecondsDuration(int seconds, boolean withHours, boolean withMinutes, boolean withSeconds) {
    return formatDuration(((long) seconds) * 1000, withHours, withMinutes, withSeconds);
  }

  public static String formatSeconds(int seconds) {
    final int sec = seconds % 60;
    final int min = (seconds / 60) % 60;
    final int hours = seconds / 3600;
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec);
  }

  public static String renderTemplate(String template, Map context) {
    final AppSettings settings = CurrencyUtils.getCurrency(App.getAppContext());
    e_2 compiler = new e_2();
    // "__" resolves a string resource by its name
    compiler.b("__", new g_2<String>() {
      @Override public Object a(String name, j_2 ctx) throws IOException {
        int id = App.getAppContext().getResources().getIdentifier(name, "string", App.getAppContext().getPackageName());
        String strValue = App.getAppContext().getString(id);
        return new e_2.a_2(strValue);
      }
    });
    compiler.b("eq", TemplateHelpers.eq);
    compiler.b("neq", TemplateHelpers.neq);
    compiler.b("gt", TemplateHelpers.gt);
    compiler.b("gte", TemplateHelpers.gte);
    compiler.b("lt", TemplateHelpers.lt);
    compiler.b("lte", TemplateHelpers.lte);
    compiler.b("and", TemplateHelpers.and);
    compiler.b("or", TemplateHelpers.or);
    compiler.b("not", TemplateHelpers.not);
    compiler.b("$", new g_2() {
      @Override public Object a(Object name, j_2 ctx) throws IOException {
        return new e_2.a_2(settings.currencySymbol);
      }
    });

    String result = null;
    try {
      result = compiler.e(template).apply(context);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  public static String getStringResource(int resourceId) {
    return App.getAppContext().getString(resourceId);
  };


  public static boolean isEmptyOrBlank(String toCheck) {
    return toCheck == null || toCheck.equals("") || toCheck.trim().equals("");
  };

  public static boolean equalsNullSafe(String left, String right) {
    if (left != null && right != null)
      return left.equals(right);
    else if (left == null && right != null)
      return false;
    return left == null;
  }

  public static boolean isBlank(CharSequence toCheck) {
    return isEmptyOrBlank(toCheck == null ? null : toCheck.toString());
  };

  public static String toStringOrNull(Integer toCast) {
    return toCast == null ? null : toCast.toString();
  }

}
