package app.skat.connection;

import android.content.SharedPreferences;
import android.os.Build;

//* настройки подключения из предпочтений приложения: основной и резервный сервер, логин, пароль
public class ConnectionSettings {

    //* попыток подряд на одном сервере до перехода на другой (если задан резервный)
    private static final int ATTEMPTS_PER_SERVER = 3;
    //* таймаут подключения, мс
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int DEFAULT_PORT = 1050;

    public String login = "";
    public String password = "";
    public boolean useHashPassword = false;
    public boolean useReserve = false;

    private SharedPreferences preferences;
    private String mainServer = "";
    private Integer mainPort = DEFAULT_PORT;
    private String reservServer = "";
    private Integer reservPort = DEFAULT_PORT;
    private int attempts = 0;

    public ConnectionSettings(SharedPreferences preferences) {
        reload(preferences);
    }

    public void reload(SharedPreferences preferences) {
        this.preferences = preferences;
        // attempts and useReserve survive a reload; only the stored values are re-read.
        mainServer = preferences.getString("mainServer", "").trim();
        mainPort = parseNumber(preferences.getString("mainPort", ""), DEFAULT_PORT);
        reservServer = preferences.getString("reservServer", "").trim();
        // An unset or non-numeric reserve port takes the main port. For example, main port 1060
        // with an empty reserve port uses 1060 on both servers.
        reservPort = parseNumber(preferences.getString("reservPort", ""), mainPort);
        login = preferences.getString("login", "");
        password = preferences.getString("password", "");
        useHashPassword = preferences.getBoolean("useHashPassword", false);
    }

    /**
     * Empty text, non-numeric text such as "12a", or a number beyond int range gives the fallback.
     * A null value is not caught.
     */
    private static Integer parseNumber(String value, Integer fallback) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isConfigured() {
        // Checks the raw port text, so a non-numeric port still counts as configured and then
        // connects on 1050.
        return !mainServer.isEmpty() && !preferences.getString("mainPort", "").trim().isEmpty()
                && !login.trim().isEmpty() && !password.trim().isEmpty();
    }

    //* сервер для очередной попытки: после нескольких неудач переключаемся между основным и резервным
    public String getNextServer() {
        // With a reserve server the calls go main ×3, reserve ×3, main ×3 and so on: the 4th call
        // sees attempts 3 and switches. Without one, the current server stays.
        if (attempts > 0 && attempts % ATTEMPTS_PER_SERVER == 0 && !reservServer.isEmpty()) {
            useReserve = !useReserve;
        }
        attempts++;
        return getCurrentServer();
    }

    public String getCurrentServer() {
        return useReserve ? reservServer : mainServer;
    }

    public Integer getCurrentPort() {
        return useReserve ? reservPort : mainPort;
    }

    /**
     * The next cycle starts on the main server with a fresh count.
     */
    public void resetAttempts() {
        attempts = 0;
        useReserve = false;
    }

    public int getTimeout() {
        return CONNECT_TIMEOUT;
    }

    //* интервал проверки связи, с (настройка сервера ping_timeout; 0, если сервер ее не прислал)
    public int getPingTimeout() {
        // Read from preferences on every call, not at reload.
        return parseNumber(preferences.getString("ping_timeout", ""), 0);
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceModel() {
        return (Build.MANUFACTURER + " " + Build.MODEL).replace(";", " ");
    }
}
