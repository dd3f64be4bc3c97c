package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import events.EventBus;
import app.location.GpsStatusUtils;
import app.location.LocationClient;
import network.NetworkMonitor;
import app.notify.OrderNotifications;
import app.notify.PowerSaveNotifications;
import app.notify.SkatServiceNotifications;
import app.skat.connection.SkatClient;
import app.sound2.SoundPlayer;
import app.status.StatusCodes;
import app.storage.StorageManager;
import app.support.AppLog;
import app.support.MessageDatabase;
import app.support.OrderCheckEvents;
import app.support.StringUtils;
import rentanex.Quanetro;
import notification.NotificationManager2;
import storage.records.RateFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

public class SkatService extends Service implements LocationClient.LocationCallbacks,
        OrderCheckEvents.OrderCheckListener {

    public Quanetro quanetro;
    public EventBus stateBroadcaster;
    public ChatCommandHandler chatHandler;

    private SkatService2.Stub orderCallback;
    public SharedPreferences preferences;
    public QuanetroNotStartedNotificator notStartedNotifier;
    public StorageManager orderRepository;
    private LocationClient locationClient;
    private LocationAddressTask locationTask;
    public NetworkMonitor gpsSource;
    public SoundPlayer soundPlayer;
    public MessageDatabase billingService;
    public SkatClient connection;
    public Location lastLocation;
    private Location previousLocation;

    protected Integer currentOrderStatus;
    public int state = 1;
    private boolean running = false;
    private Double balanceValue;
    private JSONObject banInfo;

    public final LockedBroadcaster<StatusCallback> orderListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionsCallback> driverUpdates = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrdersCallback> chatListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrderCallback> orderUpdateListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatFiscalCallback> errorListeners = new LockedBroadcaster<>();
    public List<String> logEntries = new ArrayList<>();
    /**
     * менеджер уведомлений
     */
    public NotificationManager2 networkClient;
    /**
     * поток подключения к серверу
     */
    private Thread workerThread;
    protected boolean active;
    protected boolean paused;
    private Toast toast;
    /**
     * order session controller
     */
    public OrderStateController orderSession;

    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
    public boolean pendingRefresh = false;
    public AtomicBoolean connectRequested = new AtomicBoolean(false);

    private int retryLimit = 5;
    public int counter = 0;

    public String lastMessage = "";
    /**
     * список подключенных клиентов
     */
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    private SequenceCounter connectionLock = new SequenceCounter();


    public boolean locationReady = false;
    public boolean balanceReceived = false;


    private BonusAccount bonusAccount = null;

    public Integer activeOrderId = null;
    public final Map<Integer, ValueHolder> orderCache = new LinkedHashMap<>();
    public Integer currentRegionId = null;
    public Integer lastOrderId = null;
    public int maxAttempts = 10; // ограничение времени ожидания клиента в минутах

    public boolean autoStartAllowed;
    private String[] booleanSettings = {"cfrmStartStop", "cfrmTime", "cfrmOnplace",
            "reserv_dontsend", "order_sendregtime"};
    private Date lastCheckTime = null;
    private Integer gpsIntervalMs = 30000; // 30 seconds
    public User currentUser = null;
    private Map<String, String> banReasons = new HashMap<>();
    public boolean autoRefresh = false;
    public int activeProfileIndex = 0;
    public List<Profile> profiles = new ArrayList<>(); // кеш списка компаний
    public SparseArray<Profile> profilesById = new SparseArray<>();

    private boolean foregroundStarted = false;
    boolean locationGranted = false;

    private int accuracy;
    private int reconnectAttempts;

    public com.github.zafarkhaja.semver.c_2 serverVersion;

    public void sendChangeRate(Integer rateId) {
        synchronized (orderSession) {
            if (!hasCurrentOrder()) {
                return;
            }
            orderSession.setOrderPage(rateId);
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
    public String sendEncrypted(String command, String params, boolean withSequenceNumb) {
        if (connection == null)
            return null;
        String number = "";
        if (withSequenceNumb) {
            number = connectionLock.nextSequence(command);
        }
        List<String> subparams = new ArrayList<>();
        subparams.add(number);
        subparams.add(command);
        subparams.add(params);
        connection.sendCommand("", subparams.toArray(new String[0]));

        return number;
    }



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
                        callPostToServer(SkatService.this,"Inconsistency in Skatable.doConnect()");
                    }
                } catch (SkatException e) {
                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null)
                        message += "\n" + e.getCause().getLocalizedMessage();
                    callPostToServer(SkatService.this,message);
                    logInfoFor(SkatService.this,"SkatException in doConnect():");
                    e.printStackTrace();
                } catch (Exception e) {
                    logInfoFor(SkatService.this, String.format("SkatException in doConnect(): %s", e.getLocalizedMessage()));
                    callPostToServer(SkatService.this, e.getLocalizedMessage());
                } finally {
                    setWorkerThread(SkatService.this, null);
                }

            }
        };
        workerThread.start();

        this.setState(1);
    }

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
        boolean flag = profiles.size() > 1;
        Profile profile = null;
        String profile_name = null;
        if (activeProfileIndex > 0) {
            profile = profilesById.get(activeProfileIndex, null);
            if (profile != null) {
                profile_name = profile.getName();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("profile", profile != null ? profile.getId().toString() : null);
        bundle.putString("profileName" , profile_name);
        bundle.putBoolean("profileChangeEnabled" , flag);

        stateBroadcaster.post("SkatServiceState", 3,  bundle, true);
        proposeNextProfile();
    }

    public Order getActiveOrder() {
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
        if (order == null) return;
        // send $TRACK message to server
        sendRaw(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s",
                order.getId(),
                lastLocation.getLongitude(), lastLocation.getLatitude(),
                quanetro.getElapsedTime(),
                lastLocation.getSpeed(),
                lastLocation.getBearing(),
                quanetro.getDistance(), quanetro.getIdleTime(), quanetro.getSum(), quanetro.getMode(),
                quanetro.getStage())
        );
    }


    public void applyActiveOrder(Order order, boolean silent) {
        AppLog.logDebug("skat", "Установка активного заказа");
        if (order == null) {
            orderSession.clearOrder();
            return;
        }
        int timeout = Integer.parseInt(preferences.getString("timeselect_timeout", "15"));
        if (!order.isConfirmed()) {
            order.setStatus(5);
            saveOrder(order);
        }

        Integer orderId = order.getId();
        Integer orderStatus = order.getStatus();
        Rate rate = order.getRate();
        locationReady = false; // при получении заказа также сбрасываем

        if (quanetro.isStarted()) {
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
        lastOrderId = null;
        currentRegionId = null;

        synchronized (orderSession) {
            orderSession.discardOrder();
            orderSession.setCurrentOrder(order);
            if (order.isConfirmed()) {
                AppLog.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");
                if (orderSession.currentOrder.getStatus() == null ||
                        orderSession.currentOrder.getStatus() == 5 ||
                        orderSession.currentOrder.getStatus() == 1) {
                    updateOrderId(2);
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

            if (false == StatusCodes.isNotOneOrFive(orderStatus)) {
                // добавляем заказ в список
                addOrder(order);
                String orderNotif = order.describe(this);
                billingService.addMessage(orderNotif);
                soundPlayer.playSoundThen("orderSound", () -> logError(orderNotif));
            }

            orderStatus = orderSession.currentOrder.getStatus();
            if (orderStatus == null) return;

            if (orderStatus == 10 || orderStatus == 11) {
                DateTime now = DateTime.now();
                if (orderStatus == 11) {
                    int secs = Seconds.secondsBetween(new DateTime(orderSession.currentOrder.getDelivered()), now).getSeconds();
                    orderSession.startTimer(maxAttempts * 60 - secs);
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
        if (rate == null) {
            AppLog.logError("skat", "Тариф отсутствует");
            return;
        }
        quanetro.reset();
        quanetro.applyRate(rate);
        // изменить время свободного ожидания в связи с тарифом

        maxAttempts = quanetro.getFreeTimeout();
    }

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


    public User getUser() {
        if (currentUser == null) {
            String user_info = preferences.getString("user", null);
            if (!StringUtils.isEmpty(user_info))
                this.currentUser = new User(user_info);
        }

        return this.currentUser;
    }

    public void setState(int newState) {
        state = newState;

        SkatServiceNotifications.updateForegroundNotification(this);

        for (StatusCallback cb : orderListeners.getBroadcastItems()) {
            try {
                cb.onStateChanged(newState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
    }

    public synchronized GlobalExtra getGlobalExtra(int extra_id) {
        RateFilter extra = orderRepository.extras.findById(extra_id);
        return extra != null ? new GlobalExtra(extra) : null;
    }

    public synchronized void loadGlobalExtras(String content) {
        orderRepository.extras.clear();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(i));
                if (extra.getRateId() != null)
                    extra.setRate(quanetro.findRate(extra.getRateId()));
                this.orderRepository.extras.insert(extra.record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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

    public void setLocationEnabled(boolean on) {
        running = on;
        notifyPositionChanged();
    }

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

    @Override
    public void onPowerSaveChanged() {
        boolean saving = OrderCheckEvents.isPowerSaving(this);
        if (saving) {
            PowerSaveNotifications.showPowerSaveNotification(this);
        } else {
            PowerSaveNotifications.hidePowerSaveNotification(this);
        }
    }


    @Override
    public void onFixChanged(int reconnections, int accuracy) {
        this.accuracy = accuracy;
        this.reconnectAttempts = reconnections;
        notifyPositionChanged();
    }

    public void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if (action.equals("chat.reply")) {
            chatHandler.handleReply(intent);
        }
        if (action.equals("notify.hide")) {
            int id = intent.getIntExtra("notify.id", -1);
            networkClient.cancelNotification(id);
        }
        if (action.equals("order.dismiss")) {
            int orderId = intent.getIntExtra("order.order_id", -1);
             OrderNotifications.hideOrderNotification(this, orderId);
             takePendingOrder(orderId);
            try {
                orderCallback.setCarClass(orderId);
            } catch (RemoteException e) {
            }
        }
    }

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
            if (mode != 2 && NetworkMonitor.shouldBringToFront(this)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            }
        }
    }

    public void shutdown() {
        sendRaw("$EXIT");
        networkClient.setEnabled(false);
        gpsSource.setUpdatesEnabled(false);
        gpsSource.setForegroundEnabled(false);
        notStartedNotifier.unregisterReceivers();
        PowerSaveNotifications.hidePowerSaveNotification(this);
    }
}
