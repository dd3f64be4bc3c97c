/*
 * Defines what a client of the server connection can do: connect and disconnect, send raw packets,
 * commands and requests whose replies come back through a ResponseCallback, manage stored
 * credentials and settings, and register listeners. The four default methods at the end are
 * shorthand aliases that forward to sendPacket, sendQuery, loginQuietly and reloadSettings and add
 * no behaviour of their own.
 */
package app.skat.connection;

import app.support.ResponseCallback;

import java.util.List;

import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Server;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatCommandReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

public interface SkatClient {

    public void disconnect();
    public void sendCommand(String command, String ... values);

    void shutdown();

    public void setListener(ConnectionEventListener listener);
    public boolean isSecondary();
    public void sendQuery(String name, String value, final ResponseCallback callback);
    public void sendJson(String command, JSONObject jsonObject, final ResponseCallback callback);
    public void sendNumber(String command, Number number, final ResponseCallback callback);

    public boolean reloadSettings();

    public void restart();

    public void loginQuietly();
    /**
     * Declared to throw SkatException, so every caller must catch or propagate it.
     */
    public boolean tryConnect() throws SkatException;
    public void sendPacket(String packet);

    public void setCredentials(String login, String password);
    public List<String> getCredentials();

    public Server getServer();

    public void setSettings(SkatCommandReceiver skatCommandReceiver);

    public void confirmSession();
    default void send(String packet) { sendPacket(packet); }
    default void request(String name, String value, ResponseCallback callback) { sendQuery(name, value, callback); }
    default void relogin() { loginQuietly(); }
    /**
     * Calling this re-reads the settings as a side effect, because it forwards to reloadSettings.
     */
    default boolean hasSettings() { return reloadSettings(); }
}
