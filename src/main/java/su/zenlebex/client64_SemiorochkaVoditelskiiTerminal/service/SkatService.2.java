package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support.AppLog;
import util.DeviceInfo;
import util.FiscalHelper;
import app.support.PasswordCipher;
import app.support.StringUtils;
import app.support.TimeUtils;

import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.rentanex.Rentanex;
import app.skat.connection.SkatClient;
import app.storage.StorageManager;
import app.sound2.SoundPlayer;
import notification.NotificationHelper;
import app.notify.ChatNotifications;
import app.location.LocationClient;
import storage.records.KeyedEvent;
import storage.records.TripSummary;
import state.StateBroadcaster;
import app.status.StatusCodes;
import ui.AppVisibility;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMember;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Client;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriorityLevel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.RegionPolygon;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection.SkatException;

/**
 * Сервис основной
 */
public class SkatService extends Service implements LocationClient.LocationCallbacks, FiscalHelper.FiscalCallbacks {

    public static String activeRatesVersion;
    public boolean autoStartAllowed;
    public StorageManager orderRepository;
    private Geocoder geocoder;
    public SharedPreferences preferences;
    public OrderStateController orderSession;
    protected boolean active;
    private Toast toast;
    public OrderOnTheRunManager orderOnRunManager;
    protected boolean rateRegionsEnabled;
    protected Integer currentOrderStatus;
    private String sessionInitText;
    private Double sessionInitValue;
    private JSONObject sessionInitData;
    private LocationAddressTask locationTask;
    public ChatCommandHandler chatHandler;
    private Thread workerThread;
    public SkatClient connection;
    private LocationClient locationClient;
    public Location lastLocation;
    private Location previousLocation;
    public Version serverVersion;
    private PowerManager.WakeLock wakeLock;
    private int reconnectAttempts;
    private Timer gpsTimer;
    private int accuracy;
    public AppVisibility appVisibility;
    public NotificationHelper notificationHelper;
    public Rentanex quanetro;
    public StateBroadcaster stateBroadcaster;
    public QuanetroNotStartedNotificator notStartedNotifier;
    public SoundPlayer soundPlayer;
    public DeviceInfo deviceInfo;
    public OrderDetailsFilter detailsFilter;
    public int state = 1;
    private boolean running = false;
    public final LockedBroadcaster<StatusCallback> orderListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionsCallback> driverUpdates = new LockedBroadcaster<>();
    public final LockedBroadcaster<RegionCarsCallback> carsListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrdersCallback> freeOrderListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatOrderCallback> orderUpdateListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<QuanetroCallback> orderResultListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<ArticlesCallback> articleListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<PromisedPaymentsCallback> promisedPaymentListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<ChatCallback> chatListeners = new LockedBroadcaster<>();
    public final LockedBroadcaster<SkatFiscalCallback> checkListeners = new LockedBroadcaster<>();
    public Handler handler = new Handler();
    public boolean online = false;
    protected boolean autoStart = true;
    protected boolean debugMode = false;
    public List<String> smsTemplates = new ArrayList<>();
    public boolean sessionReady = false;
    private AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean connectRequested = new AtomicBoolean(false);
    public int counter = 0;
    public String lastMessage = "";
    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();
    private SequenceCounter connectionLock = new SequenceCounter();
    public boolean orderPending = false;
    public int adsCount = 0;
    public boolean balanceReceived = false;
    public int prepaidTime = 0;
    public FlagListener checkResultListener = null;
    private BonusAccount bonusAccount = null;
    private String balanceText = "0";
    public List<String> features = new ArrayList<>();
    public boolean autoRefresh = true;
    public boolean preorderUpdated = false;
    public Integer reservedOrderId = null;
    public final Map<Integer, RegionInfo> regions = new LinkedHashMap<>();
    public Integer queueRegionId = null;
    public Integer queuePosition = null;
    public int waitMinutes = 10;
    public Integer confirmMinutes = 1;
    private String[] booleanSettings = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend",
        "order_sendregtime"};
    public boolean newResordProtocol = false;
    private Date lastCheckTime = null;
    private int pingSeconds = 60;
    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;
    private Map<String, String> banReasons = new HashMap<>();
    public boolean banned = false;
    public List<Intent> pendingIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean foregroundStarted = false;
    boolean locationGranted = false;

    private void registerCommandListener() {
        final SkatCommandReceiver commandReceiver = new SkatCommandReceiver() {
            @SuppressLint({"StringFormatInvalid", "ApplySharedPref"}) @Override
            public void receive(SkatCommand command) throws RemoteException {
                try {
                    if (command.matchesName("SERVERINFO")) {
                        serverVersion = null;
                        features.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(command.getParams().get(0));
                            String semverString = jsonObject.getString("version");
                            serverVersion = Version.h(semverString);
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

                            profiles = freshProfiles;

                            Profile currentProfile = profilesById.get(activeProfileId);
                            String name = null;
                            if (activeProfileId != -1 && currentProfile != null) {
                                name = currentProfile.getName();
                            }
                            boolean enablePicker = profiles.size() > 1;
                            Bundle out = new Bundle();
                            out.putString("profile",
                                currentProfile != null ? currentProfile.toJson().toString() : null);
                            out.putString("profileName", name);
                            out.putBoolean("profileChangeEnabled", enablePicker);
                            stateBroadcaster.broadcast("SkatServiceState", 3, out,
                                true);

                            sendRaw("$RGNS");
                        } catch (JSONException e) {
                            AppLog.logError("skat",
                                "Unable to retrieve profile data");
                        }
                    }

                    if (command.matchesName("SID")) {
                        connection.confirmSession();
                        setState(connection.isRegistered() ? 3 : 2);
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sid", command.getParams().get(0));
                        editor.apply();

                        synchronized (orderSession) {
                            if (hasCurrentOrder()) {
                                Order order = orderSession.order;
                                if (order.isDriverOrder() && !order.isRegistered()) {
                                    String param = String.format(
                                        "{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        quanetro.getRateId());
                                    sendRaw("$DORD;" + param);
                                }
                            }
                        }

                        sessionReady = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("sessionId",
                            command.getParams().get(0));
                        stateBroadcaster.broadcast("SkatServiceState", 8, bundle,
                            true);

                        SkatService.getSessionTracker(SkatService.this).onSessionStarted();

                        AppLog.logDebug("skat",
                            "Отсылаем запрос на список шаблонов сообщений");
                        sendRaw("$GETSMSTMPLTS");
                        String profileStatus = "GETPROFILESTATUS";
                        sendPacket(profileStatus, "");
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

                        if (rateRegionsEnabled) {
                            sendRaw("$GETRATEREGIONS");
                        }

                        final String ping_timeout = preferences.getString("ping_timeout", "");
                        if (ping_timeout.equals("")) {
                            sendRaw("$GETSETTINGS");
                        }

                        sendRaw("$RGNS");
                        sendRaw("$BLNC");

                        sendRaw("$GETADS");
                        sendRaw("$BONUSACCOUNT");
                        sendRaw("$GETBUSYSTATE");
                        sendRaw("$GETPREPAIDDATE");
                        sendRaw("$GETEXTRAS");
                        connection.send("$GETPOLYGONS");
                        detailsFilter.reload();

                        final Integer currentId = orderSession.getOrderId();
                        if (currentId != null) {
                            sendRaw("$GETORDSTATUS;" + currentId);
                            if (quanetro.isActive() && quanetro.getRate() != null
                                && !quanetro.getRate().isFixed() && quanetro.getRate().isMetered()) {
                                sendRaw(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
                                    currentId, quanetro.getRateId()));
                            }
                        }

                        for (final TripSummary order : orderRepository.orders.getAttached()) {
                            String sendParam = String.format("$CHATHISTORY;%s;%s",
                                order.id, "order");
                            sendRaw(sendParam);
                        }

                        List<TripSummary> unregOrders =
                            orderRepository.orders.getUnregistered();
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
                                        part.put("fare", order.priceDetails.fare);
                                        part.put("distance", order.routeId);
                                        if (order.priceDetails.tariffId != null) {
                                            JSONObject tariff = new JSONObject();
                                            tariff.put("id", order.priceDetails.tariffId);
                                            part.put("tariff", tariff);
                                        }
                                        JSONObject timeInfo = new JSONObject();
                                        timeInfo.put("standing", order.statusCode);
                                        timeInfo.put("registered",
                                            StringUtils.formatDateTime(order.startedAt));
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
                                    dordsList.add(String.format("%s|%.2f|%d|%d",
                                        order.startedAt.getTime() / 1000L,
                                        order.priceDetails.fare, order.routeId, order.statusCode));
                                }
                                sendRaw("$DORDS;" + Joiner.on(';').join(dordsList));
                            }
                        }

                        startTimers();

                        if (pendingIntents != null && pendingIntents.size() > 0) {
                            for (final Intent intent : pendingIntents) {
                                handleIntent(intent);
                            }
                            pendingIntents.clear();
                        }
                    }

                    if (command.matchesName("KICK")) {
                        AppLog.logDebug("skat", "Сервер просит переподключиться");
                        connection.disconnect();
                        if (connectRequested.get()) {
                            try {
                                connection.connect();
                            } catch (SkatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppLog.logDebug("skat", "Connection is not required");
                        }
                    }

                    if (command.matchesName("PREPAIDTIME")) {
                        prepaidTime = Integer.parseInt(command.getParams().get(0));
                        for (final StatusCallback callbacks : orderListeners.begin()) {
                            try {
                                callbacks.onPrepaidTime(prepaidTime);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        orderListeners.finish();
                    }

                    if (command.matchesName("REQUEST_SESSION_INIT")) {
                        sessionInitText = "";
                        sessionInitValue = 0.0d;

                        if (command.getParams().size() > 0) {
                            sessionInitText = command.getParams().get(0);
                            sessionInitValue = Double.valueOf(command.getParams().get(1));
                        }

                        if (command.getParams().size() > 2) {
                            final String json = command.getParams().get(2);
                            try {
                                sessionInitData = new JSONObject(json);
                            } catch (JSONException e) {
                                AppLog.logError("skat",
                                    "Unable to retrieve profile data");
                            }
                        }

                        onSessionInitRequested();
                    }

                    if (command.matchesName("EXTRAS")) {
                        AppLog.logDebug("skat", "Получены доп.услуги");
                        SkatService.setExtrasJson(SkatService.this, command.getParams().get(0));
                        loadGlobalExtras(SkatService.getExtrasJson(SkatService.this));
                    }

                    if (command.matchesName("POLYGONS")) {
                        AppLog.logDebug("skat", "Получены полигоны районов");
                        String json = command.getParams().get(0);
                        synchronized (SkatService.getRegionPolygons(SkatService.this)) {
                            if (json == null) {
                                return;
                            }
                            try {
                                JSONArray jsonArray = new JSONArray(json);
                                SkatService.getRegionPolygons(SkatService.this).clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    SkatService.getRegionPolygons(SkatService.this)
                                        .add(new RegionPolygon(jsonArray.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        checkRegionEntry(false);
                    }

                    if (command.matchesName("BINDOK")) {
                        AppLog.logDebug("skat",
                            "Привязка заказа подтверждена сервером");
                        final int id = Integer.parseInt(command.getParams().get(0));

                        Order order = orderRepository.orders.findOrder(id);
                        if (order != null) {
                            order.setSynchronized(Boolean.TRUE);
                            order.setAssigned(true);
                            order.setStatus(2);
                            order = orderRepository.orders.save(order);
                            applyOrder(order, false);
                        }
                    }

                    if (command.matchesName("BUSYSTATE")) {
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

                        SkatService.reloadRegions(SkatService.this);
                        quanetro.region.reload();
                    }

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

                            orderRepository.orders.deleteLocal(order.localId);
                            orderOnRunManager.offerOrderOnRun(order, isRate);
                        } catch (Exception e) {
                            AppLog.logError("skat",
                                "Не Удалось прочитать данные о заказе вдогонку");
                        }
                    }

                    if (command.matchesName("ORDJSON")) {
                        AppLog.logDebug("skat",
                            "Поступил заказ с сервера в JSON");
                        orderPending = false;
                        synchronized (orderSession) {
                            final Order order = new Order(command.getParams().get(0));
                            order.setSynchronized(Boolean.TRUE);

                            if (hasCurrentOrder() &&
                                (!orderSession.order.hasId()
                                    || !order.getId().equals(orderSession.order.getId()))) {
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
                                if (orderSession.order.hasId()) {
                                    sendNotification(102,
                                        String.format(
                                            getString(R.string.already_on_order),
                                            order.getId(),
                                            orderSession.order.getId()));
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(new Exception(String.format(
                                            Locale.ENGLISH,
                                            "Bookings. Reject %d. Already on %d",
                                            order.getId(), orderSession.order.getId())));
                                }
                            } else {
                                orderSession.reset();
                                orderRepository.orders.deleteLocal(order.localId);
                                processOrder(order);
                            }
                        }
                    }

                    if (command.matchesName("ORDCH")) {
                        // Обновляем заказ на телефоне по запросу сервера
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        AppLog.logDebug("SkatService", String.format(Locale.US, "Заказ %d изменен на " +
                            "сервере", id));

                        Order order = orderRepository.orders.findOrder(id);
                        if (order != null) {
                            // Создаём новый заказ на основе присланных параметров
                            Order newOrder = new Order(command.getParams().get(1));

                            boolean needsNotification = newOrder.needsNotification();
                            newOrder.setSynchronized(Boolean.TRUE);

                            newOrder.setAssigned(order.isAssigned());
                            if (newOrder.getStatus() == null) {
                                newOrder.setStatus(order.getStatus());
                            } else {
                                if (order.getStatus() != null &&
                                    (order.getStatus() == 4
                                        || StatusCodes.isLockedStatus(order.getStatus()))) {
                                    newOrder.setStatus(order.getStatus());
                                }
                            }

                            if (newOrder.getBindMinutes() == null) {
                                newOrder.setBindMinutes(order.getBindMinutes());
                            }
                            if (newOrder.getDeliveryReportedDate() == null) {
                                newOrder.setDeliveryReportedDate(order.getDeliveryReportedDate());
                            }
                            if (newOrder.getDeliveredDate() == null) {
                                newOrder.setDeliveredDate(order.getDeliveredDate());
                            }

                            if (newOrder.hasRate() && newOrder.getRate().isMetered()
                                && newOrder.getRate().isFixed()) {
                                newOrder.getRate().setWaitingRate(
                                    quanetro.findRate(newOrder.getRate().getId()));
                            }

                            synchronized (orderSession) {
                                if (orderSession.order != null &&
                                    newOrder.getId().equals(orderSession.order.getId())) {
                                    // Это текущий заказ, обновляем таксометр и тариф
                                    quanetro.setOrder(newOrder);
                                    orderSession.replaceOrder(newOrder);

                                    if (newOrder.hasRate()) {
                                        quanetro.applyRate(newOrder.getRate());
                                    }

                                    if (newOrder.hasStand()) {
                                        quanetro.setStand(newOrder.getStand());
                                    }

                                    if (needsNotification) {
                                        soundPlayer.play("sound:order:changed");
                                    }
                                }
                            }

                            // Сохраняем данные в БД
                            saveOrder(newOrder);
                        }
                    }

                    if (command.matchesName("EXCHANGEORDERDETAILS")) {
                        AppLog.logDebug("skat",
                            "Поступили детали заказа с биржи");
                        final boolean filtered =
                            detailsFilter.isFiltered(command.getParams().get(0));
                        if (!filtered) {
                            synchronized (orderSession) {
                                try {
                                    // Парсим JSON с деталями заказа
                                    JSONObject jsonOrder =
                                        new JSONObject(command.getParams().get(0));

                                    Order order = null;
                                    if (hasCurrentOrder() &&
                                        orderSession.order.getId().equals(jsonOrder.getInt("orderId"))) {
                                        order = orderSession.order;
                                    }

                                    if (order == null) {
                                        order = orderRepository.orders.findOrder(jsonOrder.getInt("orderId"));
                                    }

                                    if (order != null) {
                                        order.fromJson(jsonOrder);
                                        order.setSynchronized(Boolean.TRUE);
                                        if (hasCurrentOrder()) {
                                            if (!orderSession.order.getId().equals(order.getId())) {
                                                orderRepository.orders.deleteLocal(order.localId);
                                                return;
                                            }
                                            if (order.getStatus() == 10) {
                                                orderSession.startWaiting();
                                            }

                                            if (order.getStatus() == 3
                                                || order.getStatus() == 11) {
                                                orderSession.restartCountdown(
                                                    order.getRate().getFreeWaitMinutes() * 60, true);
                                                if (order.getStatus() == 11) {
                                                    orderSession.startWaiting();
                                                }
                                            }
                                        } else {
                                            applyActiveOrder(order, true);
                                        }
                                        orderSession.notifyChanged();

                                        waitMinutes = quanetro.getWaitMinutes();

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
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        final boolean filtered =
                            detailsFilter.isFiltered(command.getParams().get(0));
                        if (!filtered) {
                            synchronized (orderSession) {
                                Order order = null;
                                if (hasCurrentOrder() &&
                                    orderSession.order.getId().equals(id)) {
                                    order = orderSession.order;
                                }
                                if (order == null) {
                                    order = orderRepository.orders.findOrder(id);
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
                                        order.setWaypointsFromJson(
                                            command.getParams().get(13));
                                    }

                                    if (command.getParams().size() > 15) {
                                        fromPlace.setName(command.getParams().get(15));
                                    }
                                    if (command.getParams().size() > 16) {
                                        toPlace.setName(command.getParams().get(16));
                                    }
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
                                                    if (extra.getGlobalExtraId() > 0) {
                                                        extra.setGlobalExtra(
                                                            getGlobalExtra(extra.getGlobalExtraId()));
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
                                        rate = quanetro.findRateById(rateId);
                                    }
                                    if (rate == null) {
                                        rate = new Rate();
                                    }
                                    order.setRate(rate);
                                    order.setRateId(rateId);

                                    AppLog.logDebug("skat",
                                        "Отправляем детали в активити");

                                    if (order.getStatus() == null && command.getParams().size() > 21
                                        && !StringUtils.isBlank(command.getParams().get(21))) {
                                        int status = Integer.parseInt(command.getParams().get(21));
                                        order.setStatus(status);
                                        if (status != 1 && status != 5) {
                                            order.setAssigned(true);
                                        }
                                    }

                                    if (hasCurrentOrder()) {
                                        if (!orderSession.order.getId().equals(id)) {
                                            orderRepository.orders.deleteLocal(order.localId);
                                            return;
                                        }
                                    } else {
                                        if ((order.getStatus() == 2
                                            || order.getStatus() == 10) &&
                                            command.getParams().size() > 22 &&
                                            !StringUtils.isBlank(command.getParams().get(22))) {
                                            orderSession.startCountdown(
                                                Integer.parseInt(command.getParams().get(22))
                                                    * 60);
                                            if (order.getStatus() == 10) {
                                                orderSession.startWaiting();
                                            }
                                        }

                                        if (order.getStatus() == 3
                                            || order.getStatus() == 11) {
                                            orderSession.startCountdown(
                                                order.getRate().getFreeWaitMinutes() * 60);
                                            if (order.getStatus() == 11) {
                                                orderSession.startWaiting();
                                            }
                                        }

                                        applyActiveOrder(order, true);
                                    }
                                    AppLog.logDebug("skat",
                                        "Детали отправлены, анализируем тариф");

                                    if (rate.isFixed()) {
                                        try {
                                            if (command.getParams().size() > 14) {
                                                int fixedRateValue =
                                                    Integer.parseInt(command.getParams().get(14));
                                                AppLog.logDebug("skat",
                                                    "Получен тариф для стояночного счетчика. " +
                                                        "Загружаем в таксометр");
                                                if (!quanetro.isActive()) {
                                                    rate.setWaitingRate(
                                                        quanetro.findRate(fixedRateValue));
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLog.logError("skat",
                                                "Ошибка загрузки тарифа для стоянки");
                                            e.printStackTrace();
                                        }
                                        AppLog.logDebug("skat",
                                            "Получена фиксированная стоимость поездки " + rate.getFixedPrice());
                                        quanetro.applyRate(rate);
                                    } else {
                                        if (!quanetro.isActive()) {
                                            quanetro.loadRate(rate.getId(), true);
                                        } else {
                                            AppLog.logDebug("skat",
                                                "Таксометр уже запущен, тариф не меняем");
                                        }
                                    }

                                    orderSession.notifyChanged();

                                    waitMinutes = quanetro.getWaitMinutes();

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
                        final Integer orderId =
                            Integer.valueOf(command.getParams().get(0));
                        boolean isCurrentOrder =
                            orderSession.order != null
                                && orderId.equals(orderSession.order.getId());
                        Order order = isCurrentOrder ?
                            orderSession.order : orderRepository.orders.findOrder(orderId);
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
                        final Integer id = Integer.valueOf(command.getParams().get(0));
                        if (command.getParams().size() > 1) {
                            confirmMinutes = Integer.valueOf(command.getParams().get(1));
                        }

                        // Если это текущий заказ, ставим ему статус 2
                        if (hasCurrentOrder() && id.equals(orderSession.order.getId())) {
                            if (orderSession.order.getStatus() != 10) {
                                orderSession.setStatus(2);
                            }
                            orderSession.order.setSynchronized(Boolean.TRUE);
                            orderSession.setConfirmed(true);
                            orderSession.startCountdown(confirmMinutes * 60);

                            orderSession.confirmPending = false;

                            if (orderSession.order.getStatus() == 10) {
                                orderSession.startWaiting();
                            }
                            orderSession.notifyChanged();

                            // Записываем значение в БД
                            saveOrder(orderSession.order);
                        }
                    }

                    if (command.matchesName("ORDST")) {
                        Integer id = Integer.valueOf(command.getParams().get(0));
                        Integer status = Integer.parseInt(command.getParams().get(1));
                        boolean isCurrentOrder =
                            orderSession.order != null && id.equals(orderSession.order.getId());
                        Order order = orderRepository.orders.findOrder(id);
                        if (order == null) {
                            if (isCurrentOrder) {
                                order = orderSession.order;
                            }
                        }
                        if (order != null && !order.isClosed()) {
                            boolean old_book_is_reserved = order.needsNotification();
                            currentOrderStatus = order.getStatus();
                            order.setSynchronized(Boolean.TRUE);

                            synchronized (orderSession) {
                                if (hasCurrentOrder() && id.equals(orderSession.order.getId())) {
                                    if (currentOrderStatus != null &&
                                        currentOrderStatus.equals(status)) {
                                        AppLog.logDebug("skat",
                                            "Статус уже установлен. Игнорируем");
                                        return;
                                    }

                                    AppLog.logDebug("skat", "Updating order status");

                                    if (status == 10 || status == 11) {
                                        if (currentOrderStatus == 4) {
                                            return;
                                        }
                                        if (status == 11) {
                                            orderSession.order.setDeliveredDate(new Date());
                                            orderSession.restartCountdown(waitMinutes * 60, true);
                                        }

                                        if (status == 10) {
                                            orderSession.order.setDeliveryReportedDate(new Date());
                                        }

                                        orderSession.startWaiting();
                                        soundPlayer.play("sound:order:confirmed");
                                    }

                                    setCurrentOrderStatus(status);

                                    if (StatusCodes.isFinalStatus(status)) {
                                        removeOrderQuietly(order.getId(), order.isReserved(), status,
                                            old_book_is_reserved);
                                        return;
                                    }

                                    orderSession.notifyChanged();
                                    if (status == 100) {
                                        if (orderSession.order.isNoncashPayment()) {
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
                                        orderRepository.orders.save(orderSession.order);
                                    }
                                    order = orderSession.order;
                                } else {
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

                                    orderRepository.orders.save(order);

                                    if (StatusCodes.isFinalStatus(status)) {
                                        removeOrderQuietly(order.getId(), order.isReserved(), status,
                                            old_book_is_reserved);
                                    }
                                }
                            }
                            if (!StatusCodes.isClosedStatus(status)) {
                                saveOrder(order);
                            }
                        } else {
                            AppLog.logDebug("skat",
                                String.format("Order with id = %s not found", id));
                        }
                    }

                    if (command.matchesName("ORDSTATUS")) {
                        final Integer id = Integer.parseInt(command.getParams().get(0));
                        final Integer status = Integer.parseInt(command.getParams().get(1));
                        boolean isCurrentOrder =
                            orderSession.order != null && id.equals(orderSession.order.getId());
                        Order order = orderRepository.orders.findOrder(id);
                        if (order == null) {
                            if (isCurrentOrder) {
                                order = orderSession.order;
                            }
                        }

                        final boolean old_book_is_reserved = order != null && order.needsNotification();

                        if (order != null) {
                            // Заказ найден
                            order.setSynchronized(Boolean.TRUE);
                        }

                        synchronized (orderSession) {
                            if (hasCurrentOrder() && orderSession.order.getId().equals(id) &&
                                order != null) {
                                // Это текущий выполняемый заказ
                                currentOrderStatus = orderSession.order.getStatus();

                                AppLog.logDebug("skat",
                                    "Получен статус заказа " + status + " текущий статус " +
                                        currentOrderStatus);
                                if (StatusCodes.isFinalStatus(status)) {
                                    removeOrderQuietly(order.getId(), order.isReserved(), status,
                                        old_book_is_reserved);
                                    return;
                                }

                                if (status == 100) {
                                    completeOrder(order.getId(), order.isReserved(), status);
                                    return;
                                }

                                if (currentOrderStatus == 7 && status == 11) {
                                    AppLog.logDebug("skat",
                                        "send 7 status to server");

                                    sendRaw("$ORDST;" + orderSession.order.getId() + ";7");
                                    return;
                                }

                                if (currentOrderStatus == 2 &&
                                    (status == 1 || status == 5)) {
                                    AppLog.logDebug("skat",
                                        "Дублируем сообщение подтверждения");
                                    if (lastLocation != null) {
                                        sendRaw("$CFRM;" + orderSession.order.getId() + ";" +
                                            confirmMinutes + ";" +
                                            lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$CFRM;" + orderSession.order.getId() + ";" +
                                            confirmMinutes);
                                    }
                                    return;
                                }

                                if (currentOrderStatus == 3 && status == 10) {
                                    AppLog.logDebug("skat",
                                        "Дублируем сообщение подъезда на заказ");
                                    if (lastLocation != null) {
                                        sendRaw("$ONPLACE;" + orderSession.order.getId() +
                                            ";" + lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$ONPLACE;" + orderSession.order.getId());
                                    }
                                    return;
                                }

                                if (currentOrderStatus == 4 && status != 4) {
                                    AppLog.logDebug("skat",
                                        "send 4 status to server");
                                    if (lastLocation != null) {
                                        sendRaw("$ORDST;" + orderSession.order.getId() +
                                            ";4;" +
                                            lastLocation.getLongitude() + ";" +
                                            lastLocation.getLatitude());
                                    } else {
                                        sendRaw("$ORDST;" + orderSession.order.getId() +
                                            ";4");
                                    }
                                    return;
                                }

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
                                        setCurrentOrderStatus(status);
                                    }
                                    saveOrder(order);
                                }
                            } else {
                                AppLog.logDebug("skat",
                                    "Пришли данные не о текущем заказе");
                                AppLog.logDebug("skat",
                                    "Попробуем найти и обновить если есь привязанные заказы");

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

                                orderRepository.orders.deleteLocal(order.localId);

                                if (StatusCodes.isFinalStatus(status)) {
                                    removeOrderQuietly(order.getId(), order.isReserved(), status,
                                        old_book_is_reserved);
                                }

                                if ((100 == status) &&
                                    orderRepository.orders.findRecord(order.getId()) != null) {
                                    final String text = String.format("%s: %s",
                                        order.getFromPlace().getTitle(SkatService.this),
                                        getString(R.string.order_completed_by_operator)
                                    );
                                    sendNotification(102, text);
                                    completeOrder(order.getId(), order.isReserved(), status);
                                }
                            }
                        }
                    }

                    if (command.matchesName("CMPLTOK")) {
                        final Integer orderId =
                            Integer.valueOf(command.getParams().get(0));
                        Order order = orderRepository.orders.findOrder(orderId);
                        if (order == null) {
                            order = new Order();
                            order.setId(orderId);
                            order.setReserved(orderId.equals(reservedOrderId));
                            order.setStatus(100);
                        }

                        order.setSynchronized(Boolean.TRUE);

                        finishOrder(order.getId(), orderId.equals(reservedOrderId),
                            100, true);
                    }

                    if (command.matchesName("RGN")) {
                        try {
                            int rgn = Integer.parseInt(command.getParams().get(0));
                            RegionInfo holder = null;
                            synchronized (regions) {
                                holder = regions.get(rgn);
                            }
                            if (holder == null) {
                                AppLog.logDebug("skat",
                                    "Такого района нет в списке");
                                return;
                            }

                            holder.setDriverCount(Integer.parseInt(command.getParams().get(1)));
                            holder.setFreeOrders(Integer.parseInt(command.getParams().get(2)));

                            for (final RegionsCallback callback : driverUpdates.begin()) {
                                try {
                                    callback.onRegionInfo(rgn, holder.getDriverCount(),
                                        holder.getFreeOrders());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            driverUpdates.finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("POS")) {
                        queueRegionId = Integer.parseInt(command.getParams().get(0));
                        queuePosition = Integer.parseInt(command.getParams().get(1));
                        SkatService.onQueuePositionChanged(SkatService.this);

                        for (final RegionsCallback callback : driverUpdates.begin()) {
                            try {
                                callback.onQueuePosition(queueRegionId, queuePosition);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        driverUpdates.finish();
                    }

                    if (command.matchesName("UNREG")) {
                        AppLog.logDebug("skat",
                            "Снятие с регистрации");
                        queueRegionId = null;
                        queuePosition = null;

                        for (final RegionsCallback callback : driverUpdates.begin()) {
                            try {
                                callback.onUnregistered();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        driverUpdates.finish();
                    }

                    if (command.matchesName("SMS")) {
                        sendRaw("$SMSOK");
                        final ChatChannel channel = ChatChannel.operator();

                        String operId = command.getParams().get(0);
                        String text = command.getParams().get(1);

                        String role = StringUtils.isBlank(operId) ||
                            operId.equals("0") ? "operator" : "driver";
                        String senderName = StringUtils.isBlank(operId) ||
                            operId.equals("0") ? null : operId;
                        // Сообщение оператора приходит в виде "(имя) текст"
                        if (senderName == null && text.startsWith("(")) {
                            final String[] operatorMessage = text.split("\\) ");
                            senderName = operatorMessage[0].substring(1);
                            try {
                                text = operatorMessage[1];
                            } catch (ArrayIndexOutOfBoundsException e) {
                                text = "";
                            }
                        }

                        final long smsDbTime = TimeUtils.toServerTime(new Date().getTime());
                        final ChatMember sender = new ChatMember();
                        sender.setName(senderName);
                        sender.setGroup(role);
                        sender.setId(sender.getRoleName());

                        final ChatMessage message = new ChatMessage();
                        message.setTimestamp(smsDbTime);
                        message.setId(String.valueOf(message.getTimestampOrNow()));
                        message.setChannelId(channel.getId());
                        message.setSender(sender);
                        message.setText(text);
                        message.setDeliveryStatus(1);
                        chatHandler.putMessage(message.getId(), message);
                        for (final KeyedEvent order : orderRepository.chats.getOrderChats()) {
                            chatHandler.notifyChannel(channel.getId(), order.getId());
                        }

                        if (appVisibility.isVisible()) {
                            String notificationText = text;
                            if (!StringUtils.isBlank(sender.getRoleName())) {
                                notificationText = sender.getRoleName() + ": " + text;
                            }
                            sendNotification(100, notificationText);
                        } else {
                            ChatNotifications.show(SkatService.this, channel,
                                orderRepository.chats.getUnread(channel));
                        }
                    }

                    if (command.matchesName("SMSOK")) {
                        final ChatMessage message =
                            orderRepository.chats.findLastOutgoing(ChatChannel.operatorId());
                        if (message != null) {
                            message.setDeliveryStatus(2);
                            chatHandler.putMessage(message.getId(), message);
                            for (final KeyedEvent order : orderRepository.chats.getOrderChats()) {
                                chatHandler.notifyChannel(ChatChannel.operatorId(),
                                    order.getId());
                            }
                        }
                    }

                    if (command.matchesName("ERR")) {
                        stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
                        if (command.getParams().get(0).equals("badcommand")) {
                            return;
                        } else if (command.getParams().get(0).equals("needssl")) {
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
                            List<FreeOrder> list = new ArrayList<>();
                            for (final SkatOrdersCallback callback : freeOrderListeners.begin()) {
                                try {
                                    callback.onFreeOrdersList(list);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            freeOrderListeners.finish();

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

                        for (final SkatOrdersCallback callback : freeOrderListeners.begin()) {
                            try {
                                callback.onFreeOrdersList(list);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        freeOrderListeners.finish();
                    }

                    if (command.matchesName("GETATTACHED")) {
                        AppLog.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());
                        final List<TripSummary> sqlOrders = orderRepository.orders.getAttached();
                        List<Order> serverOrderList = new ArrayList<>();
                        if (command.getParams().size() > 0) {
                            for (String rawJson : command.getParams()) {
                                if (rawJson != null && (!rawJson.equals(""))) {
                                    try {
                                        JSONArray items = new JSONArray(rawJson);
                                        for (int i = 0; i < items.length(); i++) {
                                            Order order = new Order(items.getJSONObject(i).toString());
                                            order.setSynchronized(Boolean.TRUE);

                                            if (StatusCodes.isAssignedStatus(order.getStatus())) {
                                                order.setAssigned(true);
                                            }

                                            // Если это текущий заказ при работающем таксометре
                                            if (quanetro.isActive()) {
                                                final Order current =
                                                    orderSession.order;
                                                if (current != null &&
                                                    current.getId().equals(order.getId())) {
                                                    order.setActive(Boolean.TRUE);
                                                }
                                            }

                                            fillOrderExtras(order);

                                            order = orderRepository.orders.save(order);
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
                            if (!sqlOrder.paid && !serverOrderList.contains(new Order(sqlOrder))) {
                                orderRepository.orders.delete(sqlOrder.id);
                                updateOrderStatus(sqlOrder.id, sqlOrder.cancelled, 95);
                            }
                        }
                        loadOrders();
                    }

                    try {
                        if (command.matchesName("NO")) {
                            final int regionId = Integer.parseInt(command.getParams().get(0));

                            for (final RegionsCallback callback : driverUpdates.begin()) {
                                try {
                                    callback.onNewOrder(regionId);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            driverUpdates.finish();
                        }
                    } catch (NumberFormatException e) {
                        AppLog.logThrowable("SkatService", e);
                    }

                    if (command.matchesName("CARS")) {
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
                                callback.onCars(regionId, cars);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        carsListeners.finish();
                    }

                    if (command.matchesName("BLNC")) {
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
                        smsTemplates.clear();
                        smsTemplates.addAll(command.getParams());
                    }

                    if (command.matchesName("ORDERTIMES")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("orderTimeChoose", command.getParams().get(0));
                        editor.commit();
                    }

                    if (command.matchesName("Q")) {
                        int regionId = Integer.parseInt(command.getParams().get(0));
                        int driverCount = Integer.parseInt(command.getParams().get(1));

                        try {
                            RegionInfo holder = null;
                            synchronized (regions) {
                                holder = regions.get(regionId);
                            }
                            AppLog.logDebug("skat", "Driver count change: " + driverCount + " rgn: " +
                                holder.getDriverCount() + " isRentanexActive: " + quanetro.isActive());
                            holder.setDriverCount(driverCount);
                            for (final RegionsCallback callback : driverUpdates.begin()) {
                                try {
                                    callback.onDriverCount(regionId, driverCount);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            driverUpdates.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("F")) {
                        int region = Integer.parseInt(command.getParams().get(0));
                        int freeOrders = Integer.parseInt(command.getParams().get(1));

                        try {
                            RegionInfo holder = null;
                            synchronized (regions) {
                                holder = regions.get(region);
                            }
                            if (holder == null) {
                                return;
                            }

                            AppLog.logDebug("skat", "Free order change: " + freeOrders + " rgn: " +
                                holder.getFreeOrders() + " isRentanexActive: " + quanetro.isActive());
                            if (freeOrders > holder.getFreeOrders() && !hasCurrentOrder()) {
                                soundPlayer.play("foSound");
                            }
                            holder.setFreeOrders(freeOrders);
                            for (final RegionsCallback callback : driverUpdates.begin()) {
                                try {
                                    callback.onFreeOrders(region, freeOrders);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            driverUpdates.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("RESORDS")) {
                        int newCount = Integer.parseInt(command.getParams().get(0));
                        SkatService.setReservedOrdersCount(SkatService.this, newCount);
                    }

                    if (command.matchesName("ADS")) {
                        adsCount = Integer.parseInt(command.getParams().get(0));
                        AppLog.logDebug("SkatService", "service new ads count " + adsCount);

                        Bundle bundle = new Bundle();
                        bundle.putInt("adsCount", adsCount);
                        stateBroadcaster.broadcast("SkatServiceState", 2, bundle,
                            true);
                    }

                    if (command.matchesName("BONUSACCOUNT")) {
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

                        if (!hasCurrentOrder()) {
                            return;
                        }

                        AppLog.logDebug("skat",
                            "получено обновление предварительного заказа " +
                                command.getParams().get(0));
                        preorderUpdated = true;
                        Order order;
                        synchronized (orderSession) {
                            order = orderSession.order;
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
                                order.setWaypointsFromJson(command.getParams().get(11));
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
                        int orderId = Integer.parseInt(command.getParams().get(0));
                        AppLog.logDebug("skat",
                            "получен запрос на подтверждение предварительного заказа " + orderId);
                        Order order = orderRepository.orders.findOrder(orderId);
                        order.setSynchronized(Boolean.TRUE);

                        soundPlayer.play("sound:preorder:confirm");
                        order.setStatus(52);

                        orderRepository.orders.save(order);
                        saveOrder(order);
                        openOrderScreen(order, 4);

                    }

                    if (command.matchesName("RO")) {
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
                        order.setRateId(rateId);
                        Client client = new Client();
                        client.setName(name);
                        order.setClient(client);
                        order.setTime(tm);

                        saveOrder(order);
                        refreshReservedOrders();
                    }

                    if (command.matchesName("RESORD")) {
                        String idS = command.getParams() == null ? null : command.getParams().get(0);
                        if (StringUtils.isBlank(idS) || "null".equals(idS)) {
                            return;
                        }
                        Integer orderId = Integer.valueOf(idS);

                        Order prevOrder = new Order(orderRepository.orders.findRecord(orderId));
                        if (!prevOrder.isClosed())
                            prevOrder.isAssigned();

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
                        Rate rate = quanetro.findRateById(rateId);
                        newOrder.setRate(rate == null ? new Rate() : rate);
                        newOrder.setRateId(rateId);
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
                            newOrder.setWaypointsFromJson(command.getParams().get(11));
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

                        newOrder.setTime(tm);

                        AppLog.logDebug("skat",
                            "получен предварительный заказ " + orderId);

                        soundPlayer.play("newRoSound");
                        fillOrderExtras(newOrder);
                        saveOrder(newOrder);
                        loadOrders();
                    }

                    if (command.matchesName("RTS")) {
                        BufferedOutputStream outputStream = null;
                        try {
                            try {
                                activeRatesVersion = command.getParams().get(0);
                            } catch (Exception e) {
                                // ignored
                            }
                            PasswordCipher.init();
                            outputStream = new BufferedOutputStream(
                                new CipherOutputStream(
                                    openFileOutput("rates", Context.MODE_PRIVATE),
                                    PasswordCipher.getCipher()));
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
                        quanetro.reloadRates();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SkatService.onRatesLoaded(SkatService.this);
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
                        applyBans(null, null);
                        banned = false;
                        sendNotification(101,
                            getString(R.string.unblocked_success));
                    }

                    if (command.matchesName("SETTINGS")) {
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

                        int gpsMs = Integer.parseInt(
                            preferences.getString("gps_interval", "30")) * 1000;

                        gpsTimer = new Timer();
                        gpsTimer.schedule(
                            new GpsSendTask(), gpsMs, gpsMs);
                        quanetro.applySettings();

                        for (final StatusCallback callback : orderListeners.begin()) {
                            try {
                                callback.onSettingsUpdated();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        orderListeners.finish();
                    }

                    if (command.matchesName("DORD")) {
                        queuePosition = null;
                        queueRegionId = null;
                        synchronized (orderSession) {
                            if (hasCurrentOrder()) {
                                Integer previousId = orderSession.order.getId();

                                int id = Integer.parseInt(command.getParams().get(0));

                                Order order = orderRepository.orders.findOrder(previousId);
                                order.setId(id);
                                order.setSynchronized(Boolean.TRUE);
                                orderSession.setOrderId(id);
                                orderSession.setRegistered(true);
                                orderSession.notifyChanged();
                                orderRepository.orders.save(order);

                                for (SkatOrderCallback callback : orderUpdateListeners.begin()) {
                                    try {
                                        callback.onOrderIdChanged(previousId, id);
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

                        orderRepository.orders.markRegistered();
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
                        final int orderId = Integer.parseInt(command.getParams().get(0));
                        String command1 = command.getParams().get(1);

                        for (final SkatFiscalCallback callback : checkListeners.begin()) {
                            try {
                                if (command1.equals("OK")) {
                                    String fiscalId = command.getParams().get(2);
                                    String checkNumber = command.getParams().size() > 3 ?
                                        command.getParams().get(3) : null;
                                    if (StringUtils.isBlank(checkNumber)) {
                                        checkNumber = quanetro.getCheckNumber(true);
                                    }
                                    callback.onCheckRegistered(orderId, fiscalId, checkNumber);
                                    if (checkResultListener != null) {
                                        checkResultListener.onCheckResult(true);
                                    }
                                } else {
                                    callback.onCheckFailed(orderId, command.getParams().get(2),
                                        quanetro.getCheckNumber(true));
                                    Toast.makeText(getBaseContext(),
                                        getString(R.string.check_register_fail),
                                        Toast.LENGTH_LONG).show();
                                    if (checkResultListener != null) {
                                        checkResultListener.onCheckResult(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        checkListeners.finish();
                    }

                    if (command.matchesName("ADSLIST")) {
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
                        String json = StringUtils.join(command.getParams(), ";");
                        try {
                            JSONObject object = new JSONObject(json);
                            Integer id = object.getInt("id");
                            String createDate = object.isNull("create_date") ? "0" : object.getString("create_date") + "000";
                            int priority = object.isNull("priority") ? 0 : object.getInt("priority");
                            Article article = new Article(id, object.getString("title"), createDate, priority);
                            article.setContent(object.getString("content"));
                            updateArticle(article);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (command.matchesName("PROMISEDPAYMENT")) {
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
                                    callback.onPaymentSuccess();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            promisedPaymentListeners.finish();
                        }
                    }

                    if (command.matchesName("PROMISEDPAYMENTALLOWED")) {
                        boolean isOk = "OK".equals(command.getParams().get(0));
                        if (!isOk) {
                            final String errorMessage = command.getParams().get(1);
                            for (final PromisedPaymentsCallback callback : promisedPaymentListeners.begin()) {
                                try {
                                    callback.onPaymentNotAllowed(errorMessage);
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
                                    callback.onPaymentAllowed(accountBalance, paymentAmount,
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
                            SkatService.log(SkatService.this, "mCommandCallbacks RemoteException: " +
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
        connection.setSettings(commandReceiver);
    }
}
