/*
 * Runs in the background and keeps the driver app's session with the dispatch server. Server
 * commands arrive in one receiver installed on the SkatClient; it turns them into orders,
 * profiles, regions, balances, chat messages and settings, stores them through StorageManager, and
 * reports the results to typed listener lists, to EventBus codes under "SkatServiceState" and to
 * bound remote clients. onCreate builds the collaborators and restores a saved current order.
 * onStart attaches the command and connection listeners and connects; the SID command then
 * confirms the login and sends a batch of requests whose replies come back through the same
 * receiver. The current order lives in orderSession, which the handlers lock before changing,
 * while a GPS timer reports lastLocation on its own schedule.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.util.SparseArray;
import android.widget.Toast;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ChatCommandHandler;
import app.skat.connection.SkatClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import app.location.LocationClient;
import app.sound2.SoundPlayer;
import notification.NotificationManager2;
import org.json.JSONObject;
import app.storage.StorageManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.RegionPolygon;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import app.support.MessageDatabase;
import app.support.OrderCheckEvents;
import app.rentanex.Rentanex;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.support.AppLog;
import app.support.PasswordCipher;
import app.support.StringUtils;
import app.support.TimeUtils;
import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import app.notify.ArticleNotifications;
import app.notify.ChatNotifications;
import storage.records.KeyedEvent;
import storage.records.TripSummary;
import app.status.StatusCodes;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMember;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Client;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriorityLevel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;
import app.skat.connection.ConnectionEventListener;
import app.skat.connection.SkatClientImpl;
import app.notify.NotificationHelper;
import app.notify.OrderNotifications;
import app.support.ResponseCallback;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;
import app.events.EventBus;
import app.location.GpsStatusUtils;
import app.overlay.NetworkMonitor;
import app.notify.PowerSaveNotifications;
import app.notify.PreOrderNotifications;
import app.notify.SkatServiceNotifications;
import storage.records.RateFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import java.util.UUID;
import storage.records.StoredRecord;
import session.SessionStore;
import app.support.CrashReporter;
import app.support.NotificationChannelHelper;
import android.app.NotificationManager;
import android.net.Uri;
import support.SoundKeys;
import app.support.LocaleManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push.FCMessagingService;
import android.location.Address;
import android.os.IBinder;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.TimerTask;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

/**
 * Фоновый сервис, осуществляющий взаимодействие с диспетчерским ПО
 */
public class SkatService extends Service
		implements LocationClient.LocationCallbacks, OrderCheckEvents.OrderCheckListener
{
    /**
     * Version string of the loaded rates, shared by all instances. onCreate sets it from
     * quanetro.ratesVersion after a successful load, and an RTS command overwrites it with its
     * first parameter.
     */
    public static String ratesVersion;
    public boolean autoStartAllowed;
    /**
     * Storage singleton taken in onCreate. Its orders, extras, articles and chatMessages tables
     * back every order lookup in this class, so it must exist before any command handler runs.
     */
    public StorageManager orderRepository;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    /**
     * Raw JSON of the last EXTRAS command; loadGlobalExtras parses the same text into the extras
     * table.
     */
    private String extrasJson;
    public NetworkMonitor networkMonitor;
    /**
     * The preference default "0" marks a missing id: onCreate then generates a random UUID and
     * stores it under "uuid", so later starts reuse it.
     */
    public String deviceId; //UUI, созданный для приложения
    protected boolean active;
    private Toast toast;
    /**
     * order session controller
     */
    public OrderStateController orderSession;
    /**
     * Receives follow-up orders from the ORDONRUNJSON handler through offerOrderOnRun, after the
     * order has been stored under its id.
     */
    public OrderOnTheRunManager followUpOrder;
    /**
     * Set in onCreate when quanetro.region.loadRegions fails. While it is true, each SID login
     * asks the server for $GETRATEREGIONS, whose reply is written to the "rateregions" file.
     */
    protected boolean rateRegionsRequested;
    /**
     * Status of the current order as last seen by the handlers. ORDST compares an incoming status
     * with it to drop repeats, ORDSTATUS uses it to decide what to resend, and startWaitingMode
     * does nothing while it is null.
     */
    protected Integer currentOrderStatus;
    /**
     * The three session fields are filled by REQUEST_SESSION_INIT and read by
     * applyProfileToListeners. clearCache sets all three to null, which makes
     * applyProfileToListeners return early until the next init.
     */
    private String sessionName;
    private Double sessionPrice;
    private JSONObject sessionBilling;
    /**
     * Single GeocodeTask created in onCreate; onLocationChanged starts it only while its status is
     * still PENDING.
     */
    private GeocodeTask locationTask;
    public ChatCommandHandler chatHandler;
    /**
     * поток подключения к серверу
     */
    private Thread workerThread;
    /**
     * Client for the dispatch server. createConnection builds it in onCreate and disconnect sets
     * it to null; after that sendRaw drops packets and sendNumberedCommand returns null.
     */
    public SkatClient connection;
    private LocationClient locationClient;
    public Location lastLocation;// Последняя полученная локация
    /**
     * Last fix from the "network" provider. onLocationChanged stores it without broadcasting, and
     * it serves as a fallback position for $GPS packets and for getNearbyProfiles.
     */
    private Location previousLocation;
    /**
     * Binder created by createBinder in onCreate and returned from onBind; the service itself also
     * calls it for startTrip, rejectOrder and getRegions.
     */
    private SkatService2.Stub binder;
    public Version serverVersion;
    /**
     * Partial wake lock taken in onCreate without a timeout and released in onDestroy if it is
     * still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Fix statistics from the location client; the satellite counts are sent to listeners by
     * notifyPositionChanged.
     */
    private int reconnectAttempts;
    private int accuracy;
    private int satellitesInUse, satellitesVisible;
    /**
     * Timer that runs GpsSendTask. startTimers and the SETTINGS handler cancel it and schedule a
     * new one, and onDestroy cancels it.
     */
    private Timer gpsTimer;
    /**
     * менеджер уведомлений
     */
    public NotificationManager2 notificationManager;
    /**
     * Rentanex instance created in onCreate. Rate application, fare state and trip timers for the
     * current order go through it.
     */
    public Rentanex quanetro;
    /**
     * Bus on which state changes are published under "SkatServiceState" with integer codes. From
     * the bundles built here: 1 carries busy flags, 2 the ads count, 3 the profile, 5 quanetro
     * data, 6 the pre-order count, 7 the location, 8 the session id, 9 the user, 10 an order and
     * 13 photo report state.
     */
    public EventBus stateBroadcaster;
    public QuanetroNotStartedNotificator notStartedNotifier;
    public SoundPlayer soundPlayer;
    public MessageDatabase textToSpeech;
    public CompleteOrderStore completeOrderStore;
    /**
     * Connection state. setState writes 1 while connecting, 0 after a disconnect or error, and 2
     * or 3 once SID confirms the session; onStartCommand treats 2 and above as logged in.
     */
    public int state = 1;
    /**
     * Whether location tracking counts as live. It is set through setLocationEnabled and read via
     * isRunning by the GPS sender and by the location broadcasts.
     */
    private boolean running = false;
    /**
     * Each list is walked with a begin call and closed with its finish call. Every loop in this
     * class catches exceptions per callback, so the finish call is reached even when one listener
     * throws.
     */
    public final LockedBroadcaster<StatusCallback> statusListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionsCallback> regionListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionCarsCallback> carsListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrdersCallback> ordersListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrderCallback> orderUpdateListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<QuanetroCallback> quanetroListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<ArticlesCallback> articleListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<PromisedPaymentsCallback> promisedPaymentListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<ChatCallback> chatListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatFiscalCallback> fiscalListeners = new LockedBroadcaster<>();
    public Handler handler = new Handler();// Для выполнения в главном потоке
    /**
     * Read at SID time: when true, the login batch also requests $GETRGNS.
     */
    public boolean online = false;
    protected boolean autoStart = true;
    /**
     * Set in onCreate when the stored rates cannot be loaded. While it is true, each SID login
     * requests $GETRTS, whose RTS reply rewrites the rates file and reloads it.
     */
    protected boolean debugMode = false;
    public List<String> smsTemplates = new ArrayList<>();
    /**
     * Orders offered to the driver but not yet taken by a screen, keyed by order id, so a second
     * offer for the same id replaces the first. Access is synchronized on the map except for the
     * quick isEmpty checks.
     */
    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean connected = false;
    /**
     * Screen index restored from orderSession.currentPage when onCreate finds a saved current
     * order.
     */
    public int screenNumber = 0;
    /**
     * Cleared by onConnectionFailed. A scheduled reconnect gives up if it reads true.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Set by connect and cleared by disconnect. KICK, onDisconnected and onConnectionFailed retry
     * only while it is true.
     */
    public AtomicBoolean connectRequested = new AtomicBoolean(false);
    /**
     * Задержка перед переподключением, в секундах
     */
    private int reconnectDelay = 5;
    /**
     * Changed only through setPreOrdersCount, which compares the new value with this one to decide
     * whether to play a sound.
     */
    public int preOrdersCount = 0;
    public String smsLog = "";
    /**
     * список подключенных клиентов
     */
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    /**
     * Source of per-command sequence numbers for sendNumberedCommand when a numbered message is
     * requested.
     */
    private SequenceCounter sequenceCounter = new SequenceCounter();
    /**
     * Cleared when an order arrives through ORDJSON or applyActiveOrder.
     */
    public boolean locationReady = false;
    public int adsCount = 0;
    /**
     * Becomes true on the first BLNC or on the first connection error; either way state code 12 is
     * published only once.
     */
    public boolean balanceReceived = false;
    /**
     * Value from the last PREPAIDTIME command, passed to status listeners through onValueChanged.
     */
    public int prepaidTime = 0;
    /**
     * Optional hook for ORDERCHECK results; it receives true for a registered check and false for
     * a failed one.
     */
    public FlagListener checkResultListener = null;
    private BonusAccount bonusAccount = null;
    private String appVersion = "0";
    public List<String> features = new ArrayList<>();
    public boolean autoRefresh = true;
    public boolean preorderUpdated = false;
    /**
     * Compared with ids of orders being completed: CMPLTOK treats an order as reserved when its id
     * equals this value, and removeOrderQuietly clears it when that order is removed with
     * forcePause.
     */
    public Integer activeOrderId = null;
    public long lastSyncTime = 0;
    /**
     * Region counters keyed by region id. loadRegions rebuilds the map from the "regions" file in
     * line order, and RGN, Q and F change the primary and secondary values in place. Every lookup
     * locks the map.
     */
    public final Map<Integer, ValueHolder> regions = new LinkedHashMap<>();
    /**
     * Region and queue place from the last POS command. UNREG, DORD, connection errors and
     * activation of an order clear both, and checkRegionEntry skips the AUTOREG request for the
     * polygon whose id equals currentRegionId.
     */
    public Integer currentRegionId = null;
    public Integer queuePosition = null;
    /**
     * onCreate reads it from the free_timeout preference (default "10"), and every applied rate
     * replaces it with quanetro.getFreeTimeout; timers use it as freeWaitMinutes * 60 seconds.
     */
    public int freeWaitMinutes = 10; // ограничение времени ожидания клиента в минутах
    /**
     * Minutes from the last CFRM command that carried a value. The confirmation timer runs for
     * confirmMinutes * 60 seconds, so 3 gives 180, and ORDSTATUS repeats the value when it resends
     * $CFRM.
     */
    public Integer confirmMinutes = 1;
    /**
     * Keys that the SETTINGS handler stores as booleans, where "1" means true; every other key is
     * stored as a string.
     */
    private String[] booleanSettings = {"cfrmStartStop","cfrmTime","cfrmOnplace","reserv_dontsend","order_sendregtime"};
    /**
     * Read from the "new_resord_protocol" preference in onCreate and again after each SETTINGS
     * command; only "1" turns it on.
     */
    public boolean newResordProtocol = false;
    /**
     * Polygons from the last POLYGONS command. The writer and checkRegionEntry both lock on this
     * list.
     */
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    /**
     * Time of the last polygon check. While it is null the next check runs whatever the interval.
     */
    private Date lastAutoregCheck = null;
    /**
     * Минимальный интервал между проверками автрегистрации, в секундах
     */
    private int autoregCheckInterval = 60;
    /**
     * Period of GpsSendTask in milliseconds. onCreate sets it from the gps_interval preference in
     * seconds, so "30" gives 30000, and startTimers and onLocationError reuse it.
     */
    private Integer gpsIntervalMs = 30000; // 30 seconds
    /**
     * Cached driver; getDriverUser loads it lazily from the "user" preference and
     * updateUserFromJson replaces it.
     */
    public User currentUser = null;
    /**
     * Ban keys mapped to their detail text, filled by applyBans and turned into display lines by
     * getBanReasons.
     */
    private Map<String, String> banReasons = new HashMap<>();
    public boolean banned = false;
    /**
     * Intents that onStartCommand received before login (state below 2). The SID handler replays
     * them through handleIntent and then clears the list.
     */
    public List<Intent> pendingIntents = new ArrayList<>();
    /**
     * Id of the active profile. PROFILESTATUS writes -1 when "active" is missing, and
     * broadcastState looks up a profile only for ids above 0.
     */
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>(); // кеш списка компаний
    /**
     * Id-to-profile index rebuilt by PROFILESTATUS together with profiles.
     */
    public SparseArray<Profile> profilesById = new SparseArray<>();
    /**
     * Stays false until proposeProfile has made its one proposal, or has found nothing to propose.
     */
    private boolean profileProposed = false;
    /**
     * Guards onStart so that its setup (listeners, location start, first connect) runs only once
     * per service instance.
     */
    boolean started = false;
    /**
     * Held in a field because SharedPreferences keeps change listeners only through weak
     * references; without it the listener could be garbage collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Installs the one receiver for all server commands on connection. It relies on
     * createConnection having run in onCreate, and onStart calls it before the first connect.
     */
    private void registerCommandListener() {
        final SkatCommandReceiver commandReceiver = new SkatCommandReceiver() {
            // Each handler is an independent if on the command name. A return inside any handler
            // ends processing, so the later checks and the forwarding to remoteCallbacks at the
            // end are skipped for that command. Exceptions escaping a handler are caught by the
            // outer try and logged.
            @SuppressLint({"StringFormatInvalid", "ApplySharedPref"}) @Override
            public void receive(SkatCommand command) throws RemoteException {
                try {
                    if (command.matchesName("SERVERINFO")) {
                        // Replaces serverVersion and features; hasFeature checks later in the
                        // session, such as cmd.dordsjson at SID time, read the features stored
                        // here.
                        updateServerInfo(command.getParams().get(0));
                    }

                    // Both names carry {"active": id, "available": [...]}. The profile cache is
                    // rebuilt from the array, and a missing "active" gives -1, which leaves the
                    // published profile name null.
                    if (command.matchesName("PROFILESTATUS") ||
                        command.matchesName("GETPROFILESTATUS")) {
                        String profilesStatus = command.getParams().get(0);

                        try {
                            JSONObject object = new JSONObject(profilesStatus);

                            activeProfileId = object.optInt("active", -1);
                            JSONArray available = object.getJSONArray("available");

                            List<Profile> freshProfiles = new ArrayList<>();
                            profilesById.clear();

                            for (int i = 0; i < available.length(); i++) {
                                JSONObject profileStatus = available.getJSONObject(i);

                                Profile profile = new Profile(profileStatus);
                                freshProfiles.add(profile);
                                profilesById.put(profile.getId(), profile);
                            }

                            // The list is replaced as a whole after the loop, so readers of
                            // profiles see either the old list or the complete new one.
                            profiles = freshProfiles;

                            Profile currentProfile = profilesById.get(activeProfileId);
                            String name = null;
                            if (activeProfileId != -1 && currentProfile != null) {
                                name = currentProfile.getName();
                            }
                            // The profile picker is offered only when more than one profile is
                            // available.
                            boolean enablePicker = profiles.size() > 1;
                            Bundle out = new Bundle();
                            out.putString("profile",
                                currentProfile != null ? currentProfile.toJson().toString() : null);
                            out.putString("profileName", name);
                            out.putBoolean("profileChangeEnabled", enablePicker);
                            // Code 3 publishes the profile state; onCreate subscribes to this code
                            // and resends the regions list to region listeners, and $RGNS then
                            // asks the server for fresh region data.
                            stateBroadcaster.broadcast("SkatServiceState", 3, out,
                                true);

                            sendRaw("$RGNS");
                        } catch (JSONException e) {
                            AppLog.logError("skat",
                                "Unable to retrieve profile data");
                        }
                    }

                    // Login confirmed. The session id is saved for reuse, the state becomes 3 for
                    // a secondary connection or 2 otherwise, and a batch of requests goes out
                    // whose replies come back through this receiver.
                    if (command.matchesName("SID")) {
                        connection.confirmSession();
                        setState(connection.isSecondary() ? 3 : 2);
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sid", command.getParams().get(0));
                        editor.apply();

                        // A current direct order that is not locked is resent as $DORD with the
                        // rate id from quanetro; the DORD reply then swaps in the server's order
                        // id and locks it.
                        synchronized (orderSession) {
                            if (hasCurrentOrder()) {
                                Order order = orderSession.currentOrder;
                                if (order.isDirect() && !order.isLocked()) {
                                    String param = String.format(
                                        "{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        quanetro.getRateId());
                                    sendRaw("$DORD;" + param);
                                }
                            }
                        }

                        // A successful login resets the backoff, so the next failure waits 5
                        // seconds again.
                        connected = true;
                        reconnectDelay = 5;
                        Bundle bundle = new Bundle();
                        bundle.putString("sessionId",
                            command.getParams().get(0));
                        stateBroadcaster.broadcast("SkatServiceState", 8, bundle,
                            true);

                        // Completions that could not be sent earlier are retried now that a
                        // session exists.
                        completeOrderStore.sendPendingCompletes();

                        AppLog.logDebug("skat",
                            "Отсылаем запрос на список шаблонов сообщений");
                        sendRaw("$GETSMSTMPLTS");
                        String profileStatus = "GETPROFILESTATUS";
                        sendNumberedCommand(profileStatus, "", false);
                        // Optional requests depend on flags set earlier: online adds $GETRGNS,
                        // debugMode (rates missing at startup) adds $GETRTS, an empty
                        // orderTimeChoose adds $GETORDERTIMES, rateRegionsRequested adds
                        // $GETRATEREGIONS, and an empty ping_timeout adds $GETSETTINGS.
                        if (online) {
                            AppLog.logDebug("skat",
                                "Отсылаем запрос на список районов");
                            sendRaw("$GETRGNS");
                        }
                        if (debugMode) {
                            AppLog.logDebug("skat",
                                "Отсылаем запрос на тарифы");
                            sendRaw("$GETRTS");
                        }
                        if (StringUtils.isBlank(
                            preferences.getString("orderTimeChoose", ""))) {
                            sendRaw("$GETORDERTIMES");
                        }

                        if (rateRegionsRequested) {
                            sendRaw("$GETRATEREGIONS");
                        }

                        final String ping_timeout = preferences.getString("ping_timeout", "");
                        if (ping_timeout.equals("")) {
                            sendRaw("$GETSETTINGS");
                        }

                        // Region counts, balance, ads, bonus account, busy state, prepaid date,
                        // extras and polygons are requested on every login; each reply is handled
                        // by its own branch further down.
                        sendRaw("$RGNS");
                        sendRaw("$BLNC");

                        sendRaw("$GETADS");
                        sendRaw("$BONUSACCOUNT");
                        sendRaw("$GETBUSYSTATE");
                        sendRaw("$GETPREPAIDDATE");
                        sendRaw("$GETEXTRAS");
                        connection.send("$GETPOLYGONS");
                        completeOrderStore.loadOrders();

                        // When a current order survived the reconnect, its status is requested so
                        // that ORDSTATUS can compare it with local state. An active quanetro rate
                        // with an id but without a fixed fare is resent through $CHRATE.
                        final Integer currentId = orderSession.getOrderId();
                        if (currentId != null) {
                            sendRaw("$GETORDSTATUS;" + currentId);
                            if (quanetro.isActive() && quanetro.getRate() != null
                                && !quanetro.getRate().hasFare() && quanetro.getRate().hasId()) {
                                sendRaw(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                                    currentId, quanetro.getRateId()));
                            }
                        }

                        // Chat history is requested for every active order kept in storage.
                        for (final TripSummary order : orderRepository.orders.getActiveOrders()) {
                            String sendParam = String.format("$CHATHISTORY;%s;%s",
                                order.id, "order");
                            sendRaw(sendParam);
                        }

                        // In-progress orders kept in storage are registered with the server in one
                        // message: JSON via $DORDSJSON when the server lists cmd.dordsjson,
                        // otherwise the pipe format via $DORDS. The DORDSOK reply then removes
                        // finished orders from storage.
                        List<TripSummary> unregOrders =
                            orderRepository.orders.getInProgressOrders();
                        AppLog.logDebug("skat",
                            "Кол-во незарегистрированных самостоятельных заказов: " +
                                unregOrders.size());
                        if (unregOrders.size() > 0) {
                            List<String> dordsList = new ArrayList<>();
                            if (hasFeature("cmd.dordsjson")) {
                                try {
                                    JSONArray array = new JSONArray();

                                    for (final TripSummary order : unregOrders) {
                                        JSONObject part = new JSONObject();
                                        JSONObject params = new JSONObject();
                                        part.put("fare", order.priceDetails.base);
                                        part.put("distance", order.routeId);
                                        if (order.priceDetails.id != null) {
                                            JSONObject tariff = new JSONObject();
                                            tariff.put("id", order.priceDetails.id);
                                            part.put("tariff", tariff);
                                        }
                                        JSONObject timeInfo = new JSONObject();
                                        timeInfo.put("standing", order.sortOrder);
                                        timeInfo.put("registered",
                                            StringUtils.formatDate(order.startedAt));
                                        part.put("time", timeInfo);
                                        params.put("attributes", part);

                                        array.put(params);
                                    }

                                    sendRaw("$DORDSJSON;" + array.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AppLog.logDebug("skat",
                                        "Не удалось сформировать JSON с незарегистрированными " +
                                            "заказами");
                                }
                            } else {
                                for (final TripSummary order : unregOrders) {
                                    // Each legacy item is start seconds|base fare with two
                                    // decimals|routeId|sortOrder; an order started at 90000 ms
                                    // with base 150, routeId 12 and sortOrder 3 gives
                                    // "90|150.00|12|3", and items are joined with ';'.
                                    dordsList.add(String.format("%s|%.2f|%d|%d",
                                        order.startedAt.getTime() / 1000L,
                                        order.priceDetails.base, order.routeId, order.sortOrder));
                                }
                                sendRaw("$DORDS;" + Joiner.on(';').join(dordsList));
                            }
                        }

                        // Restarts the GPS timer so that position reports begin with the new
                        // session.
                        startTimers();

                        // Intents queued before login are replayed only now, since handleIntent
                        // may send commands that need a session.
                        if (pendingIntents != null && pendingIntents.size() > 0) {
                            for (final Intent intent : pendingIntents) {
                                handleIntent(intent);
                            }
                            pendingIntents.clear();
                        }
                    }

                    // The server asks for a new connection. It reconnects at once only if a
                    // connection was requested, which is the same flag the other reconnect paths
                    // check.
                    if (command.matchesName("KICK")) {
                        AppLog.logDebug("skat", "Сервер просит переподключиться");
                        connection.disconnect();
                        if (connectRequested.get()) {
                            try {
                                connection.tryConnect();
                            } catch (SkatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppLog.logDebug("skat", "Connection is not required");
                        }
                    }

                    // Stores the prepaid time and passes it to status listeners.
                    if (command.matchesName("PREPAIDTIME")) {
                        prepaidTime = Integer.parseInt(command.getParams().get(0));
                        for (final StatusCallback callbacks : statusListeners.begin()) {
                            try {
                                callbacks.onValueChanged(prepaidTime);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        statusListeners.finish();
                    }

                    // Without params the session gets an empty name and price 0.0. Whenever any
                    // param exists params[1] is read as the price, and an optional third param
                    // holds billing JSON whose "type" applyProfileToListeners switches on; without
                    // it sessionBilling keeps its previous value.
                    if (command.matchesName("REQUEST_SESSION_INIT")) {
                        sessionName = "";
                        sessionPrice = 0.0d;

                        if (command.getParams().size() > 0) {
                            sessionName = command.getParams().get(0);
                            sessionPrice = Double.valueOf(command.getParams().get(1));
                        }

                        if (command.getParams().size() > 2) {
                            final String json = command.getParams().get(2);
                            try {
                                sessionBilling = new JSONObject(json);
                            } catch (JSONException e) {
                                AppLog.logError("skat",
                                    "Unable to retrieve profile data");
                            }
                        }

                        applyProfileToListeners();
                    }

                    // Extras replace the whole extras table; handlers later resolve order extras
                    // against it by id.
                    if (command.matchesName("EXTRAS")) {
                        AppLog.logDebug("skat", "Получены доп.услуги");
                        extrasJson = command.getParams().get(0);
                        loadGlobalExtras(extrasJson);
                    }

                    // A null payload returns before the region check and the forwarding. The list
                    // is cleared only after the array parses, so invalid JSON keeps the previous
                    // polygons; an error inside the loop keeps those parsed so far.
                    if (command.matchesName("POLYGONS")) {
                        AppLog.logDebug("skat", "Получены полигоны районов");
                        String json = command.getParams().get(0);
                        synchronized (regionPolygons) {
                            if (json == null) {
                                return;
                            }
                            try {
                                JSONArray jsonArray = new JSONArray(json);
                                regionPolygons.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    regionPolygons
                                        .add(new RegionPolygon(jsonArray.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Checks the new polygons at once, subject to the usual interval between
                        // checks.
                        checkRegionEntry(false);
                    }

                    // The server accepted the binding: the stored order becomes synchronized,
                    // assigned and status 2, is written with updateOrder, and is then broadcast by
                    // applyOrder without a second save.
                    if (command.matchesName("BINDOK")) {
                        AppLog.logDebug("skat",
                            "Привязка заказа подтверждена сервером");
                        final int id = Integer.parseInt(command.getParams().get(0));

                        Order order = orderRepository.orders.findOrderById(id);
                        if (order != null) {
                            order.setSynchronized(Boolean.TRUE);
                            order.setAssigned(true);
                            order.setStatus(2);
                            order = orderRepository.orders.updateOrder(order);
                            applyOrder(order, false);
                        }
                    }

                    if (command.matchesName("BUSYSTATE")) {
                        // The first param is "0" for free, anything else means busy. The optional
                        // JSON array marks system busy when it has more entries than the busy flag
                        // accounts for: busy with ["a","b"] gives 2 > 1, true; busy with one entry
                        // gives false; free with one entry gives 1 > 0, true.
                        boolean isBusy = !command.getParams().get(0).equals("0");
                        boolean isBusySystem = false;
                        if (command.getParams().size() > 1) {
                            try {
                                JSONArray value = new JSONArray(command.getParams().get(1));
                                isBusySystem = value.length() > (isBusy ? 1 : 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isBusy", isBusy);
                        bundle.putBoolean("isSystemBusy", isBusySystem);
                        stateBroadcaster.broadcast("SkatServiceState", 1, bundle,
                            true);
                    }

                    // Params that already contain a comma are written as they are, others get
                    // their 1-based position as id: ["Center","North"] becomes "1,Center" and
                    // "2,North". Both region sources are reloaded from disk afterwards.
                    if (command.matchesName("RGNSLST")) {
                        BufferedOutputStream outputStream = null;
                        try {
                            outputStream = new BufferedOutputStream(
                                openFileOutput("regions", Context.MODE_PRIVATE));
                            for (int i = 0; i < command.getParams().size(); i++) {
                                String line;
                                if (command.getParams().get(i).contains(",")) {
                                    line = String.format("%s\n", command.getParams().get(i));
                                } else {
                                    line = String.format("%s,%s\n", i + 1,
                                        command.getParams().get(i));
                                }
                                AppLog.logDebug("skat",
                                    "write line " + line);
                                outputStream.write(line.getBytes("UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        loadRegions();
                        quanetro.region.loadRegions();
                    }

                    // The optional second param "1" marks the follow-up order as a rate order.
                    // Write errors and parse errors are only logged.
                    if (command.matchesName("ORDONRUNJSON")) {
                        AppLog.logDebug("skat",
                            "Поступил заказ вдогонку");

                        try {
                            Order order = new Order(command.getParams().get(0));
                            order.setSynchronized(Boolean.TRUE);

                            fillOrderExtras(order);

                            boolean isRate = false;

                            if (command.getParams().size() > 1) {
                                isRate = command.getParams().get(1).equals("1");
                            }

                            AppLog.logDebug("SkatService",
                                "Пришел заказ вдогонку");

                            orderRepository.orders.deleteById(order.getLocalId());
                            orderRepository.orders.save(order.item); // confirm/BINDOK look it up by id
                            followUpOrder.offerOrderOnRun(order, isRate);
                        } catch (Exception e) {
                            AppLog.logError("skat",
                                "Не Удалось прочитать данные о заказе вдогонку");
                        }
                    }

                    // A new order while another one is current is rejected with $RJCT BUSY, with
                    // longitude and latitude when known; the same id arriving again is processed
                    // anew. Otherwise the session timer stops, any stored copy is removed by local
                    // id and processOrder activates the order and sends $RCV.
                    if (command.matchesName("ORDJSON")) {
                        AppLog.logDebug("skat",
                            "Поступил заказ с сервера в JSON");
                        locationReady = false;
                        synchronized (orderSession) {
                            final Order order = new Order(command.getParams().get(0));
                            order.setSynchronized(Boolean.TRUE);

                            if (hasCurrentOrder() &&
                                (!orderSession.currentOrder.hasId()
                                    || !order.getId().equals(orderSession.currentOrder.getId()))) {
                                AppLog.logDebug("skat",
                                    "Order is active. Ignoring");
                                if (lastLocation != null) {
                                    sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY;%f;%f",
                                        order.getId(), lastLocation.getLongitude(),
                                        lastLocation.getLatitude()));
                                } else {
                                    sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY",
                                        order.getId()));
                                }
                                // The driver gets a notification and a crash report is recorded
                                // only when the order being kept already has a server id.
                                if (orderSession.currentOrder.hasId()) {
                                    sendNotification(102,
                                        String.format(
                                            getString(R.string.already_on_order),
                                            order.getId(),
                                            orderSession.currentOrder.getId()));
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(new Exception(String.format(
                                            Locale.ENGLISH,
                                            "Bookings. Reject %d. Already on %d",
                                            order.getId(), orderSession.currentOrder.getId())));
                                }
                            } else {
                                orderSession.stopTimer();
                                orderRepository.orders.deleteById(order.getLocalId());
                                processOrder(order);
                            }
                        }
                    }

                    if (command.matchesName("ORDCH")) {
                        // Обновляем заказ на телефоне по запросу сервера
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        AppLog.logDebug("SkatService", String.format(Locale.US, "Заказ %d изменен на " +
                            "сервере", id));

                        Order order = orderRepository.orders.findOrderById(id);
                        if (order != null) {
                            // Создаём новый заказ на основе присланных параметров
                            Order newOrder = new Order(command.getParams().get(1));

                            // A reserved order plays a change sound, but only if it is the current
                            // one.
                            boolean needsNotification = newOrder.isReserved();
                            newOrder.setSynchronized(Boolean.TRUE);

                            newOrder.setAssigned(order.isAssigned());
                            // Fields missing from the new payload are copied from the stored
                            // order. A new status is overridden by the stored one when the stored
                            // status is 4 or one that StatusCodes.isThreeElevenOrSeven accepts, so
                            // in those cases the local status wins.
                            if (newOrder.getStatus() == null) {
                                newOrder.setStatus(order.getStatus());
                            } else {
                                if (order.getStatus() != null &&
                                    (order.getStatus() == 4
                                        || StatusCodes.isThreeElevenOrSeven(order.getStatus()))) {
                                    newOrder.setStatus(order.getStatus());
                                }
                            }

                            if (newOrder.getBindMinutes() == null) {
                                newOrder.setBindMinutes(order.getBindMinutes());
                            }
                            if (newOrder.getDeliveryReported() == null) {
                                newOrder.setDeliveryReportedDate(order.getDeliveryReported());
                            }
                            if (newOrder.getDelivered() == null) {
                                newOrder.setDeliveredDate(order.getDelivered());
                            }

                            // A rate with both an id and a fare gets its parent rate looked up in
                            // quanetro by that id.
                            if (newOrder.hasRate() && newOrder.getRate().hasId()
                                && newOrder.getRate().hasFare()) {
                                newOrder.getRate().setParentRate(
                                    quanetro.findRate(newOrder.getRate().getRateId()));
                            }

                            // For the current order quanetro and the session switch to the new
                            // copy, and its rate and waypoints are applied to quanetro.
                            synchronized (orderSession) {
                                if (orderSession.currentOrder != null &&
                                    newOrder.getId().equals(orderSession.currentOrder.getId())) {
                                    // Это текущий заказ, обновляем таксометр и тариф
                                    quanetro.setOrder(newOrder);
                                    orderSession.setCurrentOrder(newOrder);

                                    if (newOrder.hasRate()) {
                                        quanetro.applyRate(newOrder.getRate());
                                    }

                                    if (newOrder.hasWaypoints()) {
                                        quanetro.setStand(newOrder.getWaypoints());
                                    }

                                    if (needsNotification) {
                                        soundPlayer.playSound("sound:order:changed");
                                    }
                                }
                            }

                            // Сохраняем данные в БД
                            saveOrder(newOrder);
                        }
                    }

                    // Skipped when completeOrderStore already reports the raw payload. The order
                    // is taken from the session if it is current, otherwise from storage, and then
                    // filled from the JSON.
                    if (command.matchesName("EXCHANGEORDERDETAILS")) {
                        AppLog.logDebug("skat",
                            "Поступили детали заказа с биржи");
                        final boolean filtered =
                            completeOrderStore.hasOrder(command.getParams().get(0));
                        if (!filtered) {
                            synchronized (orderSession) {
                                try {
                                    // Парсим JSON с деталями заказа
                                    JSONObject jsonOrder =
                                        new JSONObject(command.getParams().get(0));

                                    Order order = null;
                                    if (hasCurrentOrder() &&
                                        orderSession.currentOrder.getId().equals(jsonOrder.getInt("orderId"))) {
                                        order = orderSession.currentOrder;
                                    }

                                    if (order == null) {
                                        order = orderRepository.orders.findOrderById(jsonOrder.getInt("orderId"));
                                    }

                                    if (order != null) {
                                        order.fromJson(jsonOrder);
                                        order.setSynchronized(Boolean.TRUE);
                                        // When another order is current, this one is deleted from
                                        // storage and processing stops. For the current order,
                                        // status 10 resumes the timer, and 3 or 11 restart the
                                        // free-wait timer for the rate's getFreeWaitingTime
                                        // minutes (5 gives 300 seconds), with 11 also resuming it.
                                        // With no current order it becomes active silently.
                                        if (hasCurrentOrder()) {
                                            if (!orderSession.currentOrder.getId().equals(order.getId())) {
                                                orderRepository.orders.deleteById(order.getLocalId());
                                                return;
                                            }
                                            if (order.getStatus() == 10) {
                                                orderSession.resumeTimer();
                                            }

                                            if (order.getStatus() == 3
                                                || order.getStatus() == 11) {
                                                orderSession.startTimerWithFlag(
                                                    order.getRate().getFreeWaitingTime() * 60, true);
                                                if (order.getStatus() == 11) {
                                                    orderSession.resumeTimer();
                                                }
                                            }
                                        } else {
                                            applyActiveOrder(order, true);
                                        }
                                        orderSession.notifyOrderChanged();

                                        freeWaitMinutes = quanetro.getFreeTimeout();

                                        if (!order.hasRate()) {
                                            order.setRate(quanetro.getRate());
                                        }

                                        // Сохраняем обновленный заказ в БД
                                        saveOrder(order);
                                    } else {
                                        FirebaseCrashlytics.getInstance()
                                            .recordException(new Exception(
                                                String.format(Locale.ENGLISH,
                                                    "Receiving invalid exchange booking %d",
                                                    jsonOrder.getInt("orderId"))));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (command.matchesName("ORDDETAILS")) {
                        AppLog.logDebug("skat",
                            "Поступили детали заказа");
                        // Params by position: 0 id, 1 rate code, 2–3 pickup street and house, 4–5
                        // destination street and house, 6 client name, 7 note, 8–9 and 10–11
                        // pickup and destination latitude and longitude, 12 noncash flag, 13
                        // waypoints, 14 rate id, 15–16 place names, 17–18 place markups, 19
                        // operator markup, 20 extras JSON, 21 status, 22 bind minutes. Params past
                        // index 5 are read only when the list is long enough.
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        final boolean filtered =
                            completeOrderStore.hasOrder(command.getParams().get(0));
                        if (!filtered) {
                            synchronized (orderSession) {
                                Order order = null;
                                if (hasCurrentOrder() &&
                                    orderSession.currentOrder.getId().equals(id)) {
                                    order = orderSession.currentOrder;
                                }
                                if (order == null) {
                                    order = orderRepository.orders.findOrderById(id);
                                }

                                if (order != null) {
                                    order.setSynchronized(Boolean.TRUE);
                                    AppLog.logDebug("skat",
                                        "Длина параметров: " + command.getParams().size());

                                    // Заполняем данные
                                    String name = "";
                                    String rateId = command.getParams().get(1);
                                    if (command.getParams().size() > 6) {
                                        name = command.getParams().get(6);
                                    }

                                    final String note =
                                        command.getParams().size() > 7 ?
                                            command.getParams().get(7) : "";

                                    order.setNote(note);

                                    Client client = order.getClient();
                                    if (client == null) {
                                        client = new Client();
                                    }
                                    client.setName(name);
                                    order.setClient(client);

                                    Place fromPlace = order.getFromPlace();
                                    if (fromPlace == null) {
                                        fromPlace = new Place();
                                    }

                                    fromPlace.setStreet(command.getParams().get(2));
                                    fromPlace.setHouse(command.getParams().get(3));

                                    Place toPlace = order.getToPlace();
                                    if (toPlace == null) {
                                        toPlace = new Place();
                                    }

                                    toPlace.setStreet(command.getParams().get(4));
                                    toPlace.setHouse(command.getParams().get(5));

                                    // Coordinates missing from a short payload are set to 0.0
                                    // instead of keeping the previous values.
                                    if (command.getParams().size() > 8) {
                                        fromPlace.setLatitude(
                                            Double.parseDouble(command.getParams().get(8)));
                                        fromPlace.setLongitude(
                                            Double.parseDouble(command.getParams().get(9)));
                                    } else {
                                        fromPlace.setLatitude(0.0);
                                        fromPlace.setLongitude(0.0);
                                    }

                                    if (command.getParams().size() > 10) {
                                        toPlace.setLatitude(
                                            Double.parseDouble(command.getParams().get(10)));
                                        toPlace.setLongitude(
                                            Double.parseDouble(command.getParams().get(11)));
                                    } else {
                                        toPlace.setLatitude(0.0);
                                        toPlace.setLongitude(0.0);
                                    }

                                    if (command.getParams().size() > 12) {
                                        order.setNoncashPayment(
                                            Boolean.parseBoolean(command.getParams().get(12)));
                                    }

                                    if (command.getParams().size() > 13) {
                                        order.parseWaypoints(
                                            command.getParams().get(13));
                                    }

                                    if (command.getParams().size() > 15) {
                                        fromPlace.setName(command.getParams().get(15));
                                    }
                                    if (command.getParams().size() > 16) {
                                        toPlace.setName(command.getParams().get(16));
                                    }
                                    // A trailing % makes the markup a percentage: "15%" gives
                                    // percent 15, while "40" gives a fixed 40. A blank value
                                    // leaves the place's markup untouched.
                                    if (command.getParams().size() > 17) {
                                        if (!StringUtils.isBlank(command.getParams().get(17))) {
                                            if (command.getParams().get(17).endsWith("%")) {
                                                fromPlace.setMarkupPercent(new BigDecimal(
                                                    command.getParams().get(17)
                                                        .substring(0, command.getParams().get(17)
                                                            .length() - 1)));
                                            } else {
                                                fromPlace.setMarkupFixed(new BigDecimal(command
                                                    .getParams().get(17)));
                                            }
                                        }
                                    }
                                    if (command.getParams().size() > 18) {
                                        if (!StringUtils.isBlank(command.getParams().get(18))) {
                                            if (command.getParams().get(18).endsWith("%")) {
                                                toPlace.setMarkupPercent(new BigDecimal(
                                                    command.getParams().get(18)
                                                        .substring(0, command.getParams().get(18)
                                                            .length() - 1)));
                                            } else {
                                                toPlace.setMarkupFixed(new BigDecimal(command
                                                    .getParams().get(18)));
                                            }
                                        }
                                    }
                                    // The operator markup follows the same % rule and also records
                                    // whether it is a percentage.
                                    if (command.getParams().size() > 19) {
                                        if (!StringUtils.isBlank(command.getParams().get(19))) {
                                            if (command.getParams().get(19).endsWith("%")) {
                                                order.setOperatorMarkupInPercent(true);
                                                order.setOperatorMarkup(new BigDecimal(
                                                    command.getParams().get(19)
                                                        .substring(0, command.getParams().get(19)
                                                            .length() - 1)));
                                            } else {
                                                order.setOperatorMarkupInPercent(false);
                                                order.setOperatorMarkup(new BigDecimal(
                                                    command.getParams().get(19)));
                                            }
                                        }
                                    }

                                    // Extras are replaced only when the field is not blank. Each
                                    // extra gets its rate from quanetro when only its id is known,
                                    // and its global extra when its extra id is positive.
                                    if (command.getParams().size() > 20) {
                                        if (!StringUtils.isBlank(command.getParams().get(20))) {
                                            try {
                                                order.clearExtras();
                                                JSONArray extras = new JSONArray(
                                                    command.getParams().get(20));
                                                for (int i = 0; i < extras.length(); i++) {
                                                    final JSONObject jo = extras.getJSONObject(i);
                                                    final OrderExtra extra = new OrderExtra(jo);
                                                    if (extra.getRateId() != null &&
                                                        extra.getRate() == null) {
                                                        extra.setRate(quanetro
                                                            .findRate(extra.getRateId()));
                                                    }
                                                    if (extra.getExtraId() > 0) {
                                                        extra.setGlobalExtra(
                                                            getGlobalExtra(extra.getExtraId()));
                                                    }
                                                    order.addExtra(extra);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    order.setFromPlace(fromPlace);
                                    order.setToPlace(toPlace);

                                    // Поиск тарифа
                                    Rate rate = order.getRate();
                                    if (rate == null) {
                                        rate = quanetro.parseRate(rateId);
                                    }
                                    if (rate == null) {
                                        rate = new Rate();
                                    }
                                    order.setRate(rate);
                                    order.parseRateCode(rateId);

                                    AppLog.logDebug("skat",
                                        "Отправляем детали в активити");

                                    // Field 21 sets the status only when the order has none; any
                                    // status other than 1 or 5 also marks the order assigned.
                                    if (order.getStatus() == null && command.getParams().size() > 21
                                        && !StringUtils.isBlank(command.getParams().get(21))) {
                                        int status = Integer.parseInt(command.getParams().get(21));
                                        order.setStatus(status);
                                        if (status != 1 && status != 5) {
                                            order.setAssigned(true);
                                        }
                                    }

                                    // If another order is current, this one is deleted from
                                    // storage and the handler returns before any rate handling.
                                    // With no current order, status 2 or 10 starts a timer from
                                    // field 22 minutes ("7" gives 420 seconds), status 3 or 11
                                    // from the rate's free waiting time, 10 and 11 also resume it,
                                    // and the order becomes active without sending $RCV.
                                    if (hasCurrentOrder()) {
                                        if (!orderSession.currentOrder.getId().equals(id)) {
                                            orderRepository.orders.deleteById(order.getLocalId());
                                            return;
                                        }
                                    } else {
                                        if ((order.getStatus() == 2
                                            || order.getStatus() == 10) &&
                                            command.getParams().size() > 22 &&
                                            !StringUtils.isBlank(command.getParams().get(22))) {
                                            orderSession.startTimer(
                                                Integer.parseInt(command.getParams().get(22))
                                                    * 60);
                                            if (order.getStatus() == 10) {
                                                orderSession.resumeTimer();
                                            }
                                        }

                                        if (order.getStatus() == 3
                                            || order.getStatus() == 11) {
                                            orderSession.startTimer(
                                                order.getRate().getFreeWaitingTime() * 60);
                                            if (order.getStatus() == 11) {
                                                orderSession.resumeTimer();
                                            }
                                        }

                                        applyActiveOrder(order, true);
                                    }
                                    AppLog.logDebug("skat",
                                        "Детали отправлены, анализируем тариф");

                                    // A fixed fare is applied to quanetro directly; field 14
                                    // supplies the parent rate only while quanetro is inactive.
                                    // Without a fare the rate is switched by id only when quanetro
                                    // is not active, so a running quanetro keeps its rate.
                                    if (rate.hasFare()) {
                                        try {
                                            if (command.getParams().size() > 14) {
                                                int fixedRateValue =
                                                    Integer.parseInt(command.getParams().get(14));
                                                AppLog.logDebug("skat",
                                                    "Получен тариф для стояночного счетчика. " +
                                                        "Загружаем в таксометр");
                                                if (!quanetro.isActive()) {
                                                    rate.setParentRate(
                                                        quanetro.findRate(fixedRateValue));
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLog.logError("skat",
                                                "Ошибка загрузки тарифа для стоянки");
                                            e.printStackTrace();
                                        }
                                        AppLog.logDebug("skat",
                                            "Получена фиксированная стоимость поездки " + rate.getFare());
                                        quanetro.applyRate(rate);
                                    } else {
                                        if (!quanetro.isActive()) {
                                            quanetro.switchRate(rate.getRateId(), true);
                                        } else {
                                            AppLog.logDebug("skat",
                                                "Таксометр уже запущен, тариф не меняем");
                                        }
                                    }

                                    orderSession.notifyOrderChanged();

                                    // Applying a rate can change the free waiting limit, so
                                    // freeWaitMinutes is refreshed afterwards.
                                    freeWaitMinutes = quanetro.getFreeTimeout();

                                    if (!order.hasRate()) {
                                        order.setRate(quanetro.getRate());
                                    }

                                    // Сохраняем обновленный заказ в БД
                                    saveOrder(order);
                                } else {
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(new Exception(
                                            String.format(
                                                Locale.ENGLISH,
                                                "Receiving invalid booking %d",
                                                id)));
                                }
                            }
                        }
                    }

                    if (command.matchesName("ORDPAY")) {
                        // Payment confirmed: the order, current or stored, becomes status 100, a
                        // toast is posted on the main looper and completeOrder removes it and
                        // moves on to the next confirmed order.
                        final Integer orderId =
                            Integer.valueOf(command.getParams().get(0));
                        boolean isCurrentOrder =
                            orderSession.currentOrder != null
                                && orderId.equals(orderSession.currentOrder.getId());
                        Order order = isCurrentOrder ?
                            orderSession.currentOrder : orderRepository.orders.findOrderById(orderId);
                        if (order != null) {
                            order.setSynchronized(Boolean.TRUE);
                            order.setStatus(100);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.payment_received),
                                            Toast.LENGTH_SHORT)
                                        .show();
                                }
                            });
                            completeOrder(order.getId(), order.isReserved(), 100);
                        } else {
                            AppLog.logDebug("SkatService",
                                String.format("Order with id = %s is not found", orderId));
                        }
                    }

                    if (command.matchesName("CFRM")) {
                        // The optional second param replaces confirmMinutes. Only the current
                        // order is affected: it becomes status 2 unless it is already 10, is
                        // marked assigned, and gets a confirmMinutes * 60 second timer (3 gives
                        // 180) that resumes at once only for status 10.
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        if (command.getParams().size() > 1) {
                            confirmMinutes = Integer.valueOf(command.getParams().get(1));
                        }

                        // Если это текущий заказ, ставим ему статус 2
                        if (hasCurrentOrder() && id.equals(orderSession.currentOrder.getId())) {
                            if (orderSession.currentOrder.getStatus() != 10) {
                                orderSession.updateOrderStatus(2);
                            }
                            orderSession.currentOrder.setSynchronized(Boolean.TRUE);
                            orderSession.setOrderAssigned(true);
                            orderSession.startTimer(confirmMinutes * 60);

                            orderSession.timerExpired = false;

                            if (orderSession.currentOrder.getStatus() == 10) {
                                orderSession.resumeTimer();
                            }
                            orderSession.notifyOrderChanged();

                            // Записываем значение в БД
                            saveOrder(orderSession.currentOrder);
                        }
                    }

                    if (command.matchesName("ORDST")) {
                        // Storage is searched first, with the session copy as fallback; detached
                        // orders and unknown ids are only logged.
                        Integer id = Integer.valueOf(command.getParams().get(0));
                        Integer status = Integer.parseInt(command.getParams().get(1));
                        boolean isCurrentOrder =
                            orderSession.currentOrder != null && id.equals(orderSession.currentOrder.getId());
                        Order order = orderRepository.orders.findOrderById(id);
                        if (order == null) {
                            if (isCurrentOrder) {
                                order = orderSession.currentOrder;
                            }
                        }
                        if (order != null && !order.isDetached()) {
                            boolean old_book_is_reserved = order.isReserved();
                            currentOrderStatus = order.getStatus();
                            order.setSynchronized(Boolean.TRUE);

                            synchronized (orderSession) {
                                if (hasCurrentOrder() && id.equals(orderSession.currentOrder.getId())) {
                                    // A repeat of the cached status returns here, so the command
                                    // is not forwarded to remoteCallbacks either.
                                    if (currentOrderStatus != null &&
                                        currentOrderStatus.equals(status)) {
                                        AppLog.logDebug("skat",
                                            "Статус уже установлен. Игнорируем");
                                        return;
                                    }

                                    AppLog.logDebug("skat", "Updating order status");

                                    // Status 10 or 11 is ignored while the cached status is 4.
                                    // Status 11 stamps the delivered time and restarts the
                                    // free-wait timer (10 minutes gives 600 seconds), 10 stamps
                                    // the report time, and both resume the timer and play the
                                    // confirmation sound.
                                    if (status == 10 || status == 11) {
                                        if (currentOrderStatus == 4) {
                                            return;
                                        }
                                        if (status == 11) {
                                            orderSession.currentOrder.setDeliveredDate(new Date());
                                            orderSession.startTimerWithFlag(freeWaitMinutes * 60, true);
                                        }

                                        if (status == 10) {
                                            orderSession.currentOrder.setDeliveryReportedDate(new Date());
                                        }

                                        orderSession.resumeTimer();
                                        soundPlayer.playSound("sound:order:confirmed");
                                    }

                                    setOrderStatus(status);

                                    // A final status removes the order and returns before
                                    // notification and save; removeOrderQuietly then activates the
                                    // next confirmed order.
                                    if (StatusCodes.isFinalStatus(status)) {
                                        removeOrderQuietly(order.getId(), order.isReserved(), status,
                                            old_book_is_reserved);
                                        return;
                                    }

                                    orderSession.notifyOrderChanged();
                                    // Status 100 shows a toast for noncash payment and completes
                                    // the order; other statuses are written to storage.
                                    if (status == 100) {
                                        if (orderSession.currentOrder.isNoncashPayment()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.payment_received),
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                        completeOrder(order.getId(), order.isReserved(), status);
                                    } else {
                                        orderRepository.orders.updateOrder(orderSession.currentOrder);
                                    }
                                    order = orderSession.currentOrder;
                                } else {
                                    // An order other than the current one just takes the new
                                    // status and timestamps, is written to storage, and is removed
                                    // quietly if the status is final.
                                    AppLog.logDebug("skat",
                                        "Пришли данные не о текущем заказе");
                                    AppLog.logDebug("skat",
                                        "Попробуем найти и обновить если есь привязанные заказы");

                                    order.setStatus(status);

                                    if (status == 10) {
                                        AppLog.logDebug("skat",
                                            "Клиент уведомлен о времени подъезда машины, сохраняем отметку о времени уведомления");
                                        order.setDeliveryReportedDate(new Date());
                                    }

                                    if (status == 11) {
                                        AppLog.logDebug("skat",
                                            "Клиент уведомлен о подъеде машины, сохраняем отметку о времени уведомления");
                                        order.setDeliveredDate(new Date());
                                    }

                                    orderRepository.orders.updateOrder(order);

                                    if (StatusCodes.isFinalStatus(status)) {
                                        removeOrderQuietly(order.getId(), order.isReserved(), status,
                                            old_book_is_reserved);
                                    }
                                }
                            }
                            // Orders whose status StatusCodes.isAtLeast90 accepts are not saved
                            // again here, since the removal path has handled them.
                            if (!StatusCodes.isAtLeast90(status)) {
                                saveOrder(order);
                            }
                        } else {
                            AppLog.logDebug("skat",
                                String.format("Order with id = %s not found", id));
                        }
                    }

                    if (command.matchesName("ORDSTATUS")) {
                        // Reply to the $GETORDSTATUS sent at login. For the current order it
                        // compares the server's status with the local one and resends the local
                        // step where the cases below match, instead of adopting the server's
                        // value.
                        final Integer id = Integer.parseInt(command.getParams().get(0));
                        final Integer status = Integer.parseInt(command.getParams().get(1));
                        boolean isCurrentOrder =
                            orderSession.currentOrder != null && id.equals(orderSession.currentOrder.getId());
                        Order order = orderRepository.orders.findOrderById(id);
                        if (order == null) {
                            if (isCurrentOrder) {
                                order = orderSession.currentOrder;
                            }
                        }

                        final boolean old_book_is_reserved = order != null && order.isReserved();

                        if (order != null) {
                            // Заказ найден
                            order.setSynchronized(Boolean.TRUE);
                        }

                        synchronized (orderSession) {
                            if (hasCurrentOrder() && orderSession.currentOrder.getId().equals(id) &&
                                order != null) {
                                // Это текущий выполняемый заказ
                                currentOrderStatus = orderSession.currentOrder.getStatus();

                                AppLog.logDebug("skat",
                                    "Получен статус заказа " + status + " текущий статус " +
                                        currentOrderStatus);
                                // Final statuses and 100 end the current order at once; the local
                                // status is not compared in those cases.
                                if (StatusCodes.isFinalStatus(status)) {
                                    removeOrderQuietly(order.getId(), order.isReserved(), status,
                                        old_book_is_reserved);
                                    return;
                                }

                                if (status == 100) {
                                    completeOrder(order.getId(), order.isReserved(), status);
                                    return;
                                }

                                // Local 7 while the server reports 11: the local status 7 is
                                // resent.
                                if (currentOrderStatus == 7 && status == 11) {
                                    AppLog.logDebug("skat",
                                        "send 7 status to server");

                                    sendRaw("$ORDST;" + orderSession.currentOrder.getId() + ";7");
                                    return;
                                }

                                // Local 2 while the server reports 1 or 5: the confirmation is
                                // resent with confirmMinutes and, when known, longitude and
                                // latitude.
                                if (currentOrderStatus == 2 &&
                                    (status == 1 || status == 5)) {
                                    AppLog.logDebug("skat",
                                        "Дублируем сообщение подтверждения");
                                    if (lastLocation != null) {
                                        sendRaw("$CFRM;" + orderSession.currentOrder.getId() + ";" +
                                            confirmMinutes + ";" +
                                            lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$CFRM;" + orderSession.currentOrder.getId() + ";" +
                                            confirmMinutes);
                                    }
                                    return;
                                }

                                // Local 3 while the server reports 10: $ONPLACE is resent.
                                if (currentOrderStatus == 3 && status == 10) {
                                    AppLog.logDebug("skat",
                                        "Дублируем сообщение подъезда на заказ");
                                    if (lastLocation != null) {
                                        sendRaw("$ONPLACE;" + orderSession.currentOrder.getId() +
                                            ";" + lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$ONPLACE;" + orderSession.currentOrder.getId());
                                    }
                                    return;
                                }

                                // Local 4 with any other server status: status 4 is resent, so
                                // this branch keeps local 4 no matter what the server reports.
                                if (currentOrderStatus == 4 && status != 4) {
                                    AppLog.logDebug("skat",
                                        "send 4 status to server");
                                    if (lastLocation != null) {
                                        sendRaw("$ORDST;" + orderSession.currentOrder.getId() +
                                            ";4;" +
                                            lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$ORDST;" + orderSession.currentOrder.getId() +
                                            ";4");
                                    }
                                    return;
                                }

                                // Any remaining difference, or status 87 even when equal, is
                                // adopted locally (unless final) and saved.
                                if (currentOrderStatus == 7 && status == 11) {
                                    AppLog.logDebug("skat", "Статус " +
                                        "изменился на более " +
                                        "ранний. Игнорируем");
                                } else if (!status.equals(currentOrderStatus) ||
                                    status == 87) {
                                    AppLog.logDebug("skat", "Статус " +
                                        "изменился за время " +
                                        "отсутствия связи");

                                    if (!StatusCodes.isFinalStatus(status)) {
                                        setOrderStatus(status);
                                    }
                                    saveOrder(order);
                                }
                            } else {
                                AppLog.logDebug("skat",
                                    "Пришли данные не о текущем заказе");
                                AppLog.logDebug("skat",
                                    "Попробуем найти и обновить если есь привязанные заказы");

                                // An order that is neither current nor stored cannot be updated,
                                // so the handler returns and the command is not forwarded.
                                if (order == null) {
                                    AppLog.logDebug("skat",
                                        "Указанный заказ не найден среди привязанных");
                                    return;
                                }

                                order.setStatus(status);

                                if (status == 10) {
                                    AppLog.logDebug("skat",
                                        "Клиент уведомлен о времени подъезда машины, сохраняем отметку о времени уведомления");
                                    order.setDeliveryReportedDate(new Date());
                                }

                                if (status == 11) {
                                    AppLog.logDebug("skat",
                                        "Клиент уведомлен о подъеде машины, сохраняем отметку о времени уведомления");
                                    order.setDeliveredDate(new Date());
                                }

                                orderRepository.orders.updateOrder(order);

                                if (StatusCodes.isFinalStatus(status)) {
                                    removeOrderQuietly(order.getId(), order.isReserved(), status,
                                        old_book_is_reserved);
                                }

                                // Status 100 for a stored order also notifies the driver with the
                                // pickup address before completing it.
                                if ((100 == status) &&
                                    orderRepository.orders.getById(order.getId()) != null) {
                                    final String text = String.format("%s: %s",
                                        order.getFromPlace().formatAddress(SkatService.this),
                                        getString(R.string.order_completed_by_operator)
                                    );
                                    sendNotification(102, text);
                                    completeOrder(order.getId(), order.isReserved(), status);
                                }
                            }
                        }
                    }

                    if (command.matchesName("CMPLTOK")) {
                        // The server confirmed a completion. The order is removed with status 100
                        // and silent set to true, so no next order is activated from here.
                        final Integer orderId =
                            Integer.valueOf(command.getParams().get(0));
                        Order order = orderRepository.orders.findOrderById(orderId);
                        if (order == null) {
                            order = new Order();
                            order.setId(orderId);
                            order.setReserved(orderId.equals(activeOrderId));
                            order.setStatus(100);
                        }

                        order.setSynchronized(Boolean.TRUE);

                        removeOrderQuietly(order.getId(), orderId.equals(activeOrderId),
                            100, true);
                    }

                    if (command.matchesName("RGN")) {
                        try {
                            // Params are region id, primary and secondary counts. An unknown
                            // region returns before the forwarding, and parse errors are caught
                            // here.
                            int rgn = Integer.parseInt(command.getParams().get(0));
                            ValueHolder holder = null;
                            synchronized (regions) {
                                holder = regions.get(rgn);
                            }
                            if (holder == null) {
                                AppLog.logDebug("skat",
                                    "Такого района нет в списке");
                                return;
                            }

                            holder.setPrimary(Integer.parseInt(command.getParams().get(1)));
                            holder.setSecondary(Integer.parseInt(command.getParams().get(2)));

                            for (final RegionsCallback callback : regionListeners.begin()) {
                                try {
                                    callback.onRegionUpdated(rgn, holder.getPrimary(),
                                        holder.getSecondary());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            regionListeners.finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("POS")) {
                        // Stores the region and queue position, then turns automatic registration
                        // off when the button mode is on.
                        currentRegionId = Integer.parseInt(command.getParams().get(0));
                        queuePosition = Integer.parseInt(command.getParams().get(1));
                        checkAutoregButtonMode();

                        for (final RegionsCallback callback : regionListeners.begin()) {
                            try {
                                callback.onRegionSelectionChanged(currentRegionId, queuePosition);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionListeners.finish();
                    }

                    if (command.matchesName("UNREG")) {
                        // Leaving the queue clears region and position and tells region listeners
                        // through onRegionsCleared.
                        AppLog.logDebug("skat",
                            "Снятие с регистрации");
                        currentRegionId = null;
                        queuePosition = null;

                        for (final RegionsCallback callback : regionListeners.begin()) {
                            try {
                                callback.onRegionsCleared();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionListeners.finish();
                    }

                    if (command.matchesName("SMS")) {
                        // Receipt is acknowledged with $SMSOK before the message is processed. An
                        // empty or "0" sender id means an operator, who has no name in the id; any
                        // other id is used as the driver's name.
                        sendRaw("$SMSOK");
                        final ChatChannel channel = ChatChannel.createGlobal();

                        String operId = command.getParams().get(0);
                        String text = command.getParams().get(1);

                        String role = StringUtils.isBlank(operId) ||
                            operId.equals("0") ? "operator" : "driver";
                        String senderName = StringUtils.isBlank(operId) ||
                            operId.equals("0") ? null : operId;
                        // Сообщение оператора приходит в виде "(имя) текст"
                        if (senderName == null && text.startsWith("(")) {
                            // An operator text "(Op) hi" gives sender "Op" and text "hi". Without
                            // ") " the split returns one element, so the name is the text without
                            // its first character and the text becomes empty.
                            final String[] operatorMessage = text.split("\\) ");
                            senderName = operatorMessage[0].substring(1);
                            try {
                                text = operatorMessage[1];
                            } catch (ArrayIndexOutOfBoundsException e) {
                                text = "";
                            }
                        }

                        final long smsDbTime = TimeUtils.fromMillis(new Date().getTime());
                        final ChatMember sender = new ChatMember();
                        sender.setName(senderName);
                        sender.setGroup(role);
                        sender.setId(sender.getRoleName());

                        final ChatMessage message = new ChatMessage();
                        message.setTimestamp(smsDbTime);
                        // The message id is its timestamp, so two messages stored in the same time
                        // unit get the same id.
                        message.setId(String.valueOf(message.getTimestampOrNow()));
                        message.setChannelId((String) channel.getItemId());
                        message.setSender(sender);
                        message.setText(text);
                        message.setDeliveryStatus(1);
                        chatHandler.notifyMessage(message.getId(), message);
                        for (final KeyedEvent order : orderRepository.chatMessages.getRecentCurrentMessages()) {
                            chatHandler.notifyStatus((String) channel.getItemId(), order.getId());
                        }

                        // With the app in the foreground a plain notification of type 100 is
                        // shown, prefixed with the role name; otherwise a chat notification lists
                        // the unread messages of the global channel.
                        if (networkMonitor.isInForeground()) {
                            String notificationText = text;
                            if (!StringUtils.isBlank(sender.getRoleName())) {
                                notificationText = sender.getRoleName() + ": " + text;
                            }
                            sendNotification(100, notificationText);
                        } else {
                            ChatNotifications.showChatNotification(SkatService.this, channel,
                                orderRepository.chatMessages.getUnreadInChannelTree(channel));
                        }
                    }

                    if (command.matchesName("SMSOK")) {
                        // Marks the first unsent message of the global channel as delivered
                        // (status 2) and refreshes the chat views.
                        final ChatMessage message =
                            orderRepository.chatMessages.findUnsent(ChatChannel.getGlobalChannelId());
                        if (message != null) {
                            message.setDeliveryStatus(2);
                            chatHandler.notifyMessage(message.getId(), message);
                            for (final KeyedEvent order : orderRepository.chatMessages.getRecentCurrentMessages()) {
                                chatHandler.notifyStatus(ChatChannel.getGlobalChannelId(),
                                    order.getId());
                            }
                        }
                    }

                    if (command.matchesName("ERR")) {
                        // Code 12 is published before any error branch runs. "badcommand" is
                        // dropped at once; the listed codes show a toast or notification and
                        // return, so they are not forwarded.
                        stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
                        if (command.getParams().get(0).equals("badcommand")) {
                            return;
                        } else if (command.getParams().get(0).equals("needssl")) {
                            // The SSL port comes from params[2]. The new settings are stored, and
                            // the toast asks for a restart to use the secure connection.
                            AppLog.logDebug("skat",
                                "Сервер просит ssl");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("sslPort", Integer.parseInt(command.getParams().get(2)));

                            editor.putBoolean("useSsl", true);
                            editor.apply();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                        "Сервер требует шифрование. " +
                                            "Перезапустите " +
                                            "приложение для " +
                                            "использования защищенного подключения",
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        } else if (command.getParams().get(0).equals("toearly")) {
                            AppLog.logDebug("skat",
                                "Слишком рано");

                            // processOrder(null) reaches applyActiveOrder with null, which clears
                            // the current order.
                            processOrder(null);
                            sendNotification(102,
                                command.getParams().get(1));
                            return;
                        } else if (command.getParams().get(0).equals("notlogin")) {
                            AppLog.logWarning("skat",
                                "нет авторизации");
                            sendNotification(100,
                                command.getParams().get(1));
                            return;
                        } else if (command.getParams().get(0).equals("sessionerror")) {
                            // The stored session id is wiped before relogin, so the new login
                            // starts without the old sid.
                            AppLog.logDebug("skat", "Ошибка сессии");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("sid", "");
                            editor.apply();
                            connection.relogin();
                            return;
                        } else if (command.getParams().get(0).equals("nogps")) {
                            AppLog.logDebug("SkatService",
                                "Нет координаты");
                            showToast(StringUtils.getString(R.string.gps_required), true);
                            return;
                        } else if (command.getParams().get(0).equals("outofregion")) {
                            AppLog.logDebug("SkatService", "За пределами района");
                            showToast(StringUtils.getString(R.string.outside_region), true);
                            return;
                        } else if (command.getParams().get(0).equals("regionnotfound")) {
                            AppLog.logDebug("SkatService", "За пределами района");
                            showToast(StringUtils.getString(R.string.region_not_detected),
                                true);
                            return;

                        } else if (command.getParams().get(0).equals("failed")) {
                            sendNotification(100,
                                command.getParams().get(1));
                            return;
                        } else {
                            // Any other code first clears the free order lists with an empty list.
                            // "youban" sets banned and applies ban details from an optional JSON
                            // third param, falling back to a plain notification when the JSON is
                            // missing or invalid.
                            List<FreeOrder> list = new ArrayList<>();
                            for (final SkatOrdersCallback callback : ordersListeners.begin()) {
                                try {
                                    callback.onFreeOrdersLoaded(list);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ordersListeners.finish();

                            if (command.getParams().get(0).equals("youban")) {
                                final String userBanMessage = command.getParams().get(1);
                                banned = true;
                                if (command.getParams().size() > 2) {
                                    try {
                                        JSONObject banInfo = new JSONObject(command.getParams().get(2));
                                        applyBans(userBanMessage, banInfo);
                                    } catch (JSONException e) {
                                        banReasons.clear();
                                        sendNotification(101,
                                            userBanMessage);
                                    }
                                } else {
                                    banReasons.clear();
                                    sendNotification(101,
                                        userBanMessage);
                                }
                                return;
                            } else if (command.getParams().get(0).equals("schedule")) {
                                sendNotification(100,
                                    command.getParams().get(1));
                                return;
                            } else {
                                sendNotification(100,
                                    command.getParams().get(1));
                            }
                        }
                    }

                    if (command.matchesName("PHOTOREPORT")) {
                        // "noreport" and "reject" publish code 13 with ask set to true, and reject
                        // adds a formatted reason when one is sent. "inprocess", "waitcheck" and
                        // "accept" notify the driver and publish ask set to false.
                        String status = command.getParams().get(0);
                        if (status.equals("noreport") || status.equals("reject")) {
                            String rejectReason = null;
                            if (status.equals("reject") && command.getParams().size() > 1) {
                                rejectReason = String.format(
                                    getString(R.string.photoreport_rejected), command.getParams().get(1));
                            }
                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("ask", true);
                            bundle.putString("rejectMessage", rejectReason);
                            stateBroadcaster.broadcast("SkatServiceState", 13,
                                bundle, true);
                        }

                        if (status.equals("inprocess")) {
                            sendNotification(101,
                                getString(R.string.photoreport_in_process));

                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("ask", false);
                            stateBroadcaster.broadcast("SkatServiceState", 13,
                                bundle, true);
                        }

                        if (status.equals("waitcheck")) {
                            sendNotification(101,
                                getString(R.string.photoreport_wait_check));

                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("ask", false);
                            stateBroadcaster.broadcast("SkatServiceState", 13,
                                bundle, true);
                        }

                        if (status.equals("accept")) {
                            sendNotification(101,
                                getString(R.string.photoreport_accepted));

                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("ask", false);
                            stateBroadcaster.broadcast("SkatServiceState", 13,
                                bundle, true);
                        }
                    }

                    if (command.matchesName("NFORDS")) {
                        // Each non-empty param is one packed free order, built with the global
                        // extras and given its distance from lastLocation. An empty command still
                        // sends an empty list, which clears the display.
                        AppLog.logDebug("SkatService", "FORDS " + command.getParams().toString());
                        List<FreeOrder> list = new ArrayList<>();
                        if (command.getParams().size() > 0) {
                            FreeOrder freeOrder;
                            for (String packedData : command.getParams()) {
                                if (packedData != null && (!packedData.equals(""))) {
                                    freeOrder = new FreeOrder(packedData, true, getAllGlobalExtras());
                                    freeOrder.updateDistance(lastLocation);
                                    list.add(freeOrder);
                                }
                            }
                        }

                        for (final SkatOrdersCallback callback : ordersListeners.begin()) {
                            try {
                                callback.onFreeOrdersLoaded(list);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        ordersListeners.finish();
                    }

                    if (command.matchesName("GETATTACHED")) {
                        // Server snapshot of attached orders: each is stored, marked assigned for
                        // statuses that StatusCodes.isSpecialStatus accepts, and flagged active
                        // when it is quanetro's current order.
                        AppLog.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());
                        final List<TripSummary> sqlOrders = orderRepository.orders.getActiveOrders();
                        List<Order> serverOrderList = new ArrayList<>();
                        if (command.getParams().size() > 0) {
                            for (String rawJson : command.getParams()) {
                                if (rawJson != null && (!rawJson.equals(""))) {
                                    try {
                                        JSONArray items = new JSONArray(rawJson);
                                        for (int i = 0; i < items.length(); i++) {
                                            Order order = new Order(items.getJSONObject(i).toString());
                                            order.setSynchronized(Boolean.TRUE);

                                            if (StatusCodes.isSpecialStatus(order.getStatus())) {
                                                order.setAssigned(true);
                                            }

                                            // Если это текущий заказ при работающем таксометре
                                            if (quanetro.isActive()) {
                                                final Order current =
                                                    orderSession.currentOrder;
                                                if (current != null &&
                                                    current.getId().equals(order.getId())) {
                                                    order.setActive(Boolean.TRUE);
                                                }
                                            }

                                            fillOrderExtras(order);

                                            order = orderRepository.orders.updateOrder(order);
                                            serverOrderList.add(order);
                                            saveOrder(order);
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }
                        }

                        // sqlOrders - заказы из БД
                        // serverOrderList - заказы с сервера

                        // Нужно закрыть заказы из БД, которых нет на сервере
                        for (final TripSummary sqlOrder : sqlOrders) {
                            // Unpaid stored orders missing from the snapshot are deleted and
                            // reported with status 95 through updateOrderStatus. The comparison
                            // relies on Order equality between new Order(sqlOrder) and the server
                            // copies.
                            if (!sqlOrder.paid && !serverOrderList.contains(new Order(sqlOrder))) {
                                orderRepository.orders.deleteById(sqlOrder.id);
                                updateOrderStatus(sqlOrder.id, sqlOrder.cancelled, 95);
                            }
                        }
                        loadOrders();
                    }

                    try {
                        // Wrapped in its own try so that a bad region id is only logged and does
                        // not end processing of the command.
                        if (command.matchesName("NO")) {
                            final int regionId = Integer.parseInt(command.getParams().get(0));

                            for (final RegionsCallback callback : regionListeners.begin()) {
                                try {
                                    callback.onRegionSelected(regionId);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            regionListeners.finish();
                        }
                    } catch (NumberFormatException e) {
                        AppLog.logThrowable("SkatService", e);
                    }

                    if (command.matchesName("CARS")) {
                        // Params after the region id are the cars; with only the id the list is
                        // empty.
                        final int regionId = Integer.parseInt(command.getParams().get(0));
                        List<String> cars;
                        if (command.getParams().size() == 1) {
                            cars = new ArrayList<>();
                        } else {
                            cars = new ArrayList<>(
                                command.getParams().subList(1, command.getParams().size()));
                        }
                        AppLog.logDebug("SkatService", "cars " + cars.toString());

                        for (final RegionCarsCallback callback : carsListeners.begin()) {
                            try {
                                callback.onRegionCarsLoaded(regionId, cars);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        carsListeners.finish();
                    }

                    if (command.matchesName("BLNC")) {
                        // The balance is merged into the stored user through updateUserFromJson;
                        // the first balance of the service's life also publishes code 12.
                        double balance = Double.parseDouble(command.getParams().get(0));
                        JSONObject json = new JSONObject();
                        try {
                            json.put(User.keyBalance, balance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUserFromJson(json);

                        if (!balanceReceived) {
                            balanceReceived = true;
                            stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
                        }
                    }

                    if (command.matchesName("SMSTMPLTS")) {
                        // Templates are replaced whole; the list object stays the same, so holders
                        // of it see the new content.
                        smsTemplates.clear();
                        smsTemplates.addAll(command.getParams());
                    }

                    if (command.matchesName("ORDERTIMES")) {
                        // Stored with commit, so it is written before the handler goes on; once it
                        // is stored, SID no longer requests $GETORDERTIMES.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("orderTimeChoose", command.getParams().get(0));
                        editor.commit();
                    }

                    if (command.matchesName("Q")) {
                        // Sets the region's primary count and tells listeners through
                        // onRegionStatusChanged; an unknown region throws inside the try and is
                        // only logged.
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        int driverCount = Integer.parseInt(command.getParams().get(1));

                        try {
                            ValueHolder holder = null;
                            synchronized (regions) {
                                holder = regions.get(regionId);
                            }
                            AppLog.logDebug("skat", "Driver count change: " + driverCount + " rgn: " +
                                holder.getPrimary() + " isRentanexActive: " + quanetro.isActive());
                            holder.setPrimary(driverCount);
                            for (final RegionsCallback callback : regionListeners.begin()) {
                                try {
                                    callback.onRegionStatusChanged(regionId, driverCount);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            regionListeners.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("F")) {
                        // Sets the region's secondary count. A rise plays a sound only when no
                        // order is current: 2 to 3 plays it, 3 to 3 does not.
                        int region = Integer.parseInt(command.getParams().get(0));
                        int freeOrders = Integer.parseInt(command.getParams().get(1));

                        try {
                            ValueHolder holder = null;
                            synchronized (regions) {
                                holder = regions.get(region);
                            }
                            if (holder == null) {
                                return;
                            }

                            AppLog.logDebug("skat", "Free order change: " + freeOrders + " rgn: " +
                                holder.getSecondary() + " isRentanexActive: " + quanetro.isActive());
                            if (freeOrders > holder.getSecondary() && !hasCurrentOrder()) {
                                soundPlayer.playSound("foSound");
                            }
                            holder.setSecondary(freeOrders);
                            for (final RegionsCallback callback : regionListeners.begin()) {
                                try {
                                    callback.onCarsCountChanged(region, freeOrders);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            regionListeners.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("RESORDS")) {
                        // setPreOrdersCount plays a sound only when the count grows.
                        int newCount = Integer.parseInt(command.getParams().get(0));
                        setPreOrdersCount(newCount);
                    }

                    if (command.matchesName("ADS")) {
                        // Code 2 carries the new ads count.
                        adsCount = Integer.parseInt(command.getParams().get(0));
                        AppLog.logDebug("SkatService", "service new ads count " + adsCount);

                        Bundle bundle = new Bundle();
                        bundle.putInt("adsCount", adsCount);
                        stateBroadcaster.broadcast("SkatServiceState", 2, bundle,
                            true);
                    }

                    if (command.matchesName("BONUSACCOUNT")) {
                        // The bonus balance is merged into the user the same way as the main
                        // balance.
                        double bonusBalance = Double.parseDouble(command.getParams().get(0));
                        JSONObject json = new JSONObject();
                        try {
                            json.put(User.keyBonusBalance, bonusBalance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUserFromJson(json);
                    }

                    if (command.matchesName("UPDRESORD")) {

                        // Only the current order can be updated; without one the handler returns
                        // and the command is not forwarded.
                        if (!hasCurrentOrder()) {
                            return;
                        }

                        // Params by position: 4 pickup street, 5 client name, 6 note, 7–8 pickup
                        // latitude and longitude, 9–10 destination latitude and longitude, 11
                        // waypoints, 12 destination street, 13–14 place names, 15–16 place
                        // markups, 17 operator markup, 18 extras JSON. The id in param 0 is only
                        // logged.
                        AppLog.logDebug("skat",
                            "получено обновление предварительного заказа " +
                                command.getParams().get(0));
                        preorderUpdated = true;
                        Order order;
                        synchronized (orderSession) {
                            order = orderSession.currentOrder;
                            order.setSynchronized(Boolean.TRUE);

                            if (command.getParams().size() > 5 && order.hasClient()) {
                                order.getClient().setName(command.getParams().get(5));
                            }
                            if (command.getParams().size() > 6) {
                                order.setNote(command.getParams().get(6));
                            }
                            if (order.hasFromPlace()) {
                                Place from = order.getFromPlace();
                                if (command.getParams().size() > 7) {
                                    from.setLatitude(
                                        Double.parseDouble(command.getParams().get(7)));
                                }

                                if (command.getParams().size() > 8) {
                                    from.setLongitude(
                                        Double.parseDouble(command.getParams().get(8)));
                                }

                                if (command.getParams().size() > 4) {
                                    from.setStreet(command.getParams().get(4));
                                }

                                if (command.getParams().size() > 13) {
                                    from.setName(command.getParams().get(13));
                                }
                                if (command.getParams().size() > 15) {
                                    if (command.getParams().get(15).endsWith("%")) {
                                        from.setMarkupPercent(new BigDecimal(
                                            command.getParams().get(15)
                                                .substring(0, command.getParams().get(15).length() - 1)));
                                    } else {
                                        from.setMarkupFixed(new BigDecimal(command.getParams().get(15)));
                                    }
                                }
                            }
                            if (order.hasToPlace()) {
                                Place to = order.getToPlace();
                                try {
                                    if (command.getParams().size() > 9) {
                                        to.setLatitude(Double.parseDouble(command.getParams().get(9)));
                                    }
                                    if (command.getParams().size() > 10) {
                                        to.setLongitude(Double.parseDouble(command.getParams().get(10)));
                                    }
                                } catch (NumberFormatException e) {
                                    AppLog.logThrowable("SkatService", e);
                                }
                                if (command.getParams().size() > 12) {
                                    to.setStreet(command.getParams().get(12));
                                }

                                if (command.getParams().size() > 14) {
                                    to.setName(command.getParams().get(14));
                                }

                                if (command.getParams().size() > 16) {
                                    if (command.getParams().get(16).endsWith("%")) {
                                        to.setMarkupPercent(new BigDecimal(
                                            command.getParams().get(16)
                                                .substring(0, command.getParams().get(16).length() - 1)));
                                    } else {
                                        to.setMarkupFixed(new BigDecimal(command.getParams().get(16)));
                                    }
                                }
                            }
                            if (command.getParams().size() > 11) {
                                order.parseWaypoints(command.getParams().get(11));
                            }
                            if (command.getParams().size() > 17) {
                                if (command.getParams().get(17).endsWith("%")) {
                                    order.setOperatorMarkupInPercent(true);
                                    order.setOperatorMarkup(new BigDecimal(
                                        command.getParams().get(17)
                                            .substring(0, command.getParams().get(17).length() - 1)));
                                } else {
                                    order.setOperatorMarkupInPercent(false);
                                    order.setOperatorMarkup(new BigDecimal(command.getParams().get(17)));
                                }
                            }
                            if (command.getParams().size() > 18) {
                                try {
                                    JSONArray extras = new JSONArray(command.getParams().get(18));
                                    order.clearExtras();
                                    for (int i = 0; i < extras.length(); i++) {
                                        final JSONObject jo = extras.getJSONObject(i);
                                        final OrderExtra extra = new OrderExtra(jo);
                                        if (extra.getRateId() != null && extra.getRate() == null) {
                                            extra.setRate(quanetro.findRate(extra.getRateId()));
                                        }
                                        order.addExtra(extra);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        saveOrder(order);
                    }

                    if (command.matchesName("CFRMRESORD")) {
                        // The stored order plays the confirmation sound, shows a pre-order
                        // notification, becomes status 52, is saved and is offered again in mode 4
                        // through addOrderWithType.
                        int orderId = Integer.parseInt(command.getParams().get(0));
                        AppLog.logDebug("skat",
                            "получен запрос на подтверждение предварительного заказа " + orderId);
                        Order order = orderRepository.orders.findOrderById(orderId);
                        order.setSynchronized(Boolean.TRUE);

                        soundPlayer.playSound("sound:preorder:confirm");
                        PreOrderNotifications.showPreOrderNotification(SkatService.this, orderId, order.getReservationText());
                        order.setStatus(52);

                        orderRepository.orders.updateOrder(order);
                        saveOrder(order);
                        addOrderWithType(order, 4);

                    }

                    if (command.matchesName("RO")) {
                        // Builds a reserved order with status 50 from params: 0 id, 1 reservation
                        // time, 3 rate code, 4 pickup street, 5 destination street, 6 client name
                        // and 7 note, both read only when there are more than 7 params.
                        Order order = new Order();
                        order.setSynchronized(Boolean.TRUE);
                        order.setReserved(true);
                        order.setStatus(50);
                        String name = "";
                        String note = "";
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        String tm = command.getParams().get(1);
                        String rateId = command.getParams().get(3);

                        String street1 = command.getParams().get(4);
                        Place fromPlace = new Place();
                        fromPlace.setStreet(street1);
                        order.setFromPlace(fromPlace);

                        if (command.getParams().size() > 5) {
                            String street2 = command.getParams().get(5);
                            Place toPlace = new Place();
                            toPlace.setStreet(street2);
                            order.setToPlace(toPlace);
                        }
                        if (command.getParams().size() > 7) {
                            name = command.getParams().get(6);
                            note = command.getParams().get(7);
                        }
                        // A priority (value, foreground and background colour) is read only when
                        // there are exactly 11 params.
                        if (command.getParams().size() == 11) {
                            PriorityLevel l = new PriorityLevel();
                            l.setValue(Double.parseDouble(command.getParams().get(8)));
                            l.setFgColor(command.getParams().get(9));
                            l.setBgColor(command.getParams().get(10));

                            order.setPriority(l);
                        }
                        order.setId(id);
                        order.setNote(note);
                        Rate rate = new Rate();

                        order.setRate(rate);
                        order.parseRateCode(rateId);
                        Client client = new Client();
                        client.setName(name);
                        order.setClient(client);
                        order.setReservationTime(tm);

                        saveOrder(order);
                        notifyOrdersLoaded();
                    }

                    if (command.matchesName("RESORD")) {
                        // A missing, blank or literal "null" id returns before anything is stored.
                        String idText = command.getParams() == null ? null : command.getParams().get(0);
                        if (StringUtils.isBlank(idText) || "null".equals(idText)) {
                            return;
                        }
                        Integer orderId = Integer.valueOf(idText);

                        Order prevOrder = new Order(orderRepository.orders.getById(orderId));
                        if (!prevOrder.isDetached())
                            prevOrder.isAssigned();

                        // The reserved order arrives already assigned with status 53. Params
                        // follow the UPDRESORD layout, except 1 is the reservation time, 3 the
                        // rate code and 5 the client name.
                        Order newOrder = new Order();
                        newOrder.setSynchronized(Boolean.TRUE);
                        newOrder.setAssigned(true);
                        newOrder.setReserved(true);
                        newOrder.setStatus(53);

                        Client client = new Client();
                        Place fp = new Place();
                        Place tp = new Place();

                        String note = "";
                        String name = "";
                        String tm = command.getParams().get(1);
                        String rateId = command.getParams().get(3);
                        String street1 = command.getParams().get(4);
                        if (command.getParams().size() > 5) {
                            name = command.getParams().get(5);
                        }
                        if (command.getParams().size() > 6) {
                            note = command.getParams().get(6);
                        }

                        Double fromLat = null, fromLon = null;
                        Double toLat = null, toLon = null;

                        // Coordinates that do not parse stay null; the warning is logged and the
                        // order is stored without them.
                        try {
                            fromLat = command.getParams().size() > 7 ? Double.parseDouble(command.getParams().get(7)) : null;
                            fromLon = command.getParams().size() > 8 ? Double.parseDouble(command.getParams().get(8)) : null;
                        } catch (NumberFormatException e) {
                            AppLog.logWarning("skat", "Unable to read src coordinates from command");
                        }

                        try {
                            toLat = command.getParams().size() > 9 ? Double.parseDouble(command.getParams().get(9)) : null;
                            toLon = command.getParams().size() > 10 ? Double.parseDouble(command.getParams().get(10)) : null;
                        } catch (NumberFormatException e) {
                            AppLog.logWarning("skat", "Unable to read dst coordinates from command");
                        }

                        newOrder.setId(orderId);
                        newOrder.setNote(note);
                        Rate rate = quanetro.parseRate(rateId);
                        newOrder.setRate(rate == null ? new Rate() : rate);
                        newOrder.parseRateCode(rateId);
                        client.setName(name);

                        fp.setStreet(street1);
                        fp.setLatitude(fromLat);
                        fp.setLongitude(fromLon);

                        if (command.getParams().size() > 13) {
                            fp.setName(command.getParams().get(13));
                        }

                        if (command.getParams().size() > 15 && !StringUtils.isBlank(command.getParams().get(15))) {
                            if (command.getParams().get(15).endsWith("%")) {
                                fp.setMarkupPercent(new BigDecimal(
                                    command.getParams().get(15)
                                        .substring(0, command.getParams().get(15).length() - 1)));
                            } else {
                                fp.setMarkupFixed(new BigDecimal(command.getParams().get(15)));
                            }
                        }

                        newOrder.setClient(client);
                        newOrder.setFromPlace(fp);

                        if (command.getParams().size() > 11) {
                            newOrder.parseWaypoints(command.getParams().get(11));
                        }

                        if (command.getParams().size() > 12) {
                            tp.setStreet(command.getParams().get(12));
                        }
                        if (command.getParams().size() > 14) {
                            tp.setName(command.getParams().get(14));
                        }
                        if (command.getParams().size() > 16 && !StringUtils.isBlank(command.getParams().get(16))) {
                            if (command.getParams().get(16).endsWith("%")) {
                                tp.setMarkupPercent(new BigDecimal(
                                    command.getParams().get(16)
                                        .substring(0, command.getParams().get(16).length() - 1)));
                            } else {
                                tp.setMarkupFixed(new BigDecimal(command.getParams().get(16)));
                            }
                        }

                        tp.setLatitude(toLat);
                        tp.setLongitude(toLon);

                        newOrder.setToPlace(tp);

                        if (command.getParams().size() > 17 && !StringUtils.isBlank(command.getParams().get(17))) {
                            if (command.getParams().get(17).endsWith("%")) {
                                newOrder.setOperatorMarkupInPercent(true);
                                newOrder.setOperatorMarkup(new BigDecimal(
                                    command.getParams().get(17)
                                        .substring(0, command.getParams().get(17).length() - 1)));
                            } else {
                                newOrder.setOperatorMarkupInPercent(false);
                                newOrder.setOperatorMarkup(new BigDecimal(command.getParams().get(17)));
                            }
                        }

                        if (command.getParams().size() > 18) {
                            try {
                                JSONArray extras = new JSONArray(command.getParams().get(18));
                                for (int i = 0; i < extras.length(); i++) {
                                    final JSONObject jo = extras.getJSONObject(i);
                                    final OrderExtra extra = new OrderExtra(jo);
                                    if (extra.getRateId() != null && extra.getRate() == null) {
                                        extra.setRate(quanetro.findRate(extra.getRateId()));
                                    }
                                    newOrder.addExtra(extra);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        newOrder.setReservationTime(tm);

                        AppLog.logDebug("skat",
                            "получен предварительный заказ " + orderId);

                        soundPlayer.playSound("newRoSound");
                        fillOrderExtras(newOrder);
                        saveOrder(newOrder);
                        loadOrders();
                    }

                    if (command.matchesName("RTS")) {
                        // Each param becomes one line of the "rates" file, written through a
                        // CipherOutputStream from PasswordCipher. getCipherHolder is called before
                        // getEncryptCipher, and quanetro.loadRates rereads the file once the
                        // stream is closed.
                        BufferedOutputStream outputStream = null;
                        try {
                            try {
                                ratesVersion = command.getParams().get(0);
                            } catch (Exception e) {
                                // ignored
                            }
                            PasswordCipher.getCipherHolder();
                            outputStream = new BufferedOutputStream(
                                new CipherOutputStream(
                                    openFileOutput("rates", Context.MODE_PRIVATE),
                                    PasswordCipher.getEncryptCipher()));
                            for (int i = 0; i < command.getParams().size(); i++) {
                                outputStream.write(
                                    String.format("%s\n", command.getParams().get(i))
                                        .getBytes("UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        quanetro.loadRates();
                        // The sync toast is posted to the handler, since this receiver is not on
                        // the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDataSynced();
                            }
                        });
                    }

                    if (command.matchesName("RATEREGIONS")) {
                        AppLog.logDebug("skat",
                            "recive rateregions^ " + command.getParams().size());
                        BufferedOutputStream outputStream = null;
                        try {
                            outputStream = new BufferedOutputStream(
                                openFileOutput("rateregions", Context.MODE_PRIVATE));

                            // An empty list, or a single empty param, writes the marker "none"; in
                            // the second case the empty param is also written as its own line.
                            if (command.getParams().size() == 0) {
                                AppLog.logDebug("skat",
                                    "Пишем пустой файл в rateregions");
                                outputStream.write("none".getBytes("UTF-8"));
                            }

                            if (command.getParams().size() == 1 &&
                                command.getParams().get(0).equals("")) {
                                AppLog.logDebug("skat",
                                    "Пишем пустой файл в rateregions");
                                outputStream.write("none".getBytes("UTF-8"));
                            }

                            for (int i = 0; i < command.getParams().size(); i++) {
                                AppLog.logDebug("skat",
                                    "rateregion write line '" + command.getParams().get(i) + "'");
                                outputStream.write(
                                    String.format("%s\n", command.getParams().get(i))
                                        .getBytes("UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    if (command.matchesName("UNBAN")) {
                        // Clearing the bans with null arguments only refreshes the foreground
                        // notification, then the driver is told the ban is lifted.
                        applyBans(null, null);
                        banned = false;
                        sendNotification(101,
                            getString(R.string.unblocked_success));
                    }

                    if (command.matchesName("SETTINGS")) {
                        // Each param is "key=value". cabinet_enabled is removed first, so it
                        // survives only if it is resent. A param without "=" fails on s[1] and is
                        // skipped with a log line. All changes are written with commit.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("cabinet_enabled");
                        try {
                            for (String setting : command.getParams()) {
                                try {
                                    String[] s = setting.split("=");
                                    AppLog.logDebug("SkatService", String.format(
                                        "Setting update: %s (%s,%s)", setting, s[0], s[1]));
                                    if (Arrays.asList(booleanSettings).contains(s[0])) {
                                        editor.putBoolean(s[0], s[1].equals("1"));
                                    } else {
                                        editor.putString(s[0], s[1]);
                                    }
                                } catch (Exception exception) {
                                    AppLog.logDebug("SkatService", "Settings parse error " +
                                        setting + ": " + exception.getMessage());
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        editor.commit();

                        newResordProtocol = preferences.getString(
                            "new_resord_protocol", "0").equals("1");

                        if (gpsTimer != null) {
                            gpsTimer.cancel();
                            gpsTimer.purge();
                        }

                        // The GPS timer is recreated with the gps_interval seconds just stored:
                        // "15" gives a 15000 ms period.
                        int gpsMs = Integer.parseInt(
                            preferences.getString("gps_interval", "30")) * 1000;

                        gpsTimer = new Timer();
                        gpsTimer.schedule(
                            new GpsSendTask(), gpsMs, gpsMs);
                        quanetro.reloadSettings();

                        for (final StatusCallback callback : statusListeners.begin()) {
                            try {
                                callback.onStarted();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        statusListeners.finish();
                    }

                    // The server id for a self-created order replaces the local one. The stored
                    // order is renamed, the session switches to the new id and is locked, and
                    // order listeners get the old and new ids through onOrderStatus.
                    if (command.matchesName("DORD")) {
                        queuePosition = null;
                        currentRegionId = null;
                        synchronized (orderSession) {
                            if (hasCurrentOrder()) {
                                Integer previousId = orderSession.currentOrder.getId();

                                int id = Integer.parseInt(command.getParams().get(0));

                                Order order = orderRepository.orders.findOrderById(previousId);
                                order.setId(id);
                                order.setSynchronized(Boolean.TRUE);
                                orderSession.changeOrderId(id);
                                orderSession.setOrderLocked(true);
                                orderSession.notifyOrderChanged();
                                orderRepository.orders.updateOrder(order);

                                for (SkatOrderCallback callback : orderUpdateListeners.begin()) {
                                    try {
                                        callback.onOrderStatus(previousId, id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                orderUpdateListeners.finish();
                            }
                        }
                    }

                    if (command.matchesName("DORDSOK")) {
                        AppLog.logDebug("skat",
                            "Самостоятельные заказы успешно зарегистрированы на сервере");

                        // Reply to $DORDS or $DORDSJSON sent at login: the finished self-created
                        // orders can now leave storage.
                        orderRepository.orders.removeFinished();
                    }

                    if (command.matchesName("USR_JSON")) {
                        String json = command.getParams().get(0);
                        try {
                            updateUserFromJson(new JSONObject(json));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("USR_CODE")) {
                        // Params are code, city id, service id and an optional queue id. Parse
                        // failures leave nulls but the user is still updated; the raw values are
                        // also set as crash report keys.
                        String code = command.getParams().get(0);
                        Integer cityId = null,
                            serviceId = null,
                            queue = null;
                        try {
                            cityId = Integer.parseInt(command.getParams().get(1));
                            serviceId = Integer.parseInt(command.getParams().get(2));
                            if (command.getParams().size() > 3) {
                                queue = Integer.parseInt(command.getParams().get(3));
                            }
                        } catch (NumberFormatException e) {
                            AppLog.logThrowable("SkatService", e);
                        }
                        updateUserFromJson(
                            new User(code, cityId, serviceId, queue).toJson());
                        FirebaseCrashlytics.getInstance().setUserId(command.getParams().get(0));
                        FirebaseCrashlytics.getInstance().setCustomKey("code", command.getParams().get(0));
                        FirebaseCrashlytics.getInstance().setCustomKey("city_id", command.getParams().get(1));
                        FirebaseCrashlytics.getInstance().setCustomKey("service_id", command.getParams().get(2));
                    }

                    if (command.matchesName("ORDERCHECK")) {
                        // "OK" reports the fiscal id from params[2] and the check number from
                        // params[3], or from quanetro.getInvoice when blank; other results report
                        // failure and show a toast. checkResultListener is called inside the loop,
                        // once per fiscal listener and not at all when there are none.
                        final int orderId = Integer.parseInt(command.getParams().get(0));
                        String result = command.getParams().get(1);

                        for (final SkatFiscalCallback callback : fiscalListeners.begin()) {
                            try {
                                if (result.equals("OK")) {
                                    String fiscalId = command.getParams().get(2);
                                    String checkNumber = command.getParams().size() > 3 ?
                                        command.getParams().get(3) : null;
                                    if (StringUtils.isBlank(checkNumber)) {
                                        checkNumber = quanetro.getInvoice(true);
                                    }
                                    callback.onCheckRegistered(orderId, fiscalId, checkNumber);
                                    if (checkResultListener != null) {
                                        checkResultListener.onCheckResult(true);
                                    }
                                } else {
                                    callback.onCheckRegisterFailed(orderId, command.getParams().get(2),
                                        quanetro.getInvoice(true));
                                    showToast(getString(R.string.check_register_fail), true);
                                    if (checkResultListener != null) {
                                        checkResultListener.onCheckResult(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        fiscalListeners.finish();
                    }

                    if (command.matchesName("ADSLIST")) {
                        // Params are joined again with ';' because fields arrive split on that
                        // separator, so JSON containing ';' spans several params. create_date
                        // seconds get "000" appended to make milliseconds: "1700" becomes
                        // "1700000", and null becomes "0".
                        List<Article> articles = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(
                                StringUtils.join(command.getParams(), ";"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String createDate = object.isNull("create_date") ?
                                    "0" : object.getString("create_date") + "000";
                                int priority = object.isNull("priority") ?
                                    0 : object.getInt("priority");
                                articles.add(
                                    new Article(object.getInt("id"),
                                        object.getString("title"),
                                        createDate, priority));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateArticles(articles);
                    }

                    if (command.matchesName("ADSITEM")) {
                        // A notification is shown only for an article not yet in storage, then the
                        // article is merged and broadcast.
                        String json = StringUtils.join(command.getParams(), ";");
                        try {
                            JSONObject object = new JSONObject(json);
                            Integer id = object.getInt("id");
                            String createDate = object.isNull("create_date") ? "0" : object.getString("create_date") + "000";
                            int priority = object.isNull("priority") ? 0 : object.getInt("priority");
                            Article article = new Article(id, object.getString("title"), createDate, priority);
                            article.setText(object.getString("content"));
                            if (orderRepository.articles.getById(id) == null) ArticleNotifications.showArticleNotification(SkatService.this, article.item);
                            updateArticle(article);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("PROMISEDPAYMENT")) {
                        // "FAIL" passes the server message to onPaymentFailed, "OK" triggers
                        // onPaymentsUpdated, and any other result is ignored.
                        final String res = command.getParams().get(0);
                        if ("FAIL".equals(res)) {
                            final String errorMessage = command.getParams().get(1);
                            for (final PromisedPaymentsCallback callback : promisedPaymentListeners.begin()) {
                                try {
                                    callback.onPaymentFailed(errorMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            promisedPaymentListeners.finish();
                        } else if ("OK".equals(res)) {
                            for (final PromisedPaymentsCallback callback : promisedPaymentListeners.begin()) {
                                try {
                                    callback.onPaymentsUpdated();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            promisedPaymentListeners.finish();
                        }
                    }

                    if (command.matchesName("PROMISEDPAYMENTALLOWED")) {
                        // Layout on success: 1 balance, 2 default amount, 3 "True" when a fee
                        // applies, 4 fee size, 5 minimum time not reached, 6 shared pool empty, 7
                        // optional custom amount. With eight params the amount comes from index 7;
                        // otherwise the server amount is used.
                        boolean isOk = "OK".equals(command.getParams().get(0));
                        if (!isOk) {
                            final String errorMessage = command.getParams().get(1);
                            for (final PromisedPaymentsCallback callback : promisedPaymentListeners.begin()) {
                                try {
                                    callback.onPaymentMessage(errorMessage);
                                } catch (RemoteException re) {
                                }
                            }
                        } else {
                            double accountBalance = Double.parseDouble(command.getParams().get(1));
                            double serverPaymentAmount = Double.parseDouble(command.getParams().get(2));
                            boolean hasFeeSize = false;
                            double commission = 0d;
                            boolean hasFeeFlag = command.getParams().size() > 3;
                            boolean hasCustomAmount = command.getParams().size() > 7;
                            double paymentAmount;

                            if (hasCustomAmount) {
                                paymentAmount = Double.parseDouble(command.getParams().get(7));
                            } else {
                                paymentAmount = serverPaymentAmount;
                            }

                            if (hasFeeFlag && ("True".equals(command.getParams().get(3)))) {
                                hasFeeSize = true;
                            }

                            if (hasFeeSize) {
                                commission = Double.parseDouble(command.getParams().get(4));
                            }

                            boolean minTimeNotReached = "True".equals(command.getParams().get(5));
                            boolean sharedPoolEmpty = "True".equals(command.getParams().get(6));

                            for (final PromisedPaymentsCallback callback : promisedPaymentListeners.begin()) {
                                try {
                                    callback.onPaymentInfo(accountBalance, paymentAmount,
                                        hasCustomAmount, hasFeeSize, commission, minTimeNotReached,
                                        sharedPoolEmpty);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        promisedPaymentListeners.finish();
                    }

                    // Закрываем незавершённую рассылку, если она осталась открытой
                    try {
                        remoteCallbacks.finishBroadcast();
                    } catch (Exception ignored) {
                    }
                    // Every command that gets this far is forwarded to each bound remote client. A
                    // client whose call raises RemoteException or NullPointerException is logged
                    // and skipped; if the broadcast cannot begin, forwarding is abandoned.
                    final int count;
                    try {
                        count = remoteCallbacks.beginBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    for (int i = 0; i < count; i++) {
                        try {
                            remoteCallbacks.getBroadcastItem(i).onCommand(command);
                        } catch (NullPointerException | RemoteException e) {
                            logInfo("mCommandCallbacks RemoteException: " +
                                e.getMessage());
                        }
                    }
                    try {
                        remoteCallbacks.finishBroadcast();
                    } catch (Exception ignored) {
                    }

                } catch (final Exception e) {
                    AppLog.logThrowable("SkatService", e);
                }

            }
        };
        // setSettings installs the receiver on the client.
        connection.setSettings(commandReceiver);
    }

    /**
     * Registers reactions to connection events on the client. Like registerCommandListener, it is
     * called from onStart and needs the connection created in onCreate.
     */
    private void initConnectionListener() {
        ConnectionEventListener listener = new ConnectionEventListener() {
            // Runs its UI-facing part on the main handler: it clears region and queue, plays the
            // disconnect sound, sets state 0, publishes code 12 once, and schedules connect after
            // reconnectDelay seconds without checking connectRequested. connect returns at once
            // while its worker thread is still running.
            @Override
            public void onError(Exception e) {
                AppLog.logWarning("SkatService",
                        "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438: "
                        + e.toString());
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug("skat",
                                "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e \u0441 \u043e\u0448\u0438\u0431\u043a\u043e\u0439");
                        queuePosition = null;
                        currentRegionId = null;
                        soundPlayer.playSound("disconnectSound");
                        SkatService.this.setState(0);
                        if (!balanceReceived) {
                            balanceReceived = true;
                            stateBroadcaster.send("SkatServiceState", 12, null, true);
                        }
                        AppLog.logDebug("skat",
                                "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f \u0447\u0435\u0440\u0435\u0437 "
                                + reconnectDelay + " \u0441\u0435\u043a");
                        SkatService.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SkatService.this.connect();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, reconnectDelay * 1000);
                    }
                });
            }

            // The state reset goes to the main handler; the reconnect is scheduled only while
            // connectRequested is set, using the current delay without doubling it.
            @Override
            public void onDisconnected() {
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        queuePosition = null;
                        currentRegionId = null;
                        soundPlayer.playSound("disconnectSound");
                        SkatService.this.setState(0);
                    }
                });
                if (!SkatService.this.connectRequested.get()) {
                    AppLog.logDebug("skat", "No reconnection required");
                    return;
                }
                AppLog.logDebug("skat",
                        "\u041f\u043b\u0430\u043d\u0438\u0440\u0443\u0435\u043c \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435");
                SkatService.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SkatService.this.connect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, reconnectDelay * 1000);
            }

            @Override
            public void onReconnected() {
                AppLog.logDebug("skat",
                        "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {}
                });
            }
        };
        connection.setListener(listener);
    }

    /**
     * When the autoreg button mode is "1", an activated automatic registration is switched off
     * each time a queue position arrives.
     */
    private void checkAutoregButtonMode() {
        boolean buttonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = preferences.getBoolean("autoreg_activated", false);
        if (buttonMode && activated) {
            AppLog.logDebug("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Runs on the main thread through postConnectionFailed. While a connection is wanted, a retry
     * is scheduled with the current delay and the delay then doubles up to 600 seconds: 5, 10, 20,
     * 40, 80, 160, 320, 600. Otherwise the foreground notification is hidden.
     */
    private void onConnectionFailed(String reason) throws RemoteException {
        log("connectionFailed: " + reason);
        connecting.set(false);
        setState(1);
        if (connectRequested.get()) {
            SkatServiceNotifications.updateForegroundNotification(this);
            if (connectRequested.get()) {
                log("connectionFailed(): registering reconnect in " + reconnectDelay + "s");
            } else {
                log("connectionFailed(): reconnection is not needed");
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry rechecks both flags when it fires, so a disconnect in the meantime
                    // cancels it.
                    if (!SkatService.this.connectRequested.get()) {
                        return;
                    }
                    if (SkatService.this.connecting.get()) {
                        logInfo("Reconnect attempt aborted: we are connected again!");
                        return;
                    }
                    try {
                        SkatService.this.connect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, reconnectDelay * 1000);
            // Удваиваем задержку переподключения, но не более 600 секунд
            if ((reconnectDelay *= 2) > 600) {
                reconnectDelay = 600;
            }
        } else {
            SkatServiceNotifications.hideForegroundNotification(this);
        }
    }

    /**
     * If the client constructor throws NullPointerException, connection stays null and every later
     * sendRaw is silently dropped.
     */
    private void createConnection() {
        try {
            connection = new SkatClientImpl(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a sound only when the count grows, for example 1 to 2; onCreate calls it with 0, which
     * is silent. Listeners get onWaitingChanged and code 6 carries the new count.
     */
    private void setPreOrdersCount(int count) {
        if (count > preOrdersCount) {
            soundPlayer.playSound("roSound");
        }
        preOrdersCount = count;
        for (StatusCallback l : statusListeners.beginBroadcast()) {
            try {
                l.onWaitingChanged(preOrdersCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", preOrdersCount);
        stateBroadcaster.send("SkatServiceState", 6, bundle, true);
    }

    /**
     * Returns true when at least one status listener took the order without throwing. askForOrder
     * uses false to fall back to a pending order and a notification.
     */
    private boolean dispatchOrder(Order order, int mode, long requestTime) {
        boolean delivered = false;
        for (StatusCallback l : statusListeners.beginBroadcast()) {
            try {
                l.onOrderStatusChanged(order, mode, requestTime);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        return delivered;
    }

    /**
     * Also called with a null order to withdraw a mode 2 offer. Only a non-null order that reached
     * a listener is spoken: the description is cached for speech and read out after the
     * "sound:order:next" sound.
     */
    private boolean dispatchOrderAccepted(Order order, long requestTime) {
        boolean delivered = false;
        for (StatusCallback l : statusListeners.beginBroadcast()) {
            try {
                l.onOrderAccepted(order, requestTime);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        if (order != null && delivered) {
            String text = order.describe(this);
            textToSpeech.synthesizeToCache(text);
            soundPlayer.playSoundThen("sound:order:next", () -> announce(text));
        }
        return delivered;
    }

    /**
     * Загрузка районов из файла "regions" (строки вида "id,данные")
     */
    private boolean loadRegions() {
        // The map is cleared before reading, so a missing file leaves it empty and returns false.
        // Each line "3,Center" gives id 3 and a ValueHolder of "Center"; only the first two
        // comma-separated fields are used.
        synchronized (regions) {
            BufferedReader reader = null;
            regions.clear();
            try {
                reader = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] parts = line.split(",");
                    regions.put(Integer.parseInt(parts[0]), new ValueHolder(parts[1]));
                }
            } catch (FileNotFoundException e) {
                AppLog.logError("skat",
                        "\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043d\u044b\u0445 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("skat",
                        "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppLog.logError("skat",
                                "\u041e\u0448\u0431\u0438\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u0438\u0438 \u0444\u0430\u0439\u043b\u0430 \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private void showDataSynced() {
        // One toast instance is created lazily and shown again on later syncs.
        if (null == toast) {
            toast = Toast.makeText(
                    getBaseContext(),
                    R.string.data_synced,
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void notifyPositionChanged() {
        // Both status listeners and location listeners receive the running flag with the satellite
        // counts in use and visible.
        for (StatusCallback l : statusListeners.beginBroadcast()) {
            try {
                l.onFlagChanged(isRunning(), satellitesInUse, satellitesVisible);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        for (SkatLocationCallback l : locationListeners.beginBroadcast()) {
            try {
                l.onGpsStatus(isRunning(), satellitesInUse, satellitesVisible);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationListeners.finishBroadcast();
    }

    /**
     * Однократно предлагает слушателям первый доступный профиль
     */
    public void proposeProfile() {
        // Does nothing while an order is current. The nearest profile is proposed through
        // onMessage only when it has a distance and is not already active; otherwise the flag is
        // set without proposing. The flag is set inside the listener loop, so with no listeners a
        // later call tries again.
        if (!profileProposed && profiles.size() != 0) {
            if (orderSession.currentOrder != null) {
                return;
            }
            List<Profile> list = getNearbyProfiles();
            if (list.size() > 0) {
                Profile profile = list.get(0);
                if (profile.getDistance() != null && !profile.getId().equals(activeProfileId)) {
                    AppLog.logDebug("skat", "Propose: " + profile.getDistance().toString() + " " + profile.getName());
                    for (StatusCallback l : statusListeners.beginBroadcast()) {
                        try {
                            profileProposed = true;
                            l.onMessage(profile.getName(), profile.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusListeners.finishBroadcast();
                } else {
                    profileProposed = true;
                }
            }
        }
    }

    public void activatePreOrder(int orderId) {
        // Unknown ids are logged and ignored; a found pre-order becomes the current order without
        // sending $RCV.
        Order order = orderRepository.orders.findOrderById(orderId);
        if (order == null) {
            AppLog.logDebug("skat",
                    "\u041f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
            return;
        }
        activateProposedOrder(order);
    }

    /**
     * Публикация сообщения о ближайшем предварительном заказе
     */
    public void notifyOrderInfo() {
        // hasOrder is true when there is at least one pending order and at least one order counted
        // in total. The address of the next confirmed order is included only while another order
        // is current and the next one differs from it.
        SkatServiceNotifications.updateForegroundNotification(this);

        int onlineCount = countOnlineOrders();
        int allCount = countAllOrders();
        int orders = orderRepository.orders.getActiveOrders().size();

        Order order;
        Place fromPlace;
        String locationString;
        if (hasCurrentOrder() && (order = orderRepository.orders.findNextConfirmedOrder()) != null
                && !order.getId().equals(orderSession.getOrderId())
                && (fromPlace = order.getFromPlace()) != null) {
            locationString = fromPlace.formatAddress(this);
        } else {
            locationString = null;
        }

        for (StatusCallback c : statusListeners.beginBroadcast()) {
            boolean hasOrder = onlineCount > 0 && allCount > 0;
            try {
                c.onNotification(allCount, orders, hasOrder, locationString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
    }

    public void activateProposedOrder(Order order) {
        AppLog.logDebug("skat",
                "\u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0438\u0437 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438: "
                + order.getId());
        // Silent activation: no $RCV is sent for an order the driver picked from the list.
        applyActiveOrder(order, true);
    }

    public void notifyRateChanged(int status, Rate rate) {
        // Reports an applied rate and its status to every quanetro listener.
        for (QuanetroCallback listener : quanetroListeners.beginBroadcast()) {
            try {
                listener.onRateApplied(status, rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        quanetroListeners.finishBroadcast();
    }

    public void sendNotification(int type, String text) {
        // Type 100 uses channel id "1002", every other type "1000"; NotificationHelper derives the
        // notification id from channel and type.
        String defaultChannelId = (100 == type) ? "1002" : "1000";

        int notifyId = NotificationHelper.getNotificationId(defaultChannelId, type);
        notificationManager.showNotification(notifyId, NotificationHelper.buildHideNotification(this, notifyId, text));
    }

    public void addPendingOrder(Order order, int mode, long requestTime) {
        // A mode 2 offer is first handed to onOrderAccepted listeners and gets a notification only
        // if none took it; other modes always get a notification. Either way the order stays
        // pending until taken.
        synchronized (pendingOrders) {
            pendingOrders.put(order.getId(), new PendingOrder(order, mode, requestTime));
        }

        if (mode == 2) {
            // Если заказ никто не принял, показываем уведомление
            if (!dispatchOrderAccepted(order, requestTime)) {
                OrderNotifications.showOrderNotification(this, order, requestTime, mode);
            }
        } else {
            OrderNotifications.showOrderNotification(this, order, requestTime, mode);
        }
    }

    /**
     * Runs only with a connection and no current order, and only when autoreg is required, or when
     * it is both enabled and activated (&& binds tighter than ||). For each polygon containing
     * lastLocation an $AUTOREG with latitude and longitude is sent, except for the region the
     * driver is already in; force skips the interval.
     */
    public void checkRegionEntry(boolean force) {
        if (connection != null && orderSession.currentOrder == null) {
            boolean required = preferences.getString("autoreg_required", "0").equals("1");
            boolean enabled = preferences.getString("autoreg_enable", "0").equals("1");
            boolean activated = preferences.getBoolean("autoreg_activated", false);
            if (required || enabled && activated) {
                if (lastLocation == null) {
                    AppLog.logDebug("skat",
                            "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043d\u0430 \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0430\u0439\u043e\u043d\u044b \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0430: \u043d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442");
                    return;
                }
                Date now = new Date();
                long elapsed = lastAutoregCheck != null ? now.getTime() - lastAutoregCheck.getTime() : 0L;
                if (force || lastAutoregCheck == null || TimeUnit.MILLISECONDS.toSeconds(elapsed) > autoregCheckInterval) {
                    AppLog.logDebug("skat",
                            "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043d\u0430 \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0430\u0439\u043e\u043d\u044b");
                    synchronized (regionPolygons) {
                        List<RegionPolygon> list = regionPolygons;
                        if (list != null) {
                            for (RegionPolygon polygon : list) {
                                if (polygon.containsPoint(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                                    AppLog.logDebug("skat",
                                            String.format("\u0415\u0441\u0442\u044c \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0435\u0433\u0438\u043e\u043d %s",
                                            polygon.getId()));
                                    Integer regionId = this.currentRegionId;
                                    if (regionId != null && regionId.equals(polygon.getId())) {
                                        continue;
                                    }
                                    connection.send(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f",
                                            Double.valueOf(lastLocation.getLatitude()),
                                            Double.valueOf(lastLocation.getLongitude())));
                                }
                            }
                        }
                    }
                    // The time is recorded even when no polygon matched, so the interval throttles
                    // empty checks too.
                    lastAutoregCheck = now;
                }
            }
            return;
        }
    }

    public void clearCache() {
        // Forgets the session data; applyProfileToListeners does nothing until
        // REQUEST_SESSION_INIT fills it again.
        sessionName = null;
        sessionPrice = null;
        sessionBilling = null;
    }

    public PendingOrder takePendingOrder(Integer orderId) {
        // The notification for the id is hidden even when no matching order is pending. Taking a
        // mode 2 order also calls onOrderAccepted with null on each listener.
        if (pendingOrders.isEmpty()) {
            return null;
        }

        synchronized (pendingOrders) {
            OrderNotifications.hideOrderNotification(this, orderId);
            if (pendingOrders.containsKey(orderId)) {
                PendingOrder order = pendingOrders.remove(orderId);
                if (order != null && order.getMode() == 2) {
                    dispatchOrderAccepted(null, 0L);
                }
                return order;
            }
            return null;
        }
    }

    public void startWaitingMode() {
        // Acts only when the current order's cached status is 11 and quanetro is not active. The
        // order then moves to status 7, is reported with $ORDST (setOrderStatus has already put 7
        // into currentOrderStatus), its state is saved, and quanetro restarts it.
        synchronized (orderSession) {
            if (!hasCurrentOrder()) {
                return;
            }

            AppLog.logDebug("skat",
                    "\u041a\u043b\u0438\u0435\u043d\u0442 \u043d\u0435 \u0432\u044b\u0445\u043e\u0434\u0438\u0442. \u0417\u0430\u043a\u0430\u0437: "
                    + orderSession.currentOrder.getId() + " status: " + currentOrderStatus);

            if (currentOrderStatus == null) {
                return;
            }

            if (quanetro.isActive()) {
                AppLog.logDebug("skat",
                        "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0438\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                return;
            }

            if (currentOrderStatus.intValue() == 11) {
                AppLog.logDebug("skat",
                        "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0440\u0435\u0436\u0438\u043c \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f");

                setOrderStatus(7);
                orderSession.currentOrder.setStatus(7);

                sendRaw(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderSession.currentOrder.getId(), currentOrderStatus));
                orderSession.saveState();
                quanetro.restartOrder(orderSession.currentOrder, true, true);
                try {
                    notifyOrderChanged(orderSession.currentOrder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
    }

    public boolean hasActiveOrderFlag() {
        // True when the current order is reserved.
        synchronized (orderSession) {
            Order order = orderSession.currentOrder;
            return order != null && order.isReserved();
        }
    }

    public void unbindOrder(int orderId) {
        // Negative ids are ignored. The order is removed locally before the server is asked, and a
        // response without data shows the completed-status toast; a missing connection is
        // swallowed as NullPointerException.
        if (orderId >= 0) {
            orderRepository.orders.deleteById(orderId);
            try {
                sendRequest("UNBINDORD", String.valueOf(orderId), new ResponseCallback() {
                    @Override
                    public void onResponse(String name, String data, List<String> extras) {
                        if (data == null) {
                            showToast(getString(R.string.order_status_completed), true);
                        }
                    }
                });
            } catch (NullPointerException e) {}
        }
    }

    public void sendChangeRate(Integer rateId) {
        // Stores the rate id in the session, saves it and sends $CHRATE for the current order;
        // without a current order nothing is sent.
        synchronized (orderSession) {
            if (!hasCurrentOrder()) {
                return;
            }
            orderSession.setOrderRateId(rateId);
            orderSession.saveState();
            sendRaw(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                            orderSession.currentOrder.getId(), rateId));
        }
    }
    /**
     * Низкоуровневый метод отправки произвольной команды на сервер
     *
     * Если withSequenceNumb = true - получаем порядковый номер сообщения
     * и подставляем его первым в список параметров
     *
     * @param command          команда-идентификатор
     * @param params           параметры сообщения
     * @param withSequenceNumb нужен ли порядковый номер
     * @return порядковый номер сообщения ("" без номера, null, если соединения нет)
     */
    public String sendNumberedCommand(String command, String params, boolean withSequenceNumb) {
        // The packet is [number, command, params] sent with an empty name; without a sequence the
        // number is the empty string, e.g. ["", "GETPROFILESTATUS", ""] at login.
        if (connection == null)
            return null;
        String number = "";
        if (withSequenceNumb) {
            number = sequenceCounter.nextSequence(command);
        }
        List<String> subparams = new ArrayList<>();
        subparams.add(number);
        subparams.add(command);
        subparams.add(params);
        connection.sendCommand("", subparams.toArray(new String[0]));

        return number;
    }



    /**
     * Starts a worker thread that calls tryConnect; a false result or any exception goes through
     * postConnectionFailed to the main thread. A second call while the thread exists returns
     * before setting connectRequested, and the finally block clears the field so the next call can
     * start again.
     */
    public void connect() throws RemoteException {
        // если еще не закончен предыдущий поток - выходим
        if (workerThread != null) {
            AppLog.logDebug("skat", "Поток подключения уже запущен!");
            return;
        }
        connectRequested.set(true);

        workerThread = new Thread(){
            @Override
            public void run(){
                AppLog.logDebug("skat", "run connection thread");
                try {
                    if (!connection.tryConnect()) {
                        postConnectionFailed("Inconsistency in Skatable.doConnect()");
                    }
                } catch (SkatException e) {
                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null)
                        message += "\n" + e.getCause().getLocalizedMessage();
                    postConnectionFailed(message);
                    logInfo("SkatException in doConnect():");
                    e.printStackTrace();
                } catch (Exception e) {
                    logInfo(String.format("SkatException in doConnect(): %s", e.getLocalizedMessage()));
                    postConnectionFailed(e.getLocalizedMessage());
                } finally {
                    workerThread = null;
                }

            }
        };
        workerThread.start();

        this.setState(1);
    }

    /**
     * Clearing connectRequested first stops every reconnect path. The worker is interrupted, the
     * client shut down and dropped, and the foreground notification removed.
     */
    public void disconnect() {
        AppLog.logDebug("skat", "doDisconnect");
        connectRequested.set(false);
        if (workerThread != null) {
            try {
                workerThread.interrupt();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                workerThread = null;
            }
        }
        if (connection != null) {
            connection.shutdown();
        }
        AppLog.logDebug("skat", "skat disconnect success");

        this.connection = null;
        SkatServiceNotifications.hideForegroundNotification(this);
        stopForeground(true);
    }

    public void broadcastState() {
        // Unlike PROFILESTATUS, the "profile" entry here is the profile id as text, not its JSON;
        // the picker flag needs more than one profile. After posting code 3, proposeProfile may
        // suggest a nearer profile.
        boolean flag = profiles.size() > 1;
        Profile profile = null;
        String profile_name = null;
        if (activeProfileId > 0) {
            profile = profilesById.get(activeProfileId, null);
            if (profile != null) {
                profile_name = profile.getName();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("profile", profile != null ? profile.getId().toString() : null);
        bundle.putString("profileName" , profile_name);
        bundle.putBoolean("profileChangeEnabled" , flag);

        stateBroadcaster.post("SkatServiceState", 3,  bundle, true);
        proposeProfile();
    }

    public Order getActiveOrder() {
        // A null status counts as 0, so such an order is returned; statuses 1 and 5 are treated as
        // no active order.
        Order order = orderSession.currentOrder;
        if (order == null) {
            return null;
        }
        int status = 0;
        if (order.getStatus() != null) {
            status = order.getStatus();
        }
        if (status == 5 || status == 1) {
            return null;
        }
        return order;
    }
    public void sendTrack(Order order) {
        // Format is
        // $TRACK;id;longitude;latitude;elapsed;speed;bearing;distance;idle;sum;mode;stage, with
        // Locale.ENGLISH so numbers use '.' as separator. It reads lastLocation directly, and
        // GpsSendTask calls it only after checking that value.
        if (order == null) return;
        // send $TRACK message to server
        sendRaw(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s",
                order.getId(),
                lastLocation.getLongitude(), lastLocation.getLatitude(),
                quanetro.getElapsedTime(),
                lastLocation.getSpeed(),
                lastLocation.getBearing(),
                (float) quanetro.getDistance(), quanetro.getIdleTime(), quanetro.getSum(), quanetro.getMode(),
                quanetro.getStage())
        );
    }


    /**
     * Null clears the session. While quanetro is active, any other order is rejected with $RJCT
     * BUSY_SAO and the call returns. Otherwise the order replaces the session's order, its timers
     * are set from its status, its rate is applied, it is saved, and an unconfirmed one is offered
     * to the driver with a spoken description.
     */
    public void applyActiveOrder(Order order, boolean silent) {
        AppLog.logDebug("skat", "Установка активного заказа");
        if (order == null) {
            orderSession.clearOrder();
            return;
        }
        // Reply timeout in seconds from "timeselect_timeout", default 15.
        int timeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));
        // An order not yet assigned is stored as status 5 before anything else.
        if (!order.isAssigned()) {
            order.setStatus(5);
            saveOrder(order);
        }

        Integer orderId = order.getId();
        Integer orderStatus = order.getStatus();
        Rate rate = order.getRate();
        locationReady = false; // при получении заказа также сбрасываем

        if (quanetro.isActive()) {
            AppLog.logDebug("skat", "Запущен таксометр, игнорируем заказ");
            if (!orderId.equals(orderSession.getOrderId())) {
                AppLog.logDebug("skat", "Отклоняем заказ [C]");

                if (!silent) {
                    sendRaw("$RCV;" + orderId);
                }
                if (lastLocation != null) {
                    sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO;%f;%f",
                            orderId, lastLocation.getLongitude(), lastLocation.getLatitude()));
                } else {
                    sendRaw(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO", orderId));
                }
                if (orderSession.currentOrder.hasId()) {
                    sendNotification(102,
                            String.format(getString(R.string.already_on_order), order.getId(), orderSession.currentOrder.getId()));
                    AppLog.logWarning("SkatService", String.format(Locale.US, "Reject booking #%d. Because #%d already active", order.getId(), orderSession.currentOrder.getId()));
                    AppLog.logError("SkatService", "Reject booking, because has active booking");
                }
            }
            return;
        }
        queuePosition = null;
        currentRegionId = null;

        synchronized (orderSession) {
            orderSession.discardOrder();
            orderSession.setCurrentOrder(order);
            // An assigned order skips the reply timer; a missing status, 1 or 5 becomes 2, and 3
            // or 11 mark the driver as on place. An unassigned one starts the reply timer at once.
            if (order.isAssigned()) {
                AppLog.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");
                if (orderSession.currentOrder.getStatus() == null ||
                        orderSession.currentOrder.getStatus() == 5 ||
                        orderSession.currentOrder.getStatus() == 1) {
                    setOrderStatus(2);
                }
                if (orderSession.currentOrder.getStatus() != null &&
                        ( orderSession.currentOrder.getStatus() == 3 || orderSession.currentOrder.getStatus() == 11 ) ) {
                    orderSession.setOnPlace();
                }
            } else {
                orderSession.timerExpired = false;
                orderSession.startTimer(timeout);
                orderSession.resumeTimer();
                orderSession.clearOnPlace();
            }
            orderSession.saveState();
            // acknowledge order to server
            if (!silent)
                sendRaw("$RCV;" + orderId);
            if (order.getWaypoints() != null) {
                JSONArray waypoints = new JSONArray();
                for (Place pt : order.getWaypoints()) {
                    waypoints.put(pt.toJson());
                }
            }

            // накладываем тариф на заказ
            applyRate(rate);
            order.setRate(quanetro.getRate());
            saveOrder(order);
            fillOrderExtras(order);

            // The order is offered and announced only when StatusCodes.isNotOneOrFive rejects the
            // status read at the top, before this method changed it.
            if (false == StatusCodes.isNotOneOrFive(orderStatus)) {
                // добавляем заказ в список
                addOrder(order);
                String orderNotif = order.describe(this);
                textToSpeech.synthesizeToCache(orderNotif);
                soundPlayer.playSoundThen("orderSound", () -> announce(orderNotif));
            }

            orderStatus = orderSession.currentOrder.getStatus();
            if (orderStatus == null) return;

            // Timers resume from stored timestamps. Status 11 gets the free wait minus the time
            // since delivery: 10 minutes and 90 seconds elapsed gives 510. Status 10 gets bind
            // minutes minus the time since the report (5 minutes, 30 seconds elapsed gives 270),
            // or minus the elapsed seconds when there are no bind minutes.
            if (orderStatus == 10 || orderStatus == 11) {
                DateTime now = DateTime.now();
                if (orderStatus == 11) {
                    int secs = Seconds.secondsBetween(new DateTime(orderSession.currentOrder.getDelivered()), now).getSeconds();
                    orderSession.startTimer(freeWaitMinutes * 60 - secs);
                    orderSession.setOnPlace();
                }
                if (orderStatus == 10) {
                    int secs = Seconds.secondsBetween(new DateTime(orderSession.currentOrder.getDeliveryReported()), now).getSeconds();
                    if (orderSession.currentOrder.getBindMinutes() != null)
                        orderSession.startTimer(orderSession.currentOrder.getBindMinutes() * 60 - secs);
                    else
                        orderSession.startTimer(-secs);
                }
                orderSession.resumeTimer();
                soundPlayer.playSound("sound:order:confirmed");
            }
            // Status 60 or 2 with a confirmation time and bind minutes restarts the timer from the
            // confirmation: 5 minutes confirmed 100 seconds ago gives 200.
            if ((orderStatus == 60 || orderStatus == 2) && orderSession.currentOrder.getConfirmed() != null) {
                if (orderSession.currentOrder.getBindMinutes() != null) {
                    int secs = Seconds.secondsBetween(new DateTime(orderSession.currentOrder.getConfirmed()), DateTime.now()).getSeconds();
                    orderSession.startTimer(orderSession.currentOrder.getBindMinutes() * 60 - secs);
                    orderSession.resumeTimer();
                    soundPlayer.playSound("sound:order:confirmed");
                }
            }
        }
    }

    /**
     * Takes lastLocation, then the network fix, then the last known GPS and network fixes when a
     * location permission is granted. Each copied profile gets its distance in metres, or null
     * without a location, and the list is sorted with null distances first and the rest nearest
     * first.
     */
    public List<Profile> getNearbyProfiles() {
        Location location = this.lastLocation != null ? this.lastLocation : previousLocation;
        if (location == null && (ContextCompat.checkSelfPermission(SkatService.this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(SkatService.this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
            location = locationClient.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (location == null && (ContextCompat.checkSelfPermission(SkatService.this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(SkatService.this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
            location = locationClient.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (location == null) {
            AppLog.logDebug("skat", "Location unknown");
        } else {
            AppLog.logDebug("skat", "Location: " + location.toString());
        }

        List<Profile> profiles = new ArrayList(this.profiles);
        Location toLocation = null;
        for (Profile profile : profiles) {
            toLocation = new Location("");
            toLocation.setLatitude(profile.getLatitude());
            toLocation.setLongitude(profile.getLongitude());
            profile.setDistance(location != null ? Double.valueOf(location.distanceTo(toLocation)) : null);
        }
        Collections.sort(profiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile first, Profile second) {
                if (first.getDistance() == null && second.getDistance() == null) {
                    return 0;
                }
                if (first.getDistance() == null && second.getDistance() != null) {
                    return -1;
                }
                if (first.getDistance() != null && second.getDistance() == null) {
                    return 1;
                }
                return first.getDistance().compareTo(second.getDistance());
            }
        });
        return profiles;
    }

    public void applyRate(Rate rate) {
        // Null is only logged and quanetro keeps its rate. Otherwise quanetro is reset before the
        // new rate goes in, and freeWaitMinutes follows that rate.
        if (rate == null) {
            AppLog.logError("skat", "Тариф отсутствует");
            return;
        }
        quanetro.reset();
        quanetro.applyRate(rate);
        // изменить время свободного ожидания в связи с тарифом

        freeWaitMinutes = quanetro.getFreeTimeout();
    }

    /**
     * Without details only known keys give lines, and unknown keys are skipped. With details each
     * key gives "text: value", "text" alone when the value is empty, and for "admin" two lines,
     * the text with a colon and then the value. A "balance" entry with value "-50" gives the
     * balance text followed by ": -50".
     */
    public List<String> getBanReasons(boolean details) {
        List<String> result = new ArrayList<>();
        for (String key : banReasons.keySet()) {
            String reason = "";
            switch (key) {
                case "balance":
                    reason = getString(R.string.ban_by_balance);
                    break;
                case "order_reject":
                    reason = getString(R.string.ban_by_order_reject);
                    break;
                case "work_time":
                    reason = getString(R.string.ban_by_work_time);
                    break;
                case "rating":
                    reason = getString(R.string.ban_by_rating);
                    break;
                case "prepaid":
                    reason = getString(R.string.ban_by_prepaid);
                    break;
                case "admin":
                    reason = getString(R.string.ban_by_admin);
                    break;
                case "photo_report":
                    reason = getString(R.string.ban_by_photo_report);
                    break;
                case "reserved_orders_ban":
                    reason = getString(R.string.ban_by_reserved_orders_ban);
                    break;
                default:
            }

            if (!details) {
                if (!StringUtils.isEmpty(reason))
                    result.add(reason);
                continue;
            }

            String value = banReasons.get(key);

            if (!StringUtils.isEmpty(value)) {
                if (!key.equals("admin")) {
                    result.add(reason + ": " + value);
                } else {
                    result.add(reason + ":");
                    result.add(value);
                }
            } else {
                result.add(reason);

            }
        }
        return result;
    }

    public void applyBans(String title, JSONObject bans) {
        // The old reasons are always cleared. Null or empty JSON only refreshes the foreground
        // notification, which is how UNBAN clears bans; otherwise each key is copied, null values
        // as null, and notification 101 lists the title and detailed reasons.
        this.banReasons.clear();
        if (bans == null || bans.length() == 0) {
            SkatServiceNotifications.updateForegroundNotification(this);
            return;
        }
        try {
            Iterator<String> keys = bans.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = bans.isNull(key) ? null : bans.getString(key);

                this.banReasons.put(key, value);
            }
        } catch (JSONException e) {
        }

        SkatServiceNotifications.updateForegroundNotification(this);
        this.sendNotification(101, title + "\n" + StringUtils.join(this.getBanReasons(true), "\n"));
    }


    public User getDriverUser() {
        // Loads lazily from the "user" preference; a missing or empty value leaves the result
        // null.
        if (currentUser == null) {
            String user_info = preferences.getString("user", null);
            if (!StringUtils.isEmpty(user_info))
                this.currentUser = new User(user_info);
        }

        return this.currentUser;
    }

    public void setState(int newState) {
        // The new state goes to the foreground notification and to every status listener through
        // onStateChanged.
        state = newState;

        SkatServiceNotifications.updateForegroundNotification(this);

        for (StatusCallback cb : statusListeners.getBroadcastItems()) {
            try {
                cb.onStateChanged(newState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
    }

    /**
     * Synchronized on the service, like the other extras methods, so readers never see the table
     * while loadGlobalExtras is refilling it.
     */
    public synchronized GlobalExtra getGlobalExtra(int extra_id) {
        RateFilter extra = orderRepository.extras.getById(extra_id);
        return extra != null ? new GlobalExtra(extra) : null;
    }

    public synchronized void loadGlobalExtras(String content) {
        // The table is cleared before parsing, so invalid JSON leaves it empty. Extras that name a
        // rate get it from quanetro at load time.
        orderRepository.extras.clear();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(i));
                if (extra.getRateId() != null)
                    extra.setRate(quanetro.findRate(extra.getRateId()));
                this.orderRepository.extras.save(extra.item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the table yields null.
     */
    public synchronized List<GlobalExtra> getAllGlobalExtras() {
        List<GlobalExtra> result = new ArrayList<>();
        List<RateFilter> rateFilters = orderRepository.extras.getAll();
        if (rateFilters == null) {
            return result;
        }
        for (RateFilter item : rateFilters) {
            result.add(new GlobalExtra(item));
        }
        return result;
    }

    /**
     * Every change is reported to listeners, even when the flag keeps its value.
     */
    public void setLocationEnabled(boolean on) {
        running = on;
        notifyPositionChanged();
    }

    /**
     * Tracking is marked stopped on any error; reason 1 also replaces the location client with a
     * new one started at gpsIntervalMs.
     */
    @Override
    public void onLocationError(int reason) {
        AppLog.logDebug("SkatService", String.format("location error: %d", reason));
        if (SkatService.this.isRunning())
            SkatService.this.setLocationEnabled(false);
        if (reason == 1) {
            // пересоздаём источник геопозиции и запускаем заново
            locationClient.stop();
            locationClient = GpsStatusUtils.createClient(getApplicationContext(), SkatService.this);
            locationClient.start(gpsIntervalMs);
        }
    }

    /**
     * Shows or hides the power-save notification to match the current power-saving state.
     */
    @Override
    public void onPowerSaveChanged() {
        boolean saving = OrderCheckEvents.isPowerSaving(this);
        if (saving) {
            PowerSaveNotifications.showPowerSaveNotification(this);
        } else {
            PowerSaveNotifications.hidePowerSaveNotification(this);
        }
    }


    /**
     * Stores fix accuracy and the reconnection count, then refreshes the listeners.
     */
    @Override
    public void onFixChanged(int reconnections, int accuracy) {
        this.accuracy = accuracy;
        this.reconnectAttempts = reconnections;
        notifyPositionChanged();
    }

    /**
     * Visible is the list size and in use counts satellites used in the fix: 12 visible with 7
     * used gives 12 and 7.
     */
    @Override
    public void onSatellitesChanged(List<GpsSatellite> satellites) {
        satellitesVisible = satellites.size();
        satellitesInUse = 0;
        for (GpsSatellite satellite : satellites) if (satellite.isUsedInFix()) satellitesInUse++;
        notifyPositionChanged();
        for (SkatLocationCallback l : locationListeners.beginBroadcast()) {
            try {
                l.onSatellitesUpdated(satellites);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationListeners.finishBroadcast();
    }

    /**
     * "chat.reply" goes to the chat handler, "notify.hide" cancels the notification id, and
     * "order.dismiss" hides the order's notification, drops it from the pending pool and rejects
     * it through the binder.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if (action.equals("chat.reply")) {
            chatHandler.handleReply(intent);
        }
        if (action.equals("notify.hide")) {
            int id = intent.getIntExtra("notify.id", -1);
            notificationManager.cancelNotification(id);
        }
        if (action.equals("order.dismiss")) {
            int orderId = intent.getIntExtra("order.order_id", -1);
             OrderNotifications.hideOrderNotification(this, orderId);
             takePendingOrder(orderId);
            try {
                binder.rejectOrder(orderId);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The timeout is in seconds and defaults to the "timeselect_timeout" preference: 15 gives an
     * expiry 15000 ms from now. Mode 2 is never sent to onOrderStatusChanged listeners; it goes
     * straight to the pending pool, where addPendingOrder tries acceptance listeners. An
     * undelivered order in another mode also brings MainActivity to the front when overlays are
     * allowed.
     */
    public void askForOrder(Order order, int mode, Integer timeout) {
        if (timeout == null) {
            String timeout_settings = preferences.getString("timeselect_timeout", "15");
            Objects.requireNonNull(timeout_settings);
            timeout = Integer.parseInt(timeout_settings);
        }
        long expiration = System.currentTimeMillis() + timeout * 1000;
        AppLog.logInfo("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + expiration);

        boolean delivered = false;
        if (mode != 2 && dispatchOrder(order, mode, expiration)) {
            delivered = true;
        }
        if (!delivered) {
            addPendingOrder(order, mode, expiration);
            if (mode != 2 && NetworkMonitor.canDrawOverlays(this)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            }
        }
    }

    /**
     * Tells the server the app is leaving with $EXIT and quiets notifications and the overlay; the
     * connection itself is closed only by disconnect.
     */
    public void shutdown() {
        sendRaw("$EXIT");
        notificationManager.setEnabled(false);
        networkMonitor.setQuanetroActive(false);
        networkMonitor.setAppInForeground(false);
        notStartedNotifier.unregisterReceivers();
        PowerSaveNotifications.hidePowerSaveNotification(this);
    }

    /**
     * Picks the callback from sessionBilling "type": "prepay" passes its duration, "postpay" its
     * billing_time, any other type or no billing just name and price. A missing key in the billing
     * JSON ends in the JSONException log without any call.
     */
    public void applyProfileToListeners()
    {
        if (sessionName == null)
        {
            return;
        }

        try
        {
            if (sessionBilling != null)
            {
                String type = sessionBilling.getString("type");
                switch (type)
                {
                    case "prepay":
                        int duration = sessionBilling.getInt("duration");
                        for (StatusCallback callback : statusListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onAmountUpdated(sessionName, sessionPrice, duration);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        statusListeners.finishBroadcast();
                        break;

                    case "postpay":
                        for (StatusCallback callback : statusListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onPaymentRecorded(sessionName, sessionPrice, sessionBilling.getString("billing_time"));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        statusListeners.finishBroadcast();
                        break;

                    default:
                        for (StatusCallback callback : statusListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onTariffUpdated(sessionName, sessionPrice);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        statusListeners.finishBroadcast();
                        break;
                }
            }
            else
            {
                for (StatusCallback callback : statusListeners.getBroadcastItems())
                {
                    try
                    {
                        callback.onTariffUpdated(sessionName, sessionPrice);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                statusListeners.finishBroadcast();
            }
        }
        catch (JSONException e)
        {
            AppLog.logError("skat", "Unable to retrieve profile data");
        }


    }

    /**
     * Уведомляем всех об обновлении списка заказов
     */
    public void notifyOrdersLoaded()
    {
        // Sends every stored order, not only active ones, to onOrdersLoaded and then refreshes the
        // order summary and foreground notification.
        List<TripSummary> orders = orderRepository.orders.getAll();
        List<Order> orderList = new ArrayList<>();
        for (TripSummary o : orders)
        {
            orderList.add(new Order(o));
        }
        for (SkatOrdersCallback callback : ordersListeners.getBroadcastItems())
        {
            try
            {
                callback.onOrdersLoaded(orderList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        ordersListeners.finishBroadcast();
        notifyOrderInfo();
    }

    /**
     * Устанавливаем статус исходящего заказа
     *
     * @param value
     */
    public void setOrderStatus(Integer value, boolean ignoreDuplicates)
    {
        // startTrip is called only when duplicates are not ignored, the new status is 4 and
        // differs from the cached one, so repeating 4 does not start a second trip. The session
        // status is updated and saved in every case.
        boolean changed = !ignoreDuplicates && value == 4 && (currentOrderStatus == null || !currentOrderStatus.equals(value));
        currentOrderStatus = value;
        orderSession.updateOrderStatus(value);
        saveOrder(orderSession.currentOrder);
        if (changed)
        {
            try
            {
                binder.startTrip(orderSession.currentOrder.getId());
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends only the active stored orders to onOrdersUpdated.
     */
    public void loadOrders()
    {
        List<Order> orders = new ArrayList<>();
        for (TripSummary o : orderRepository.orders.getActiveOrders())
        {
            orders.add(new Order(o));
        }
        notifyOrdersChanged(orders);
    }

    /**
     * Обновляем или добавляем услугу
     *
     * @param article полученная услуга
     */
    public void updateArticle(Article article)
    {
        // An article already stored is merged with the new JSON instead of replaced, keeping
        // fields the new data lacks. The lock on StorageManager.class is shared with
        // updateArticles.
        synchronized (StorageManager.class)
        {
            StoredRecord current = orderRepository.articles.getById(article.getId());

            if (current != null)
            {
                Article updated = new Article(current);
                updated.fromJson(article.toJson());
                article = updated;
            }

            orderRepository.articles.save(article.item);
        }

        AppLog.logDebug("SkatService", String.format(Locale.US, "Article #%d updated: %s", article.getId(),
                article.toJson().toString()));

        for (ArticlesCallback callback : this.articleListeners.getBroadcastItems())
        {
            try
            {
                callback.onArticle(article);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        this.articleListeners.finishBroadcast();
    }


    /**
     * Сообщаем всем, кого это интересует, что список заказов обновился
     *
     * @param orders заказы
     */
    public void notifyOrdersChanged(List<Order> orders)
    {
        // Passes the same list to every listener through onOrdersUpdated.
        for (SkatOrdersCallback callback : this.ordersListeners.getBroadcastItems())
        {
            try
            {
                callback.onOrdersUpdated(orders);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        this.ordersListeners.finishBroadcast();
    }


    /**
     * Обновление списка услуг
     *
     * @param articles список услуг
     */
    public void updateArticles(List<Article> articles)
    {
        // The full list acts as a snapshot: each received article is merged and saved, and stored
        // articles whose ids were not received are deleted. Listeners get the received articles
        // sorted by Article.COMPARATOR.
        List<Article> changedArticles = new ArrayList<>();
        synchronized (StorageManager.class)
        {
            List<Integer> staleArticleIds = new ArrayList<>();
            for (StoredRecord record : orderRepository.articles.getAll())
            {
                staleArticleIds.add(record.getId());
            }
            for (Article article : articles)
            {
                staleArticleIds.remove(article.getId());

                StoredRecord current = orderRepository.articles.getById(article.getId());

                if (current != null)
                {
                    Article updated = new Article(current);
                    updated.fromJson(article.toJson());
                    article = updated;
                }
                orderRepository.articles.save(article.item);
                changedArticles.add(article);
            }

            // услуги, которых больше нет в полученном списке, удаляем
            for (Integer articleId : staleArticleIds)
            {
                orderRepository.articles.deleteById(articleId);
            }
        }
        Collections.sort(changedArticles, Article.COMPARATOR);

        for (ArticlesCallback callback : this.articleListeners.getBroadcastItems())
        {
            try
            {
                callback.onArticles(changedArticles);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        this.articleListeners.finishBroadcast();
    }


    public void updateUserFromJson(JSONObject parsedInfo)
    {
        User user = this.getDriverUser();
        if (user == null)
        {
            user = new User();
        }
        if (parsedInfo != null)
        {
            try
            {
                if (parsedInfo.has(User.keyCityId)) //устанавливаем ему город
                {
                    int value = parsedInfo.getInt(User.keyCityId);
                    if (user.getCityId() != null)
                    {
                        SessionStore.putValue("city", user.getCityId().toString());
                    }
                    if (value > 0)
                    {
                        SessionStore.putNumber("city", Integer.toString(value));
                    }
                }
                if (parsedInfo.has(User.keyServiceId))
                {
                    int value = parsedInfo.getInt(User.keyServiceId);
                    if (user.getServiceId() != null)
                    {
                        SessionStore.putValue("service", user.getServiceId().toString());
                    }
                    if (value > 0)
                    {
                        SessionStore.putNumber("service", Integer.toString(value));
                    }
                }
                if (parsedInfo.has(User.keyQueueId))
                {
                    int value = parsedInfo.getInt(User.keyQueueId);
                    if (user.getQueueId() != null)
                    {
                        SessionStore.putValue("queue", user.getQueueId().toString());
                    }
                    if (value > 0)
                    {
                        SessionStore.putNumber("queue", Integer.toString(value));
                    }
                }


            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (parsedInfo != null)
        {
            if (parsedInfo.has(User.keyPhoto))
            {
                try
                {
                    String url = parsedInfo.getString(User.keyPhoto);
                    if (!url.startsWith("http"))
                    {
                        String server = preferences.getString("mainServer", null);
                        if (server != null)
                        {
                            String port = preferences.getString("webport", "80");
                            String base = String.format("http://%s:%s", server, port);
                            String result = String.format("%s%s", base, url);
                            parsedInfo.put(User.keyPhoto, result);

                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                if (parsedInfo.has(User.keyCode))
                {
                    String driverCode = parsedInfo.getString(User.keyCode);
                    if (!driverCode.equals(user.getCode()))
                    {
                        user = new User();
                    }
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            user.populate(parsedInfo);
            currentUser = user;
        }
        else
        {
            currentUser = null;
        }


        String result = null;
        if (currentUser != null)
        {
            result = currentUser.toJson().toString();
        }

        // The preference is rewritten only when the JSON differs, or when the user is null. Code 9
        // then carries the user to listeners and the push token is sent again.
        if (result == null || !result.equals(preferences.getString("user", "")))
        {
            try
            {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", result);
                editor.apply();
            }
            catch (Exception e)
            {
                AppLog.logDebug("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable("user", currentUser);


        //разошлем обновления всем, кого еще надо
        stateBroadcaster.send("SkatServiceState", 9, bundle, true);

        try
        {
            FCMessagingService.sendToken();
        }
        catch (NullPointerException e)
        {
            AppLog.logError("SkatService", "Fcm push token is not sent");
        }


    }


    /**
     * Убираем заказ; если отложенного заказа нет, а уведомление требуется, сообщаем об отмене
     *
     * @param trip_id id заказа
     */
    public void handleOrderUpdate(Integer orderId, boolean shouldStop, Integer newStatus, boolean notifyCancelled) throws RemoteException
    {


        // The cancellation notice and sound come only when notifyCancelled is set and the order
        // was not pending, since a pending offer just disappears with its notification. The order
        // is then completed with the given status.
        PendingOrder pendingOrder = takePendingOrder(orderId);
        if (notifyCancelled && pendingOrder == null)
        {
            final String MESSAGE = getString(R.string.order_cancelled);
            Order order = orderRepository.orders.findOrderById(orderId);
            sendNotification(102, (order == null) ? MESSAGE : MESSAGE + "\n" + order.toString());
            soundPlayer.playSoundMode("sound:order:canceled", true);
        }
        completeOrder(orderId, shouldStop, newStatus);
    }


    /**
     * Builds the collaborators in dependency order. Preferences come first because locale, device
     * id, timeouts and intervals are read from them; orderRepository must exist before
     * orderSession, and quanetro before a saved order is restored. Startup then restores a saved
     * current order, loads regions, rates and rate regions, starts the GPS timer and launches
     * itself as a foreground service.
     */
    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate()
    {
        preferences = App.getAppPreferences(this);
        LocaleManager.setLocale(this, preferences.getString("locale", LocaleManager.getDefaultLanguage(this)));
        super.onCreate();

        CrashReporter.setupCrashKeys(this);
        AppLog.logDebug("SkatService", "SkatService onCreate");
        createNotificationChannels();
        SkatServiceNotifications.updateForegroundNotification(this);
        registerPreferenceListener();

        locationClient = GpsStatusUtils.createClient(this, this);

        soundPlayer = new SoundPlayer(this);
        stateBroadcaster = new EventBus();
        notificationManager = new NotificationManager2(this, stateBroadcaster, soundPlayer);
        setPreOrdersCount(0);
        notStartedNotifier = new QuanetroNotStartedNotificator(this, stateBroadcaster, soundPlayer);
        try
        {
            // The wake lock is taken without a timeout and kept until onDestroy; a failure is only
            // logged.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
            this.wakeLock.acquire();
        }
        catch (Exception e1)
        {
            AppLog.logWarning("SkatService", "Wake lock error");
        }

        this.orderRepository = StorageManager.getInstance(getApplicationContext());

        geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
        locationTask = new GeocodeTask();
        chatHandler = new ChatCommandHandler(this, orderRepository);
        createBinder();
        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        deviceId = preferences.getString("uuid", "0");
        if (deviceId.equals("0"))
        {
            AppLog.logDebug("skat", "идентификатора устройства нет, создаем");
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("uuid", deviceId);
            edit.apply();
        }


        freeWaitMinutes = Integer.valueOf(preferences.getString("free_timeout", "10"));
        newResordProtocol = preferences.getString("new_resord_protocol", "0").equals("1");


        AppLog.logDebug("skat", "Идентификатор устройства UUID " + deviceId);

//инициализация таксометра
        AppLog.logDebug("skat", "Инициализируем таксометр");
        quanetro = new Rentanex(this);

        // A saved current order restores screen number and cached status and reloads quanetro's
        // state; status 4 also restarts quanetro for that order.
        orderSession = new OrderStateController(this, orderRepository);
        //проверяем активный заказ
        synchronized (orderSession)
        {
            if (hasCurrentOrder())
            {
                AppLog.logDebug("skat", String.format("Был сохранен заказ %s. Статус %d", orderSession.currentOrder.getId(), orderSession.currentOrder.getStatus()));

                screenNumber = orderSession.currentPage;
                currentOrderStatus = orderSession.currentOrder.getStatus();
                AppLog.logDebug("skat", "Order is active. Loading Rentanex state");
                quanetro.loadState();
                if (currentOrderStatus != null && currentOrderStatus == 4)
                {
                    AppLog.logDebug("skat", "Order is IN_PROCESS, starting Rentanex");
                    quanetro.startOrder(orderSession.currentOrder, false);
                }
            }
        }


        AppLog.logDebug("skat", "Загружаем стоянки");
        loadRegions();

        // Failed loads set flags (debugMode, rateRegionsRequested) that make the next SID login
        // ask the server for the missing data.
        if (quanetro.loadRates())
        {
            AppLog.logInfo("skat", "тарифы загружены успешно");
            ratesVersion = quanetro.ratesVersion;
        }

        else
        {
            AppLog.logInfo("skat", "Загрузить тарифы не удалось");
            debugMode = true;
        }

        if (quanetro.region.loadRegions())
        {
            AppLog.logInfo("skat", "районы тарифов загружены успешно");
        }

        else
        {
            AppLog.logInfo("skat", "Загрузить районы тарифов не удалось");
            rateRegionsRequested = true;
        }


        AppLog.logDebug("skat", "Инициализируем службы заказа");
        completeOrderStore = new CompleteOrderStore(this);
        followUpOrder = new OrderOnTheRunManager(this, orderRepository);
        textToSpeech = new MessageDatabase(this, soundPlayer);

        createConnection();
        // The GPS timer starts before any fix exists; GpsSendTask then sends the network fix or
        // "$GPS;0;0".
        gpsIntervalMs = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;

        gpsTimer = new Timer();

        gpsTimer.schedule(new GpsSendTask(), gpsIntervalMs, gpsIntervalMs);

        SkatServiceNotifications.updateForegroundNotification(this);

        this.networkMonitor = new NetworkMonitor(this);

        OrderCheckEvents.register(this, this);

        // The service starts itself as a foreground service, which leads to onStart, where
        // listeners are attached and the connection opens.
        startLocationService();

        // Every code 3 event resends the binder's regions to region listeners on the main thread.
        stateBroadcaster.subscribe("SkatServiceState", 3, new ResultReceiver(new Handler(this.getMainLooper()))
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                for (RegionsCallback callback : regionListeners.getBroadcastItems())
                {
                    try
                    {
                        callback.onRegionsLoaded(binder.getRegions());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                regionListeners.finishBroadcast();


            }
        });


    }


    /**
     * Unregisters, stops location, disconnects, cancels timers and releases the wake lock if held;
     * speech is shut down last.
     */
    @Override
    public void onDestroy()
    {
        OrderCheckEvents.unregister(this);

        super.onDestroy();
        locationClient.stop();
        disconnect();
        gpsTimer.cancel();
        quanetro.stopTimers();
        orderSession.stopTimer();
        try
        {
            if (this.wakeLock.isHeld())
            {
                this.wakeLock.release();
            }

        }
        catch (Exception ex)
        {
            AppLog.logDebug("SkatService", "Wake lock cancel error");
        }

        textToSpeech.shutdown();
    }


    /**
     * Mock fixes are dropped with a toast. Network fixes only become previousLocation. A GPS fix
     * always turns tracking on, and a fused one only while tracking is off; the fix is then
     * stored, the region check and broadcasts run, and an active quanetro receives it.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (location.isFromMockProvider())
        {
            AppLog.logDebug("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }
        if (location.getProvider().equals("network"))
        {
            AppLog.logDebug("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
            this.previousLocation = location;
            return;
        }

        if (!isRunning() && location.getProvider().equals("fused") || location.getProvider().equals("gps"))
        {
            setLocationEnabled(true);
        }
        this.lastLocation = location;
        // An AsyncTask can run only once, so the single task from onCreate geocodes only the first
        // fix that reaches this line.
        if (locationTask.getStatus() == AsyncTask.Status.PENDING)
        {
            locationTask.execute(lastLocation);

        }
        checkRegionEntry(false);
        if (isRunning())
        {
            for (SkatLocationCallback callback : locationListeners.getBroadcastItems())
            {
                try
                {
                    callback.onLocationChanged(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1f, this.lastLocation.getSpeed(), this.lastLocation.getAccuracy());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            locationListeners.finishBroadcast();

            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", this.lastLocation.getLatitude());
            bundle.putDouble("longitude", this.lastLocation.getLongitude());
            bundle.putDouble("bearing", this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1);
            bundle.putDouble("speed", this.lastLocation.getSpeed());
            stateBroadcaster.send("SkatServiceState", 7, bundle, true);
        }
        // quanetro is told whether tracking is live on every non-mock, non-network fix.
        quanetro.setFixStand(isRunning());
        if (quanetro.isActive())
        {
            quanetro.onLocation(location);
        }
    }


    /**
     * Runs once per instance. Listeners are attached before connect so the first server command
     * finds its receiver, and the location client starts with a 1000 ms interval. Without a stored
     * mainServer, or when asklogin is set, no connection is opened; the latter publishes code 12
     * instead.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        if (started)
        {
            return;
        }
        started = true;
        super.onStart(intent, startId);

        setState(1);
        registerCommandListener();
        initConnectionListener();
        locationClient.start(1000L);

        if (preferences.contains("mainServer"))
        {
            FirebaseCrashlytics.getInstance().setCustomKey("server", preferences.getString("mainServer", ""));
            FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", preferences.getString("reservServer", ""));
        }

        if (!preferences.getBoolean("asklogin", false))
        {
            if (preferences.contains("mainServer"))
            {
                try
                {
                    connect();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                AppLog.logDebug("skat", "Основной сервер не прописан. Не подключаемся");
            }
        }
        else
        {
            stateBroadcaster.send("SkatServiceState", 12, null, true);
        }
    }

    /**
     * Intents that arrive before login are queued for the SID handler; the foreground notification
     * is refreshed on every start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SkatServiceNotifications.updateForegroundNotification(this);
        if (state >= 2)
        {
            handleIntent(intent);
        }
        else
            pendingIntents.add(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extras with id 0 are free text and those already linked are kept; the rest are resolved from
     * the extras table, and an unknown id links null.
     */
    public void fillOrderExtras(Order order)
    {
        if (order.hasExtras() == false)
            return;

        // Устанавливаем доп. параметры (берём их из кэша)
        List<OrderExtra> extras = order.getExtras();

        for (OrderExtra ex : extras)
        {
            if (ex.getExtraId() == 0)// Свободный текст, игнорируем
                continue;
            if (ex.getGlobalExtra() != null)// Уже установлено
                continue;

            GlobalExtra gx = getGlobalExtra(ex.getExtraId());
            ex.setGlobalExtra(gx);
        }
    }

    /**
     * Synchronized on the service and on orderSession. The order leaves completeOrderStore; if
     * current, the session and quanetro are cleared. Statuses that StatusCodes.isHighExceptHundred
     * accepts delete the stored order and broadcast it without saving, others are saved with the
     * new status. Unless silent, the next confirmed order becomes current, or a forced region
     * check runs.
     */
    public synchronized void removeOrderQuietly(Integer orderId, boolean forcePause, Integer status, boolean silent) throws RemoteException
    {
        if (orderId == null)
            return;

        synchronized (orderSession)
        {
            completeOrderStore.removeOrder(orderId.toString());
            Order currentOrder;
            boolean currentActive = (currentOrder = orderSession.currentOrder) != null && orderId.equals(currentOrder.getId());

            if (currentActive)
            {
                orderSession.clearOrder();
                orderSession.discardOrder();
                orderSession.saveState();
                quanetro.reset();
            }

            Order existing = orderRepository.orders.findOrderById(orderId);

            if (StatusCodes.isHighExceptHundred(status))
            {
                orderRepository.orders.deleteById(orderId);
            }

            if (quanetro.isActive() && quanetro.getOrder() != null && orderId.equals(quanetro.getOrder().getId()))
                quanetro.closeOrder(null);

            if (forcePause)
            {
                if (activeOrderId != null && activeOrderId.equals(orderId))
                    activeOrderId = null;
            }

            if (existing != null)
            {
                existing.setStatus(status);
                applyOrder(existing, StatusCodes.isHighExceptHundred(status) == false);
            }
            else
            {
                // An order missing from storage is still broadcast as an id-only order with the
                // new status, so listeners can drop it.
                Order empty = new Order();
                empty.setId(orderId);
                empty.setStatus(status);
                applyOrder(empty, false);
            }

            if (currentActive && silent == false)
            {
                Order nextOrder = orderRepository.orders.findNextConfirmedOrder();

                if (nextOrder != null)
                    applyActiveOrder(nextOrder, true);
                else
                    checkRegionEntry(true);
            }
        }
    }

    /**
     * Применяет список заказов как полный снимок.
     * Удаляет из БД те заказы, которых нет в переданном списке,
     * сохраняет все переданные заказы и рассылает обновление.
     *
     * @param serverOrders актуальный список заказов
     */
    public void syncOrders(List<Order> serverOrders)
    {
        // Stored orders are matched to the snapshot by id; matches are updated in storage and
        // unmatched ones deleted before listeners are notified.
        List<Order> updatedList = new ArrayList<>();

        // Удаляем локальные заказы, которых нет в присланном списке
        for (TripSummary localOrder : orderRepository.orders.getAll())
        {
            boolean found = false;
            for (Order serverOrder : serverOrders)
            {
                if (serverOrder.getId().equals(localOrder.id))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                orderRepository.orders.deleteById(localOrder.getId());
        }

        // Обновляем или добавляем все присланные заказы
        for (Order serverOrder : serverOrders)
        {
            Order updated = orderRepository.orders.updateOrder(serverOrder);
            updatedList.add(updated);
        }

        // Уведомляем подписчиков об обновлении
        notifyOrdersChanged(updatedList);
    }

    /**
     * Each quanetro listener gets the order through onOrderSelected; a client that died throws
     * RemoteException and is skipped.
     */
    public void notifyOrderChanged(Order ord) throws RemoteException
    {
        final List<QuanetroCallback> rentanexListeners = quanetroListeners.getBroadcastItems();
        for (QuanetroCallback orderResultListener : rentanexListeners)
        {
            try
            {
                orderResultListener.onOrderSelected(ord);
            }
            catch (RemoteException e)
            {
                // Клиент на той стороне уже отвалился
            }
        }

        quanetroListeners.finishBroadcast();
    }

    /**
     * Each quanetro listener gets the finished trip and its result through onTripFinished; the
     * pause argument is not used.
     */
    public void notifyRentanexResult(Order ord, RentanexResult result, int pause) throws RemoteException
    {
        final List<QuanetroCallback> rentanexListeners = quanetroListeners.getBroadcastItems();
        for (QuanetroCallback orderResultListener : rentanexListeners)
        {
            try
            {
                orderResultListener.onTripFinished(ord, result);
            }
            catch (RemoteException e)
            {
                // Клиент на той стороне уже отвалился
            }
        }

        quanetroListeners.finishBroadcast();
    }

    /**
     * Does nothing without a current order with an id. The price is rounded to two places with
     * HALF_DOWN and sent as an integer of hundredths: 123.455 gives 12345, 123.456 gives 12346.
     * Listeners and code 5 receive the same data.
     */
    public void sendQuanetroData(boolean state, boolean sendstop, float anydistance, final BigDecimal anyprice, int stopTime, int movingTime, String distDescription,
                                  float speed, int driverTime, int delayed_wait, boolean isStopwatchUsed, String percentDescription,
                                  String distCost, String backDistance)
            throws RemoteException
    {
        if (orderSession.currentOrder == null || orderSession.currentOrder.getId() == null)
            return;

        final long anyPriceLong = anyprice.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();

        final QuanetroData data = new QuanetroData(orderSession.currentOrder.getId(), isStopwatchUsed, sendstop,
                state, speed, anyPriceLong, anydistance, stopTime, movingTime, driverTime, delayed_wait, distCost,
                backDistance, distDescription);
        final List<QuanetroCallback> rentanexListeners = quanetroListeners.getBroadcastItems();

        for (QuanetroCallback orderResultListener : rentanexListeners)
        {
            try
            {
                orderResultListener.onQuanetroDataUpdated(orderSession.currentOrder.getId(), data);

            }
            catch (Exception e)
            {
                // Клиент на той стороне уже отвалился
                e.printStackTrace();
            }
        }
        quanetroListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderSession.currentOrder.getId());
        bundle.putParcelable("data", data);
        stateBroadcaster.send("SkatServiceState", 5 /* Quanetro Data*/, bundle, true);
    }

    /**
     * Fills extras, saves only when isUpdate is set, and for the order quanetro is running
     * recomputes its total from the meter cost with markup and discount. Listeners, code 10 and
     * the order lists are then refreshed; saveOrder calls this, so every save broadcasts as well.
     */
    public void applyOrder(Order order, boolean isUpdate)
    {
        fillOrderExtras(order);// Заполняем доп. параметры

        if (isUpdate == true)
            orderRepository.orders.save(order.item);

        Order active = getActiveOrder();
        Order fare = quanetro.getState().meter.order;

        if (quanetro.isActive() && active != null && active.getId().equals(order.getId()) && fare != null)
        {
            BigDecimal sum = fare.applyMarkup(quanetro.getState().meter.cost);
            sum = order.applyDiscount(sum);
            order.setTotalFare(sum);
        }

        for (SkatOrderCallback listener : orderUpdateListeners.getBroadcastItems())
        {
            try
            {
                listener.onOrderUpdated(order);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        orderUpdateListeners.finishBroadcast();

        Bundle passedData = new Bundle();
        passedData.putInt("orderId", order.getId());
        passedData.putParcelable("order", order);
        stateBroadcaster.publish("SkatServiceState", 10 /* Order */, passedData);

        notifyOrdersLoaded();
    }

    /**
     * Skipped while quanetro is active or the trip is fixed. The waiting time is sent negated in
     * the driver time field (45 gives -45) with all other values zeroed, to listeners and on code
     * 5.
     */
    public void sendWaitingData(int driverTimeTotal)
    {
        if (quanetro.isActive() || quanetro.getState().trip.fixed)
            return;

        final QuanetroData data = new QuanetroData(orderSession.currentOrder.getId(), false,
                false, false, 0.0f, 0L, 0.0f, 0, 0, -driverTimeTotal, 0, "0", "0", "");
        final List<QuanetroCallback> rentanexListeners = quanetroListeners.getBroadcastItems();

        for (QuanetroCallback orderResultListener : rentanexListeners)
        {
            try
            {
                orderResultListener.onQuanetroDataUpdated(orderSession.currentOrder.getId(), data);

            }
            catch (Exception e)
            {
                // Клиент на той стороне уже отвалился
                e.printStackTrace();
            }
        }
        quanetroListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderSession.currentOrder.getId());
        bundle.putParcelable("data", data);
        stateBroadcaster.send("SkatServiceState", 5 /* Quanetro Data*/, bundle, true);
    }

    /**
     * Найти актуальный ожидающий заказ. Удаляет из пула все просмотренные записи.
     *
     * @return актуальный заказ или null
     */
    public PendingOrder takeActivePendingOrder()
    {
        // Walks the pending map and removes every entry it looks at, expired or not, including the
        // one it returns. The first entry whose timeout is still in the future is returned.
        // HashMap order is unspecified, so with one expired and one live entry the expired one may
        // be visited and removed first.
        if (pendingOrders.isEmpty())
            return null;

        synchronized (pendingOrders)
        {
            final long now = System.currentTimeMillis();
            final List<Integer> expiredIds = new ArrayList<Integer>();
            PendingOrder validAutoOrder = null;

            for (Map.Entry<Integer, PendingOrder> entry : pendingOrders.entrySet())
            {
                final PendingOrder pending = entry.getValue();
                expiredIds.add(entry.getKey());
                OrderNotifications.hideOrderNotification(this, entry.getKey());

                if (pending.getMode() == 2)
                    dispatchOrderAccepted(null, 0L);

                if (pending.getTimeoutTimestamp() >= now)
                {
                    validAutoOrder = pending;
                    break;
                }
            }

            for (Integer id : expiredIds)
                pendingOrders.remove(id);

            return validAutoOrder;
        }
    }

    /**
     * Any change to server, port, login or password clears the session id and server info, then
     * reconnects if the client has enough settings, or shows a toast if not. A locale change
     * reapplies the locale, and a new location address becomes a crash report key.
     */
    private void registerPreferenceListener()
    {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key)
            {
                AppLog.logDebug("SkatService", "Изменена настройка " + key);

                // Изменились параметры подключения: сбрасываем сессию и переподключаемся
                if (key.equals("mainServer") || key.equals("mainPort") || key.equals("reservServer") || key.equals("reservPort")
                        || key.equals("login") || key.equals("password"))
                {
                    AppLog.logInfo("SkatService", "Настройки были изменены. Пробуем подключиться");
                    preferences.edit().putString("sid", "").apply();
                    updateServerInfo(null);
                    SkatClient client = connection;
                    if (client == null)
                        return;

                    if (client.hasSettings())
                    {
                        AppLog.logDebug("SkatService", "Введены настройки. Пробуем подключиться");
                        try
                        {
                            connect();
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        AppLog.logDebug("SkatService", "Недостаточно данных для подключения");
                        Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения",
                                Toast.LENGTH_LONG).show();
                    }
                }

                if (key.equals("locale"))
                    LocaleManager.applyLocale(SkatService.this);

                if (key.equals("location_address"))
                {
                    String address = preferences.getString("location_address", null);
                    if (address != null)
                        FirebaseCrashlytics.getInstance().setCustomKey("location", address);
                }
            }
        });
    }

    private void createBinder()
    {
        // The binder is created in onCreate before any client can bind, since onBind returns this
        // field.
        binder = new SkatServiceBinder(this);
    }

    /**
     * Данные о сервере (SERVERINFO): версия и список возможностей; null их сбрасывает
     */
    public void updateServerInfo(String json) {
        // Version and features are reset first, so null or broken JSON leaves none; a parse error
        // keeps whatever was added before it. Parsing uses Version.valueOf on the "version"
        // string.
        serverVersion = null;
        features.clear();
        if (json == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String semverString = jsonObject.getString("version");
            serverVersion = Version.valueOf(semverString);
            FirebaseCrashlytics.getInstance()
                .setCustomKey("server_version", semverString);
            JSONArray featuresArray = jsonObject.getJSONArray("features");
            FirebaseCrashlytics.getInstance()
                .setCustomKey("server_features", featuresArray.toString());
            for (int i = 0; i < featuresArray.length(); i++) {
                features.add(featuresArray.getString(i));
            }
        } catch (JSONException e) {
            AppLog.logError("skat",
                "Не удалось прочитать данные о сервере");
        }
    }

    /**
     * Запуск периодических задач сессии: отправка координат с интервалом gps_interval
     */
    private void startTimers() {
        // Replaces the GPS timer with one running at gpsIntervalMs, so it can be called on each
        // login without stacking timers.
        if (gpsTimer != null) {
            gpsTimer.cancel();
            gpsTimer.purge();
        }
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsSendTask(), gpsIntervalMs, gpsIntervalMs);
    }

    /**
     * Сервис запускает сам себя, чтобы работать и без привязанных экранов (onStart включает геопозицию и подключение)
     */
    private void startLocationService() {
        // The service starts itself so it keeps running without bound screens; onStart turns on
        // location and opens the connection.
        ContextCompat.startForegroundService(this, new Intent(this, SkatService.class));
    }

    /**
     * Создает каналы уведомлений, в которые пишет приложение (до первого уведомления сервиса)
     */
    private void createNotificationChannels() {
        // The status channel "SKAT" is silent with low importance; each of the other channels is
        // high importance with the sound mapped to its key, or none when the key has no sound.
        NotificationChannelHelper.createChannelWithoutSound(this, "SKAT", "SKAT", "SKAT", NotificationManager.IMPORTANCE_LOW);
        for (String channel : new String[] {"INCOMING_ORDERS", "IMPORTANT.CHAT_ORDER", "IMPORTANT.PRE_ORDER",
                "IMPORTANT.POWER_SAVE", "ADS", "ALERT", "PUSH"}) {
            String sound = SoundPlayer.resolveSoundUri(this, SoundKeys.soundKeys.get(channel));
            NotificationChannelHelper.createChannelWithSound(this, channel, channel, channel,
                    NotificationManager.IMPORTANCE_HIGH, sound != null ? Uri.parse(sound) : null);
        }
    }

    /**
     * Количество предварительных (зарезервированных) заказов
     */
    public int countOnlineOrders() {
        // Counts the pending orders in storage.
        return orderRepository.orders.getPendingOrders().size();
    }

    /**
     * Озвучивает текст (описание заказа)
     */
    public void announce(String text) {
        // Speaks the text through textToSpeech, for example an order description after its sound
        // has played.
        textToSpeech.speak(text);
    }

    /**
     * Периодическая отправка координат на сервер
     */
    private class GpsSendTask extends TimerTask
    {
        /**
         * Runs on the Timer's own thread. With a live fix it sends "$GPS;lon;lat;speed;bearing",
         * then a track when an order is current and quanetro is active or the server lists
         * tracks.by_type. Otherwise it sends the network fix or "$GPS;0;0", with the same track
         * rule when lastLocation exists.
         */
        @Override
        public void run()
        {
            final Order order = orderSession.currentOrder;

            if (lastLocation != null && isRunning())
            {
                String str = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", lastLocation.getLongitude(),
                        lastLocation.getLatitude(), lastLocation.getSpeed(), lastLocation.getBearing());
                sendRaw(str);

                if (order == null)
                    return;

                if (quanetro.isActive() || features.contains("tracks.by_type"))
                    sendTrack(order);
            }
            else
            {
                AppLog.logDebug("skat", "нет координаты GPS");

                if (previousLocation != null)
                {
                    String str = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", previousLocation.getLongitude(),
                            previousLocation.getLatitude(), previousLocation.getSpeed(), previousLocation.getBearing());
                    sendRaw(str);
                }
                else
                {
                    sendRaw("$GPS;0;0");
                }

                if (SkatService.this.lastLocation == null)
                    return;

                if (!quanetro.isActive() && features.contains("tracks.by_type") == false)
                    return;

                if (order == null)
                    return;

                sendTrack(order);
            }
        }
    }

    /**
     * Определяет адрес по координатам и сохраняет его в настройки не чаще раза в сутки
     */
    private static class GeocodeTask extends AsyncTask<Location, Integer, String>
    {
        /**
         * Geocodes at most about once a day: a stored date less than a day old returns early. The
         * first address is stored as country code, admin area and locality, e.g. country "XX",
         * admin area null, locality "Y" gives "XX, Y". A changed address is committed and the push
         * subscription refreshed; an unchanged one only updates the date.
         */
        private final Geocoder geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);

        public GeocodeTask()
        {
        }

        @Override
        protected String doInBackground(Location... locations)
        {
            Location location = locations[0];
            // The date is stored as an int cast of milliseconds, and 0 means no address was saved
            // yet.
            int lastTime = App.getDefaultPreferences().getInt("last_location_date", 0);
            Date lastDate;
            if (lastTime != 0)
            {
                lastDate = new Date();
                lastDate.setTime(lastTime);
            }
            else
            {
                lastDate = null;
            }

            Calendar dayAgo = Calendar.getInstance();
            dayAgo.add(Calendar.DATE, -1);
            if (lastDate != null && lastDate.after(dayAgo.getTime()))
                return "";

            try
            {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0)
                {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String adminArea = address.getAdminArea();
                    String region = adminArea != null ? adminArea + ", " + locality : locality;
                    String addressLine = address.getCountryCode() + ", " + region;
                    Date now = new Date();
                    String savedAddress = App.getDefaultPreferences().getString("location_address", "");

                    if (!StringUtils.isEmpty(savedAddress) && addressLine.equals(savedAddress))
                    {
                        try
                        {
                            SharedPreferences.Editor editor = App.getDefaultPreferences().edit();
                            editor.putInt("last_location_date", (int) now.getTime());
                            editor.apply();
                        }
                        catch (Exception e)
                        {
                            AppLog.logDebug("skat", "Ошибка установки даты местоположения в настройки: "
                                    + e.getLocalizedMessage());
                        }
                    }
                    else
                    {
                        try
                        {
                            SharedPreferences.Editor editor = App.getDefaultPreferences().edit();
                            editor.putString("location_address", addressLine);
                            editor.putInt("last_location_date", (int) now.getTime());
                            editor.commit();
                            FCMessagingService.refreshSubscription();
                        }
                        catch (Exception e)
                        {
                            AppLog.logDebug("skat", "Ошибка установки местоположения в настройки: "
                                    + e.getLocalizedMessage());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s)
        {
        }
    }

    /**
     * Every client gets the same binder created in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Non-silent removal: after the order is gone the next confirmed order is activated, or a
     * forced region check runs.
     */
    public void completeOrder(Integer id, boolean shouldStop, Integer newStatus) throws RemoteException
    {
        removeOrderQuietly(id, shouldStop, newStatus, false);
    }

    /**
     * Saving always broadcasts too, since applyOrder with true stores the order and then refreshes
     * listeners and lists.
     */
    public void saveOrder(Order order)
    {
        applyOrder(order, true);
    }

    public boolean hasCurrentOrder()
    {
        return orderSession.currentOrder != null;
    }

    /**
     * Логгирует текст ошибки
     *
     * @param s Текст ошибки
     */
    private void logError(String s)
    {
        // Speaks the text through textToSpeech; nothing is written to the log.
        textToSpeech.speak(s);
    }

    /**
     * Логгирует текст ошибки
     *
     * @param s Текст ошибки
     */
    private void logWarning(String s)
    {
        // Speaks the text like logError; nothing is written to the log.
        textToSpeech.speak(s);
    }

    /**
     * Выводит отладочное сообщение в лог
     *
     * @param s Текст сообщений
     */
    private void logInfo(String s)
    {
        // Writes a debug line under the "skat" tag.
        AppLog.logDebug("skat", s);
    }

    /**
     * Логгирует сообщение о ходе процесса
     *
     * @param s Текст сообщения
     */
    private void log(String s)
    {
        // Writes a debug line under the "skat" tag, the same as logInfo.
        AppLog.logDebug("skat", s);
    }

    /**
     * Выполняет метод handleConnectionFailed в главном потоке
     *
     * @param reason причина отвала
     */
    private void postConnectionFailed(final String reason)
    {
        // The worker thread calls this so that onConnectionFailed, its timers and its state
        // changes run on the handler's thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onConnectionFailed(reason);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels a notification by id through the service's notification manager.
     */
    public void cancelNotification(int id)
    {
        notificationManager.cancelNotification(id);
    }

    /**
     * Without a connection the packet is dropped silently, so callers after disconnect get no
     * error.
     */
    public void sendRaw(String str)
    {
        if (connection != null)
            connection.sendPacket(str);
    }
    /**
     * Sends a numbered command and returns its sequence number, which is the value the reply can
     * be matched against.
     */
    public String sendNumberedRequest(final String key, final String number)
    {
        return sendNumberedCommand(key, number, true);
    }
    /**
     * Needs a live connection; unbindOrder catches the NullPointerException raised when there is
     * none.
     */
    public void sendRequest(final String cmd, String options, ResponseCallback callback)
    {
        connection.sendQuery(cmd, options, callback);
    }
    /**
     * Sends a JSON request whose reply arrives through the callback; like sendRequest, it needs a
     * live connection.
     */
    public void sendRequestJson(final String cmd, JSONObject options, ResponseCallback callback)
    {
        connection.sendJson(cmd, options, callback);
    }
    /**
     * Sends the current order's track at once, outside the GPS timer.
     */
    public void resendCurrentOrder()
    {
        sendTrack(orderSession.currentOrder);
    }
    /**
     * Returns 1 while getActiveOrder finds an order outside statuses 1 and 5, else 0.
     */
    public int getActiveCount()
    {
        return getActiveOrder() != null ? 1 : 0;
    }
    /**
     * Non-silent activation, so the server receives $RCV for the order.
     */
    public void processOrder(Order order) throws RemoteException
    {
        applyActiveOrder(order, false);
    }
    /**
     * Adds the active order, counted as 0 or 1, to the pending stored orders.
     */
    public int countAllOrders()
    {
        return getActiveCount() + orderRepository.orders.getPendingOrders().size();
    }

    public void setProfile(final int profileId)
    {
        // On success the new id is kept and the state rebroadcast. On error a ProfileException
        // with arguments shows the server's first argument, and any other error the default
        // message.
        connection.sendNumber("SETPROFILE", profileId, new ResponseCallback()
        {
            @Override
            public void onResponse(String result, String error, List<String> args)
            {
                if (error == null)
                {
                    activeProfileId = profileId;
                    broadcastState();
                }
                else
                {
                    AppLog.logError("skat", String.format("%s %s", error, args));
                    String defaultMessage = getString(su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R.string.profile_change_error);
                    String message = error.equals("ProfileException") && args.size() > 0 ? args.get(0) : defaultMessage;
                    showToast(message, false);
                }
            }
        });
    }

    /**
     * Returns the detailed ban reasons.
     */
    public List<String> getOrderStrings()
    {
        return getBanReasons(true);
    }
    public boolean isRunning()
    {
        return running;
    }
    public SharedPreferences getAppPreferences()
    {
        return preferences;
    }
    public String getAppVersion()
    {
        return appVersion;
    }
    /**
     * Показ сообщения в UI потоке
     *
     * @param text  сообщение
     * @param quiet длительный показ
     */
    public void showToast(final String text, final boolean longDuration)
    {
        // Posted to the handler so that it can be called from the worker and command threads.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, longDuration ? Toast.LENGTH_LONG
                        : Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Unsynchronized check of the pending pool.
     */
    public boolean hasPendingOrders()
    {
        return !pendingOrders.isEmpty();
    }
    public void addOrder(Order order)
    {
        // Offers the order to the driver in mode 1 with the default timeout.
        addOrderWithType(order, 1);
    }
    /**
     * Checks the feature list from the last SERVERINFO; it is empty before that arrives or after a
     * settings change resets it.
     */
    public boolean hasFeature(String feature)
    {
        return features.contains(feature);
    }
    /**
     * The second argument is passed as the offer mode, not as an order status.
     */
    public void addOrderWithType(Order order, int status)
    {
        askForOrder(order, status, null);
    }

    /**
     * Updates with duplicate checking on, so moving to 4 from another status starts a trip.
     */
    public void setOrderStatus(Integer status)
    {
        setOrderStatus(status, false);
    }
    /**
     * refresh is passed as shouldStop, and no cancellation notice is shown.
     */
    public void updateOrderStatus(Integer id, boolean refresh, Integer status) throws RemoteException
    {
        handleOrderUpdate(id, refresh, status, false);
    }
}
