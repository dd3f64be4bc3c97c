package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import events.EventBus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import app.location.GpsStatusUtils;
import app.location.LocationClient;
import network.NetworkMonitor;
import notification.NotificationManager2;
import app.notify.SkatServiceNotifications;
import org.json.JSONException;
import org.json.JSONObject;
import storage.records.StoredRecord;
import storage.records.TripSummary;
import session.SessionStore;
import app.sound2.SoundPlayer;
import app.storage.StorageManager;
import app.support.AppLog;
import app.support.CrashReporter;
import app.support.LocaleManager;
import app.support.MessageDatabase;
import app.support.OrderCheckEvents;
import rentanex.Quanetro;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push.FCMessagingService;

/**
 * Фоновый сервис, осуществляющий взаимодействие с диспетчерским ПО
 */
public class SkatService extends Service implements LocationClient.LocationCallbacks, OrderCheckEvents.OrderCheckListener {
    public static String ratesVersion = null;

    public NotificationManager2 networkClient;
    public SharedPreferences preferences;
    public StorageManager orderRepository;
    public EventBus stateBroadcaster;

    private LocationClient locationClient;
    public NetworkMonitor gpsSource;
    private Geocoder geocoder;

    public Quanetro quanetro;
    public Location lastLocation;
    private Location previousLocation;
    public OrderStateController orderSession;
    public ChatCommandHandler chatHandler;

    public OrderOnTheRunManager broadcaster;
    public MessageDatabase billingService;
    public QuanetroNotStartedNotificator notStartedNotifier;
    public SoundPlayer soundPlayer;
    public RegionPolygonData debugLogger;
    public com.github.zafarkhaja.semver.c_2 semanticVersion;

    public String deviceId; //UUI, созданный для приложения

    public int state = 1;

    protected boolean active;
    protected boolean debugMode = false;
    protected boolean paused;

    private boolean running = false;
    public final LockedBroadcaster<StatusCallback> orderListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionsCallback> driverUpdates = new LockedBroadcaster<>();

    public final LockedBroadcaster<SkatOrdersCallback> chatListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<ArticlesCallback> connectionListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatFiscalCallback> errorListeners = new LockedBroadcaster<>();

    public Handler handler = new Handler();

    private Toast toast;
    public boolean online = false;

    public List<String> logEntries = new ArrayList<>();
    protected int errorCount = 0;

    private int retryLimit = 5;

    public String lastMessage = "";

    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    private SkatCommandData connectionLock = new SkatCommandData();
    protected Integer currentOrderStatus;
    private JSONObject banInfo;
    private LocationAddressTask locationTask;
    private String cachedAddress;
    private Double balanceValue;
    private String savedText;
    private SkatServiceInterface.Stub orderCallback;
    public FlagListener currentOrder = null;
    private BonusAccount bonusAccount = null;
    private String balanceText = "0";
    public List<String> features = new ArrayList<>();
    public boolean autoRefresh2 = true;
    public boolean preorderUpdated = false;
    public final Map<Integer, CompleteOrderStore> orderCache = new LinkedHashMap<>();
    public int maxAttempts = 10;
    public Integer confirmMinutes = 1;
    public boolean newResordFlag = false;
    private Date lastCheckTime = null;

    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;

    public List<Intent> pendingIntents = new ArrayList<>();

    boolean locationGranted = false;

    public void applyProfileToListeners()
    {
        if (cachedAddress == null)
        {
            return;
        }

        try
        {
            if (banInfo != null)
            {
                String type = banInfo.getString("type");
                switch (type)
                {
                    case "prepay":
                        int duration = banInfo.getInt("duration");
                        for (StatusCallback callback : orderListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onDistanceUpdated(cachedAddress, balanceValue, duration);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        orderListeners.finishBroadcast();
                        break;

                    case "postpay":
                        for (StatusCallback callback : orderListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onPaymentRecorded(cachedAddress, balanceValue, banInfo.getString("billing_time"));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        orderListeners.finishBroadcast();
                        break;

                    default:
                        for (StatusCallback callback : orderListeners.getBroadcastItems())
                        {
                            try
                            {
                                callback.onTariffUpdated(cachedAddress, balanceValue);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        orderListeners.finishBroadcast();
                        break;
                }
            }
            else
            {
                for (StatusCallback callback : orderListeners.getBroadcastItems())
                {
                    try
                    {
                        callback.onTariffUpdated(cachedAddress, balanceValue);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                orderListeners.finishBroadcast();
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
        List<TripSummary> orders = orderRepository.orders.getAllOrders();
        List<Order> orderList = new ArrayList<>();
        for (TripSummary o : orders)
        {
            orderList.add(new Order(o));
        }
        for (SkatOrdersCallback callback : chatListeners.getBroadcastItems())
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
        chatListeners.finishBroadcast();
        notifyOrderInfo();
    }

    /**
     * Устанавливаем статус исходящего заказа
     *
     * @param value
     */
    public void setOrderStatus(Integer value, boolean ignoreDuplicates)
    {
        boolean changed = !ignoreDuplicates && value == 4 && (currentOrderStatus == null || !currentOrderStatus.equals(value));
        currentOrderStatus = value;
        orderSession.updateOrderStatus(value);
        saveOrder(orderSession.currentOrder);
        if (changed)
        {
            try
            {
                orderCallback.setVolume(orderSession.currentOrder.getId());
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }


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

        for (ArticlesCallback callback : this.connectionListeners.getBroadcastItems())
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
        this.connectionListeners.finishBroadcast();
    }


    /**
     * Сообщаем всем, кого это интересует, что список заказов обновился
     *
     * @param orders заказы
     */
    public void notifyOrdersChanged(List<Order> orders)
    {
        for (SkatOrdersCallback callback : this.chatListeners.getBroadcastItems())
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
        this.chatListeners.finishBroadcast();
    }


    /**
     * Обновление списка услуг
     *
     * @param articles список услуг
     */
    public void updateArticles(List<Article> articles)
    {
        List<Article> changedArticles = new ArrayList<>();
        synchronized (StorageManager.class)
        {
            List<Integer> clientIds = new ArrayList<>();
            for (StoredRecord rcd : orderRepository.articles.getAll())
            {
                clientIds.add(rcd.getId());
            }
            for (Article article : articles)
            {
                clientIds.remove(article.getId());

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
            for (Integer clientId : clientIds)
            {
                orderRepository.articles.delete(clientId);
            }
        }
        Collections.sort(changedArticles, Article.COMPARATOR);

        for (ArticlesCallback callback : this.connectionListeners.getBroadcastItems())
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
        this.connectionListeners.finishBroadcast();
    }


    public void updateUserFromJson(JSONObject parsedInfo)
    {
        User temp = this.getUser();
        if (temp == null)
        {
            temp = new User();
        }
        if (parsedInfo != null)
        {
            try
            {
                if (parsedInfo.has(User.keyCityId)) //устанавливаем ему город
                {
                    int value = parsedInfo.getInt(User.keyCityId);
                    if (temp.getCityId() != null)
                    {
                        SessionStore.putValue("city", temp.getCityId().toString());
                    }
                    if (value > 0)
                    {
                        SessionStore.putNumber("city", Integer.toString(value));
                    }
                }
                if (parsedInfo.has(User.keyServiceId))
                {
                    int value = parsedInfo.getInt(User.keyServiceId);
                    if (temp.getServiceId() != null)
                    {
                        SessionStore.putValue("service", temp.getServiceId().toString());
                    }
                    if (value > 0)
                    {
                        SessionStore.putNumber("service", Integer.toString(value));
                    }
                }
                if (parsedInfo.has(User.keyQueueId))
                {
                    int value = parsedInfo.getInt(User.keyQueueId);
                    if (temp.getQueueId() != null)
                    {
                        SessionStore.putValue("queue", temp.getQueueId().toString());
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
                    if (!driverCode.equals(temp.getCode()))
                    {
                        temp = new User();
                    }
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            temp.populate(parsedInfo);
            currentUser = temp;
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
    public void handleOrderUpdate(Integer trip_id, boolean autoCancelled, Integer remainingRequests, boolean shouldTtx) throws RemoteException
    {


        PendingOrder pendingOrder = takePendingOrder(trip_id);
        if (shouldTtx && pendingOrder == null)
        {
            final String MESSAGE = getString(R.string.order_cancelled);
            Order order = orderRepository.orders.getOrder(trip_id);
            sendNotification(102, (order == null) ? MESSAGE : MESSAGE + "\n" + order.toString());
            soundPlayer.playSoundMode("sound:order:canceled", true);
        }
        removeOrderQuietly(trip_id, autoCancelled, remainingRequests);
    }


    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate()
    {
        preferences = App.getAppPreferences(this);
        LocaleManager.setLocale(this, preferences.getString("locale", LocaleManager.getDefaultLanguage(this)));
        super.onCreate();

        CrashReporter.setupCrashKeys(this);
        AppLog.logDebug("SkatService", "SkatService onCreate");
        SkatServiceNotifications.updateForegroundNotification(this);
        registerPrefsListener();

        locationClient = GpsStatusUtils.createClient(this, this);

        soundPlayer = new SoundPlayer(this);
        stateBroadcaster = new EventBus();
        networkClient = new NotificationManager2(this, stateBroadcaster, soundPlayer);
        notifyPreOrdersCount(0);
        notStartedNotifier = new QuanetroNotStartedNotificator(this, stateBroadcaster, soundPlayer);
        try
        {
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
        locationTask = new LocationAddressTask();
        chatHandler = new ChatCommandHandler(this, orderRepository);
        initBinder();
        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            balanceText = info.versionName;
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


        maxAttempts = Integer.valueOf(preferences.getString("free_timeout", "10"));
        newResordFlag = preferences.getString("new_resord_protocol", "0").equals("1");


        AppLog.logDebug("skat", "Идентификатор устройства UUID " + deviceId);

//инициализация таксометра
        AppLog.logDebug("skat", "Инициализируем таксометр");
        quanetro = new Quanetro(this);

        orderSession = new OrderStateController(this, orderRepository);
        //проверяем активный заказ
        synchronized (orderSession)
        {
            if (hasCurrentOrder())
            {
                AppLog.logDebug("skat", String.format("Был сохранен заказ %s. Статус %d", orderSession.currentOrder.getId(), orderSession.currentOrder.getStatus()));

                errorCount = orderSession.currentPage;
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

        if (quanetro.region.load())
        {
            AppLog.logInfo("skat", "районы тарифов загружены успешно");
        }

        else
        {
            AppLog.logInfo("skat", "Загрузить районы тарифов не удалось");
            paused = true;
        }


        AppLog.logDebug("skat", "Инициализируем службы заказа");
        debugLogger = new RegionPolygonData(this);
        broadcaster = new OrderOnTheRunManager(this, orderRepository);
        billingService = new MessageDatabase(this, soundPlayer);

        initConnectionClient();
        gpsIntervalMs = Integer.parseInt(preferences.getString("gps_interval", "30")) * 1000;

        gpsTimer = new Timer();

        gpsTimer.schedule(new GpsSendTask(), gpsIntervalMs, gpsIntervalMs);

        SkatServiceNotifications.updateForegroundNotification(this);

        this.gpsSource = new NetworkMonitor(this);

        OrderCheckEvents.register(this, this);

        startLocationService();

        stateBroadcaster.subscribe("SkatServiceState", 3, new ResultReceiver(new Handler(this.getMainLooper()))
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                for (RegionsCallback callback : driverUpdates.getBroadcastItems())
                {
                    try
                    {
                        callback.onRegionsLoaded(getBinder(SkatService.this).getRegions());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                driverUpdates.finishBroadcast();


            }
        });


    }

    private PowerManager.WakeLock wakeLock;
    private Timer gpsTimer;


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

        billingService.release();
    }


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
        quanetro.setFixStand(isRunning());
        if (quanetro.isActive())
        {
            quanetro.onLocation(location);
        }
    }


    @Override
    public void onStart(Intent intent, int startId)
    {
        if (locationGranted)
        {
            return;
        }
        locationGranted = true;
        super.onStart(intent, startId);

        setState(1);
        registerCommandListener();
        registerConnectionListener();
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

}
