package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import bus.EventBus;
import app.skat.connection.ConnectionEventListener;
import app.skat.connection.SkatClient;
import app.skat.connection.SkatClientImpl;
import app.location.LocationClient;
import messaging.NotificationSender;
import notifications.NotificationFactory;
import app.notify.OrderNotifications;
import notifications.StatusNotification;
import app.sound2.SoundPlayer;
import app.storage.StorageManager;
import support.Announcer;
import app.support.AppLog;
import app.support.OrderCheckEvents;
import app.support.ResponseCallback;
import quanetro.Quanetro;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.RegionPolygon;

public class SkatService
        extends Service
        implements
        LocationClient.LocationCallbacks,
        OrderCheckEvents.OrderCheckListener
{
    public static String serverCode;

    public boolean autoStartAllowed;

    public StorageManager orderRepository;

    private Geocoder geocoder;

    public SharedPreferences preferences;

    public OrderStateController orderSession;

    public String deviceId;

    private Toast toast;

    protected Integer currentOrderStatus;

    private String cachedAddress;
    private Double balanceValue;
    private JSONObject banInfo;

    private LocationAddressTask locationTask;

    public SkatClient connection;

    public Location currentLocation;

    private ISkatService.Stub binder;

    private Location previousLocation;

    private int stateSubCode;

    private int stateCode;

    public NotificationSender notificationSender;

    public Quanetro quanetro;

    public EventBus eventBus;

    public QuanetroNotStartedNotificator quanetroNotStartedNotificator;

    public SoundPlayer soundPlayer;

    public Announcer announcer;

    public int mode = 1;

    private boolean initialized = false;

    public final LockedBroadcaster<StatusCallback> orderListeners = new LockedBroadcaster<>();

    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<>();

    public final LockedBroadcaster<SkatOrdersCallback> chatListeners = new LockedBroadcaster<>();

    public final LockedBroadcaster<QuanetroCallback> orderResultListeners = new LockedBroadcaster<>();

    public final LockedBroadcaster<PromisedPaymentsCallback> profileListeners = new LockedBroadcaster<>();

    public final LockedBroadcaster<ChatCallback> alertUpdates = new LockedBroadcaster<>();

    public final LockedBroadcaster<SkatFiscalCallback> errorListeners = new LockedBroadcaster<>();

    public Handler handler = new Handler();

    public boolean online = false;

    protected boolean autoStart = true;

    protected boolean debugMode = false;

    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();

    public boolean paused = false;

    protected int errorCount = 0;

    private AtomicBoolean connected = new AtomicBoolean(false);

    public AtomicBoolean reconnectRequired = new AtomicBoolean(false);

    /**
     * Задержка перед переподключением, в секундах
     */
    private int reconnectDelay = 5;

    public int preOrdersCount = 0;

    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();

    public boolean disconnectReported = false;

    public int attemptCount = 0;

    public StateObserver stateObserver = null;

    public Integer lastOrderId = null;

    public final Map<Integer, Region> regions = new LinkedHashMap<>();

    public Integer currentRegionId = null;

    public Integer regionQueuePosition = null;

    public Integer displayMode = 1;

    private String[] confirmationKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};

    private final List<RegionPolygon> regionPolygons = new ArrayList<>();

    private Date lastAutoregCheck = null;

    /**
     * Минимальный интервал между проверками автрегистрации, в секундах
     */
    private int autoregCheckInterval = 60;

    private Integer gpsIntervalMs = 30 * 1000;

    public List<Intent> pendingIntents = new ArrayList<>();

    public int currentProfileId = 0;

    public List<Profile> profiles = new ArrayList<>();

    private boolean profileProposed = false;

    private void initConnectionListener() {
        ConnectionEventListener listener = new ConnectionEventListener() {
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
                        SkatService service = SkatService.this;
                        service.regionQueuePosition = null;
                        service.currentRegionId = null;
                        service.soundPlayer.play("disconnectSound");
                        SkatService.this.setConnectionState(0);
                        SkatService service1 = SkatService.this;
                        if (!service1.disconnectReported) {
                            service1.disconnectReported = true;
                            service1.eventBus.send("SkatServiceState", 12, null, true);
                        }
                        AppLog.logDebug("skat",
                                "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f \u0447\u0435\u0440\u0435\u0437 "
                                + SkatService.getReconnectDelay(SkatService.this) + " \u0441\u0435\u043a");
                        SkatService.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SkatService.this.connect();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, SkatService.getReconnectDelay(SkatService.this) * 1000);
                    }
                });
            }

            @Override
            public void onDisconnected() {
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SkatService service = SkatService.this;
                        service.regionQueuePosition = null;
                        service.currentRegionId = null;
                        service.soundPlayer.play("disconnectSound");
                        SkatService.this.setConnectionState(0);
                    }
                });
                if (!SkatService.this.reconnectRequired.get()) {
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
                }, SkatService.getReconnectDelay(SkatService.this) * 1000);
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

    private void checkAutoregButtonMode() {
        boolean buttonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = preferences.getBoolean("autoreg_activated", false);
        if (buttonMode && activated) {
            AppLog.logDebug("skat", "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    private void onConnectionFailed(String reason) throws RemoteException {
        log("connectionFailed: " + reason);
        connected.set(false);
        setConnectionState(1);
        if (reconnectRequired.get()) {
            StatusNotification.refresh(this);
            if (reconnectRequired.get()) {
                log("connectionFailed(): registering reconnect in " + reconnectDelay + "s");
            } else {
                log("connectionFailed(): reconnection is not needed");
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!SkatService.this.reconnectRequired.get()) {
                        return;
                    }
                    if (SkatService.getConnectedFlag(SkatService.this).get()) {
                        SkatService.writeLog(SkatService.this, "Reconnect attempt aborted: we are connected again!");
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
            StatusNotification.cancel(this);
        }
    }

    private void createConnection() {
        try {
            connection = new SkatClientImpl(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setPreOrdersCount(int count) {
        if (count > preOrdersCount) {
            soundPlayer.play("roSound");
        }
        preOrdersCount = count;
        for (StatusCallback l : orderListeners.beginBroadcast()) {
            try {
                l.onPreOrdersCountChanged(preOrdersCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", preOrdersCount);
        eventBus.send("SkatServiceState", 6, bundle, true);
    }

    private boolean dispatchOrder(Order order, int mode, long requestTime) {
        boolean delivered = false;
        for (StatusCallback l : orderListeners.beginBroadcast()) {
            try {
                l.onOrderQuery(order, mode, requestTime);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        return delivered;
    }

    private boolean dispatchOrderAccepted(Order order, long requestTime) {
        boolean delivered = false;
        for (StatusCallback l : orderListeners.beginBroadcast()) {
            try {
                l.onOrderAccepted(order, requestTime);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        if (order != null && delivered) {
            String text = order.getAnnouncement(this);
            announcer.enqueue(text);
            SkatService service = this;
            soundPlayer.playThen("sound:order:next", () -> service.announce(text));
        }
        return delivered;
    }

    /**
     * Загрузка районов из файла "regions" (строки вида "id,данные")
     */
    private boolean loadRegions() {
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
                    regions.put(Integer.parseInt(parts[0]), new Region(parts[1]));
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
        if (null == toast) {
            toast = Toast.makeText(
                    getBaseContext(),
                    R.string.data_synced,
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void notifyStateChanged() {
        for (StatusCallback l : orderListeners.beginBroadcast()) {
            try {
                l.onStateChanged(isConnected(), stateCode, stateSubCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
        for (SkatLocationCallback l : locationListeners.beginBroadcast()) {
            try {
                l.onStateChanged(isConnected(), stateCode, stateSubCode);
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
        if (!profileProposed && profiles.size() != 0) {
            if (orderSession.currentOrder != null) {
                return;
            }
            List<Profile> list = getAvailableProfiles();
            if (list.size() > 0) {
                Profile profile = list.get(0);
                if (profile.getTitle() != null && !profile.getId().equals(currentProfileId)) {
                    AppLog.logDebug("skat", "Propose: " + profile.getTitle().toString() + " " + profile.getName());
                    for (StatusCallback l : orderListeners.beginBroadcast()) {
                        try {
                            profileProposed = true;
                            l.onProfileProposed(profile.getName(), profile.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    orderListeners.finishBroadcast();
                } else {
                    profileProposed = true;
                }
            }
        }
    }

    public void activatePreOrder(int orderId) {
        Order order = orderRepository.preOrders.findById(orderId);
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
        StatusNotification.refresh(this);

        int onlineCount = countOnlineOrders();
        int allCount = countAllOrders();
        int orders = orderRepository.preOrders.getAll().size();

        Order order;
        Place fromPlace;
        String locationString;
        if (hasCurrentOrder() && (order = orderRepository.preOrders.getNearest()) != null
                && !order.getId().equals(orderSession.getCurrentOrderId())
                && (fromPlace = order.getFromPlace()) != null) {
            locationString = fromPlace.formatAddress(this);
        } else {
            locationString = null;
        }

        for (StatusCallback c : orderListeners.beginBroadcast()) {
            boolean hasOrder = onlineCount > 0 && allCount > 0;
            try {
                c.onOrdersInfo(allCount, orders, hasOrder, locationString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
    }

    public void activateProposedOrder(Order order) {
        AppLog.logDebug("skat",
                "\u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0438\u0437 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438: "
                + order.getId());
        applyActiveOrder(order, true);
    }

    public void notifyRateChanged(int status, Rate rate) {
        for (QuanetroCallback listener : orderResultListeners.beginBroadcast()) {
            try {
                listener.onRateChanged(status, rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderResultListeners.finishBroadcast();
    }

    public void sendNotification(int i, String s) {
        String defaultChannelId = (100 == i) ? "1002" : "1000";

        int notifyId = NotificationFactory.getNotificationId(defaultChannelId, i);
        notificationSender.send(notifyId, NotificationFactory.create(this, notifyId, s));
    }

    public void addPendingOrder(Order order, int mode, long requestTime) {
        synchronized (pendingOrders) {
            pendingOrders.put(order.getId(), new PendingOrder(order, mode, requestTime));
        }

        if (mode == 2) {
            // Если заказ никто не принял, показываем уведомление
            if (!dispatchOrderAccepted(order, requestTime)) {
                OrderNotifications.show(this, order, requestTime, mode);
            }
        } else {
            OrderNotifications.show(this, order, requestTime, mode);
        }
    }

    public void checkAutoregRegions(boolean force) {
        if (connection != null && orderSession.currentOrder == null) {
            boolean required = preferences.getString("autoreg_required", "0").equals("1");
            boolean enabled = preferences.getString("autoreg_enable", "0").equals("1");
            boolean activated = preferences.getBoolean("autoreg_activated", false);
            if (required || enabled && activated) {
                if (currentLocation == null) {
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
                                if (polygon.contains(currentLocation.getLatitude(), currentLocation.getLongitude())) {
                                    AppLog.logDebug("skat",
                                            String.format("\u0415\u0441\u0442\u044c \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0435\u0433\u0438\u043e\u043d %s",
                                            polygon.getRegionId()));
                                    Integer regionId = this.currentRegionId;
                                    if (regionId != null && regionId.equals(polygon.getRegionId())) {
                                        continue;
                                    }
                                    connection.send(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f",
                                            Double.valueOf(currentLocation.getLatitude()),
                                            Double.valueOf(currentLocation.getLongitude())));
                                }
                            }
                        }
                    }
                    lastAutoregCheck = now;
                }
            }
            return;
        }
    }

    public void clearCache() {
        cachedAddress = null;
        balanceValue = null;
        banInfo = null;
    }

    public PendingOrder takePendingOrder(Integer orderId) {
        if (pendingOrders.isEmpty()) {
            return null;
        }

        synchronized (pendingOrders) {
            OrderNotifications.cancel(this, orderId);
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

            if (quanetro.isRunning()) {
                AppLog.logDebug("skat",
                        "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0438\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                return;
            }

            if (currentOrderStatus.intValue() == 11) {
                AppLog.logDebug("skat",
                        "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0440\u0435\u0436\u0438\u043c \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f");

                updateOrderId(7);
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
        synchronized (orderSession) {
            Order order = orderSession.currentOrder;
            return order != null && order.isReserved();
        }
    }

    public void unbindOrder(int orderId) {
        if (orderId >= 0) {
            orderRepository.preOrders.remove(orderId);
            try {
                sendRequest("UNBINDORD", String.valueOf(orderId), new ResponseCallback() {
                    @Override
                    public void onResponse(String name, String data, List<String> extras) {
                        if (data == null) {
                            Service service = SkatService.this;
                            Toast.makeText(service,
                                    service.getString(R.string.order_status_completed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (NullPointerException e) {}
        }
    }
}
