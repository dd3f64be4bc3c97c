/*
 * Lists eight notification channel name strings in one public static final array.
 */
package app.status;

public class NotificationChannels {
    public final static String[] CHANNEL_NAMES = new String[] {
        "CHAT_ORDER",
        "NOTICE",
        "ON_THE_RUN",
        "PRE_ORDER",
        "POWER_SAVE",
        "ORDERS",
        "IMPORTANT.NOTICE",
        "IMPORTANT.ORDERS"
    };
}
