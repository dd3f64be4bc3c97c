/*
 * Holds one TCP socket to a server chosen from ConnectionSettings and wraps it in UTF-8 reader and
 * writer streams. It runs a PacketWriter and PacketReader pair that queue outgoing packets and
 * deliver incoming commands to dispatchCommand. connect opens the socket and starts the streams;
 * if an authorized session was lost earlier, it logs in again with the stored credentials. Each
 * request gets an increasing numeric id, a callback stored in pendingCallbacks and a five-second
 * timeout task on a Handler. Whichever comes first, the reply or the timeout, removes the callback
 * entry, and the later one finds it gone. The connected and authorized flags gate sending and are
 * cleared whenever the streams close.
 */
package app.skat.connection;

import android.os.Handler;

import app.support.AppLog;
import app.support.PasswordCipher;
import app.support.ResponseCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

public class SkatConnection extends BaseConnection {

    /**
     * Replaced on every openSocket call and set to null when startStreams fails and tears
     * everything down.
     */
    Socket socket;
    PacketWriter packetWriter;
    PacketReader packetReader;

    String lastLogin = null;
    public ConnectionSettings config;

    //* заполняет класс настройками и создает обработчик таймаутов
    public SkatConnection(ConnectionSettings configuration, String appVersion, String deviceId) {
        super(configuration);
        config = configuration;

        this.appVersion = appVersion;
        this.deviceId = deviceId;

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one. Request timeout tasks then run on that thread.
        timeoutHandler = new Handler();
     }

    /**
     * The host comes from getNextServer and the port from getCurrentPort. A failed connect does
     * not throw here: it sets connected to false and passes the exception to each event listener's
     * onError.
     */
    private void openSocket(ConnectionSettings settings) throws SkatException {

        String host = settings.getNextServer(); //получить хост
        Integer port = settings.getCurrentPort(); //получить порт


        AppLog.logDebug("skat", "connect to " + host + ":" + port.toString());

        try {
            //* создадим адрес подключения
            InetSocketAddress address = new InetSocketAddress(host, port);

            //* создать сокет
            AppLog.logDebug("skat", "\u0421\u043e\u0437\u0434\u0430\u0435\u043c \u0441\u043e\u043a\u0435\u0442");
            socket = new Socket();

            //* подключиться, устанавливаем таймаут из настроек
            AppLog.logDebug("skat", "\u0421\u043e\u043a\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u0442, \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f. \u0422\u0430\u0439\u043c\u0430\u0443\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f: " + settings.getTimeout());
            // The timeout is in milliseconds, and 0 means wait without limit.
            socket.connect(address, settings.getTimeout());
            AppLog.logDebug("skat", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0448\u043b\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u043e");

            connected = true;
        }
        catch(Exception ee){
            AppLog.logDebug("skat","Could not connect to "+host+":"+port+".");

            connected = false;
            //* Передать событие ошибки слушателям
            for (ConnectionEventListener lst : getEventListeners()) {
                lst.onError(ee);
            }
        }

        // Without a socket object, no streams are started.
        if(socket == null) {
            AppLog.logDebug("skat", "\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u043e\u043a\u0435\u0442 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
            return;
        }

        startStreams();
    }

    /**
     * The create flag decides the path. A first connection, or any connection after disconnect
     * (which clears both helpers), builds a new writer and reader and notifies every
     * ConnectionListener. Otherwise the existing pair restarts its threads. If the helpers throw a
     * SkatException, everything is closed in order (writer, reader, raw streams, socket), each
     * close failure is ignored, and the exception is rethrown.
     */
    private void startStreams() throws SkatException {

        // Captured before the try block assigns new helpers. For example, after disconnect both
        // are null, so create is true and the listeners are told of the new connection.
        boolean create = (packetReader == null || packetWriter == null);

        //* Создать потоки чтения и записи сокета
        AppLog.logDebug("SKAT", "Init reader and writer");
        createStreams();
        AppLog.logDebug("SKAT", "Reader and writer inicialized");

        //* иcключение оставить и пробрасывать выше
        try {
            if (create) {
                packetWriter = new PacketWriter(this);
                packetReader = new PacketReader(this);
                AppLog.logDebug("skat", "reader \u0438 writer \u0441\u043e\u0437\u0434\u0430\u043d\u044b");
            } else {
                //* Переинициализация потоков
                packetWriter.initThreads();
                packetReader.initThreads();
            }

            packetWriter.start();
            packetReader.start();
            AppLog.logDebug("skat", "reader \u0438 writer \u0437\u0430\u043f\u0443\u0449\u0435\u043d\u044b");

            connected = true;

            packetWriter.startKeepAlive();

            if (create) {
                for (ConnectionListener listener : BaseConnection.getConnections()) {
                    AppLog.logInfo("skat", "connection create");
                    listener.onConnectionChanged(this);
                }
            } else {
                // While a login is pending, notifyConnected is skipped here; connect calls it
                // after it logs in again.
                if (!loginPending)
                    packetReader.notifyConnected();
            }
        } catch (SkatException e) {
            e.printStackTrace();
            //* если возникли ошибки, то закрыть все созданные объекты

            PacketWriter pw = packetWriter;
            if (pw != null) {
                try {
                    pw.stop();
                } catch (Throwable e2) {
                }
                packetWriter = null;
            }
            PacketReader pr = packetReader;
            if (pr != null) {
                try {
                    pr.stop();
                } catch (Throwable e3) {
                }
                packetReader = null;
            }
            BufferedReader rawreader = reader;
            if (rawreader != null) {
                try {
                    rawreader.close();
                } catch (Throwable e4) {
                }
                reader = null;
            }
            BufferedWriter rawwriter = writer;
            if (rawwriter != null) {
                try {
                    rawwriter.close();
                } catch (Throwable e5) {
                }
                writer = null;
            }
            Socket sock = socket;
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception e6) {
                }
                socket = null;
            }

            //* пометить соединение как закрытое
            setLoginPending(authorized);
            authorized = false;
            connected = false;

            throw e;
        }

        AppLog.logInfo("SKAT", "\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
    }

    private void createStreams() throws SkatException {
        //* Создали райтера и ридера для дальнейшей отправки и получения данных
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        } catch (IOException e) {
            // An IOException from either stream becomes a SkatException with a fixed message; the
            // original cause is not kept.
            throw new SkatException("SkatError establishing connection with server.");
        }
    }

    /**
     * Can only raise the flag: once it is true, it stays true until disconnect sets it back to
     * false.
     */
    private void setLoginPending(boolean authorized) {
        if (!loginPending) {
            loginPending = authorized;
        }
    }

    /**
     * Sent as a JSON array in the final field of the login packet.
     */
    private String[] features = new String[]{
            "noncash.ordpay",
            "order.no_modify",
            "order.chat",
            "rate.decimalRounding",
            "cmd.usr_json",
    };


    private String appVersion;
    private String deviceId;

    private String sessionToken = null;
    private boolean connected = false;

    /**
     * Request ids start at 1000000 and rise by one per request, so the first request uses
     * "1000000". AtomicLong keeps the numbering consistent across threads.
     */
    private AtomicLong requestCounter = new AtomicLong(1000000L);
    /**
     * Keyed by request id; an entry is removed either by the matching reply in dispatchCommand or
     * by its timeout task.
     */
    private HashMap<String, ResponseCallback> pendingCallbacks = new HashMap<>();

    private HashMap<String, Runnable> timeoutTasks = new HashMap<>();
    Handler timeoutHandler;

    private boolean authorized = false;
    private boolean loginPending = false;
    private boolean closing = false;

    @Override
    public synchronized void disconnect() {
        if (packetReader == null || packetWriter == null) {
            return;
        }

        closeStreams();
        loginPending = false;
        packetWriter.reset();
        packetWriter = null;

        packetReader.reset();
        packetReader = null;
    }

    @Override
    void dispatchCommand(SkatCommand cmd) {

        //* ответ на запрос с номером передается ожидающему его обработчику
        if (cmd.getRequestNumber() != null) {
            cmd.getParams();
            final String requestNumber = cmd.getRequestNumber();
            ResponseCallback callback = pendingCallbacks.remove(requestNumber);
            if (callback != null) {
                try {
                    // Uses the same lock as the timeout task, so a reply and a timeout for the
                    // same callback cannot interleave inside it.
                    synchronized (callback) {
                        final Runnable task = timeoutTasks.get(requestNumber);
                        timeoutHandler.removeCallbacks(task);
                        timeoutTasks.remove(requestNumber);

                        if (cmd.getException() != null) {
                            callback.onResponse(null, cmd.getException().id, cmd.getException().values);
                        } else {
                            // Only the first parameter becomes the result; any further parameters
                            // are not passed on.
                            final String result = cmd.getParams().get(0);
                            callback.onResponse(result, null, null);
                        }
                    }
                } catch (Exception ignore) {
                    // An exception thrown by the callback is printed and swallowed, so the base
                    // dispatch still runs.
                    ignore.printStackTrace();
                }
            }
        }


        super.dispatchCommand(cmd);
    }

    public void connect() throws SkatException {
        // Once the connection is closed, connect does nothing.
        if (isClosed()) {
            return;
        }

        openSocket(settings);
        // This path runs only when startStreams left loginPending set, that is, after an
        // authorized session was lost. In that case, login and the deferred notifyConnected happen
        // here. A SkatException from login is printed, but one from openSocket propagates to the
        // caller.
        if (connected && loginPending)
        {
            try {
                // When either stored value is empty, there is no login and notifyConnected is not
                // called here.
                if(!settings.getLogin().equals("") && !settings.getPassword().equals("")) { //* проверка на заданность данных для авторизации
                    login(settings.getLogin(), settings.getPassword(), settings.useHashPassword);
                    packetReader.notifyConnected();
                }else{
                    AppLog.logDebug("skat", "\u043d\u0435 \u0437\u0430\u0434\u0430\u043d \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");
                }

            } catch (SkatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no connectivity check of its own; when the connection is inactive, sendPacket drops the
     * login packet.
     */
    public void loginWithConfig() throws SkatException {
        if(!settings.getLogin().equals("") && !settings.getPassword().equals("")) { //* проверка на заданность данных для авторизации
            login(settings.getLogin(), settings.getPassword(), settings.useHashPassword);
        }else{
            AppLog.logDebug("skat", "\u043d\u0435 \u0437\u0430\u0434\u0430\u043d \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");
        }
    }

    /**
     * When isHash is set, the stored password is decrypted through PasswordCipher; if decryption
     * throws, the stored text is sent as it is. The packet fields are: username, password, "a"
     * followed by appVersion, rates version, Unix time in seconds, deviceId, device model and the
     * features JSON array. For example, appVersion "1.2" becomes "a1.2". Locale.US keeps the
     * numbers in ASCII digits.
     */
    public synchronized void login(String username, String password, boolean isHash) throws SkatException {
        isActive();

        AppLog.logDebug("skat","skat login send");

        String pw = password;

        if (isHash) {
            try {
                PasswordCipher.AesCipher cipherHolder = PasswordCipher.getCipherHolder();

                //* если необходима расшифровка
                pw = cipherHolder.decrypt(pw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray featuresJson = new JSONArray();
        for (String feature : this.features) {
            featuresJson.put(feature);
        }

        // With no rates version known, 0 is sent in its place; otherwise SkatService.ratesVersion
        // is inserted as text.
        if(SkatService.ratesVersion == null) {
            sendPacket(String.format(Locale.US,
                    "$LGN;%s;%s;a%s;%d;%d;%s;%s;%s",
                    username,
                    pw,
                    appVersion,
                    0,
                    System.currentTimeMillis() / 1000L,
                    deviceId,
                    config.getDeviceModel(),
                    featuresJson.toString()));
        }else{
            sendPacket(String.format(Locale.US,
                    "$LGN;%s;%s;a%s;%s;%d;%s;%s;%s",
                    username,
                    pw,
                    appVersion,
                    SkatService.ratesVersion,
                    System.currentTimeMillis() / 1000L,
                    deviceId,
                    config.getDeviceModel(),
                    featuresJson.toString()));
        }
    }

    /**
     * Drops the packet silently when not active, before the null check, so a null packet throws
     * only on an active connection. When the writer is missing, the packet is logged and dropped.
     */
    public void sendPacket(String packet) {
        if (!isActive()) return;

        Objects.requireNonNull(packet, "Packet is null.");

        if (packetWriter == null) {
            AppLog.logDebug("skat", "packetWriter is not ready");
            return;
        }

        packetWriter.enqueue(packet);
    }

    public void sendPacketWithArgs(String command, String[] args) {
        // Uses the same guards as sendPacket: inactive connections and a missing writer drop the
        // command.
        if (!isActive()) return;

        Objects.requireNonNull(command, "Packet is null.");

        if (packetWriter == null) {
            AppLog.logDebug("skat", "packetWriter is not ready");
            return;
        }

        packetWriter.sendCommand(command, args);
    }


    /**
     * The callback and its timeout are registered before the writer is checked. If the writer is
     * missing, nothing is sent, but the callback still gets "TimeoutException" after 5 seconds.
     * The packet has an empty command and the arguments id, command and args; for example, the
     * third request uses id "1000002".
     */
    public void sendRequest(final String command, final String args, final ResponseCallback callback) {
        String id = Long.toString(requestCounter.getAndIncrement());

        pendingCallbacks.put(id, callback);
        final String requestId = id;

        //* если ответ не пришел за 5 секунд, обработчик получает TimeoutException
        this.timeoutTasks.put(id, new Runnable() {
            @Override
            public void run() {
                synchronized (callback) {
                    ResponseCallback _callback = pendingCallbacks.remove(requestId);
                    timeoutTasks.remove(requestId);
                    if (_callback != null) {
                        callback.onFailure(null, "TimeoutException");
                    }
                }
            }
        });
        // The delay is 5000 ms, and the task runs on the Handler's Looper thread.
        timeoutHandler.postDelayed(timeoutTasks.get(id), 5000);

        PacketWriter pw = packetWriter;
        if (pw == null) {
            AppLog.logDebug("skat", "packetWriter is not ready");
            return;
        }
        pw.sendCommand("", new String[]{id, command, args});
    }


    /**
     * Expects packetReader, packetWriter and socket to be set; disconnect checks the first two.
     * The flags are cleared first, so sendPacket stops queuing before the helpers stop. The raw
     * streams are closed and set to null. Closing the socket a second time has no effect under the
     * Socket.close contract.
     */
    protected void closeStreams() {
        authorized = false;
        connected = false;

        packetReader.stop();
        AppLog.logDebug("skat","reader shutdown");

        packetWriter.stop();
        AppLog.logDebug("skat","writer shutdown");

        try {
            // Pauses 150 ms between stopping the helpers and closing the socket; an interruption
            // is ignored.
            Thread.sleep(150);
        } catch (Exception e) {
        }
        AppLog.logDebug("skat","wait time is end");

        try {
            socket.close();
        } catch (IOException e) {
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable e) {
            }
            reader = null;
        }
        AppLog.logDebug("skat","rawreader close");

        if (writer != null) {
            try {
                writer.close();
            } catch (Throwable e) {
            }
            writer = null;
        }
        AppLog.logDebug("skat","rawwriter close");

        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.logDebug("skat","close socket");
    }

    @Override
    public boolean isActive() {
        return this.connected;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void reloadConfig() {
        // Resets the connection-attempt counter kept by the settings.
        settings.resetAttempts();
    }
}
