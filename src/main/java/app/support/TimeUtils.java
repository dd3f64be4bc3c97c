package app.support;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Время сообщений. Метки хранятся как UTC "настенное" время (момент минус смещение часового пояса),
 * ChatMessage.getLocalDate() прибавляет смещение обратно; сервер получает и присылает обычное время эпохи.
 */
public class TimeUtils {

    /** Начало текущего дня: сообщения до него показываются с датой */
    public static Date now() {
        Calendar calendar = Calendar.getInstance();
        // This is midnight in the device time zone, not the current moment.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Момент эпохи (мс) в хранимую метку */
    public static long fromMillis(long millis) {
        // For example, in UTC+3 a moment of 12:00 UTC is stored as 09:00. The offset is taken at
        // that moment, so it includes summer time.
        return millis - TimeZone.getDefault().getOffset(millis);
    }

    /** Время сервера (мс эпохи) в хранимую метку */
    public static long toLocalMillis(long serverMillis) {
        return fromMillis(serverMillis);
    }

    /** Текущее время (мс эпохи) для сравнения с хранимыми метками */
    public static long adjustTime(long millis) {
        return fromMillis(millis);
    }

    /** Хранимая метка во время сервера (мс эпохи) */
    public static long toServerMillis(Long storedMillis) {
        long stored = storedMillis;
        // A null argument throws NullPointerException when unboxed. The offset is taken at the
        // stored value, not the original moment.
        return stored + TimeZone.getDefault().getOffset(stored);
    }
}
