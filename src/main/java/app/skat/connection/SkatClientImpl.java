/*
 * Maps the SkatClient contract onto one SkatConnection and one ConnectionSettings, both built in
 * the constructor from the service's app preferences and kept for the client's lifetime. Most
 * methods forward directly to the connection. The send helpers first turn their argument into JSON
 * text (a quoted string, a number literal or an object's text form) and then hand it to
 * sendRequest. Connection attempts, settings reloads and listener registration add small guards
 * around the forwarded calls.
 */
package app.skat.connection;

import android.content.SharedPreferences;

import app.support.AppLog;
import app.support.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Server;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatCommandReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

public class SkatClientImpl  implements SkatClient {

    /**
     * The same instance is passed to the SkatConnection constructor, so setCredentials and
     * reloadSettings change the values the connection reads on its next connect or login.
     */
    public final ConnectionSettings settings;
    public final SkatConnection connection;
    private SharedPreferences prefs;

    public SkatClientImpl(SkatService service) {
        prefs = service.getAppPreferences(); //* получить предпочтения приложения для настроек
        settings = new ConnectionSettings(prefs);
        connection = new SkatConnection(settings, service.getAppVersion(), service.deviceId);
    }

    /**
     * Does nothing when the connection is already active. Otherwise it connects and then logs in
     * with the stored credentials if the session is not yet authorized. Any exception, including a
     * SkatException from connect or login, is logged and swallowed, so nothing reaches tryConnect.
     */
    private void tryToConnect() throws SkatException {

        try {
            if (connection.isActive()){
                AppLog.logDebug("skat", "\u0422\u0435\u043a\u0443\u0449\u0435\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e, \u043e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f");
                return;
            }

            AppLog.logDebug("SKAT", "\u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
            connection.connect();

            AppLog.logDebug("skat","is auth: "+connection.isAuthorized());
            if (!connection.isActive()) {
                AppLog.logDebug("skat","\u0435\u0449\u0435 \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
            }

            // Both stored values must be non-empty; an empty login or an empty password skips
            // login and leaves the connection unauthorized.
            if (!connection.isAuthorized() && !settings.getLogin().equals("") && !settings.getPassword().equals("")) {
                connection.login(settings.login, settings.password, settings.useHashPassword);
            }
        } catch (Exception e) {
            AppLog.logDebug("skat", "tryToConnect(): " + e.getMessage());
        }
    }

    //* сброс настроек повторных подключений
    @Override
    public void restart() {
        // Resets the settings' connection-attempt counter through reloadConfig before the writer's
        // onPong call.
        connection.reloadConfig();

        connection.packetWriter.onPong();
    }

    @Override
    public Server getServer() {
        // A new Server is built on every call. The title is "main" or "second" depending on
        // useReserve, and the host and port come from the settings' current server. For example,
        // useReserve true gives the title "second".
        Server sr = new Server();

        if(!settings.useReserve) {
            sr.setTitle("main");
        }else{
            sr.setTitle("second");
        }
        sr.setHost(settings.getCurrentServer());
        sr.setPort(settings.getCurrentPort());

        return sr;
    }

    //* отключиться от сервера
    @Override
    public void disconnect() {
        if(connection.isActive()) {
            AppLog.logDebug("skat", "Disconnect from skat server");
            connection.disconnect();
        }
    }

    //* перезагрузить настройки
    @Override
    public boolean reloadSettings(){
        AppLog.logDebug("skat", "\u041f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u044e");
        // Re-reads from the preferences captured in the constructor. The return value reports
        // whether the settings count as configured after the reload.
        settings.reload(prefs);

        if(settings.isConfigured()) {
            return true;
        }

        return false;
    }

    @Override
    public void setSettings(SkatCommandReceiver registeredReceiver) {
        // Removing the receiver before adding it means repeated calls with the same receiver do
        // not stack registrations. A null receiver skips the removal but is still passed to
        // addCommandListener.
        if (registeredReceiver != null) {
            connection.removeCommandListener(registeredReceiver);
        }

        connection.addCommandListener(registeredReceiver);
    }

    @Override
    public List<String> getCredentials() {
        // Returns a new two-element list with the login at index 0 and the password at index 1.
        List<String> values = new ArrayList<>();
        values.add(settings.getLogin());
        values.add(settings.getPassword());

        return values;
    }

    @Override
    public void setCredentials(String login, String password) {
        settings.setLogin(login);
        settings.setPassword(password);
    }

    @Override
    public void loginQuietly() {
        try {
            // A SkatException from loginWithConfig is printed and swallowed, so the caller gets no
            // sign that login failed.
            connection.loginWithConfig();
        } catch (SkatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendNumber(final String command, final Number param, final ResponseCallback callback) {
        try {
            // numberToString writes the number as JSON text; for example, a Double 3.0 becomes
            // "3". It throws JSONException for NaN or infinite values. In that case no request is
            // registered, and the callback gets onFailure with "SendException".
            connection.sendRequest(command, JSONObject.numberToString(param), callback);
        } catch (JSONException e) {
            callback.onFailure(null, "SendException");
        }
    }

    @Override
    public void setListener(final ConnectionEventListener listener) {
        // The listener is removed before it is added, so repeated calls with the same listener do
        // not register it twice.
        if (listener != null) {
            connection.removeEventListener(listener);
        }
        connection.addEventListener(listener);
    }

    @Override
    public void sendCommand(String command, String[] values) {
        // The command is passed on unchanged; the connection drops it silently when it is not
        // active or has no writer.
        connection.sendPacketWithArgs(command, values);
    }

    @Override
    public void shutdown() {
        connection.close();
    }

    @Override
    public boolean tryConnect() throws SkatException {

        // Returns true whatever the outcome, because tryToConnect absorbs its failures. Use the
        // connection's isActive and isAuthorized to learn the real state.
        tryToConnect();

        return true;
    }

    @Override
    public void sendPacket(String packet) {
        connection.sendPacket(packet);
    }

    @Override
    public void sendQuery(String name, String value, final ResponseCallback callback) {
        // quote wraps the value as an escaped JSON string literal; for example, a"b is sent as
        // "a\"b" including the surrounding quotes.
        connection.sendRequest(name, JSONObject.quote(value), callback);
    }

    @Override
    public void confirmSession() {
        // Sets the authorized flag directly, with no server exchange. After this, tryToConnect
        // skips its login step.
        connection.setAuthorized(true);
    }

    @Override
    public boolean isSecondary() {
        // True means the reserve server settings are in use; getServer reports this as the title
        // "second".
        return settings.useReserve;
    }

    @Override
    public void sendJson(String command, JSONObject param, final ResponseCallback callback) {
        // The object's compact JSON text is sent as the request argument.
        connection.sendRequest(command, param.toString(), callback);
    }
}
