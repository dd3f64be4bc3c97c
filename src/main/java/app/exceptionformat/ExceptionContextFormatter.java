/*
 * Builds an exception message from an optional base message followed by a numbered block of
 * key/value context entries. Each value is rendered through its own toString. If that toString
 * throws an Exception, its stack trace is written in the value's place, so one bad value does not
 * stop the rest of the message.
 */
package app.exceptionformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import pair.AbstractPair;

public class ExceptionContextFormatter implements ExceptionFormatter, Serializable {
    private final List<AbstractPair<String, Object>> contextEntries = new ArrayList<>();

    @Override
    public String format(String baseMessage) {
        StringBuilder stringBuilder = new StringBuilder(256);

        if (null != baseMessage) {
            stringBuilder.append(baseMessage);
        }

        // With no entries the result is just the base message, or "" when it is null. Example:
        // base "boom" and one entry ("id", 7) give "boom\nException Context:\n\t[1:id=7]\n"
        // followed by the dashed line.
        if (contextEntries.size() > 0) {
            // The newline is only a separator, so it is added only when there is base text to
            // separate from.
            if (stringBuilder.length() > 0) {
                stringBuilder.append('\n');
            }

            stringBuilder.append("Exception Context:\n");

            int i = 0;
            for (AbstractPair<String, Object> entry : contextEntries) {
                stringBuilder.append("\t[");
                // Pre-increment numbers entries from 1, not 0.
                stringBuilder.append(++i);
                stringBuilder.append(':');
                stringBuilder.append(entry.getKey());
                stringBuilder.append("=");

                Object value = entry.getValue();

                if (null == value) {
                    stringBuilder.append("null");
                } else {
                    String valueStr;
                    try {
                        valueStr = value.toString();
                    } catch (Exception e) {
                        valueStr = "Exception thrown on toString(): " + ExceptionUtils.getStackTrace(e);
                    }

                    stringBuilder.append(valueStr);
                }

                stringBuilder.append("]\n");
            }

            stringBuilder.append("---------------------------------");
        }

        return stringBuilder.toString();
    }
}
