package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import app.skat.connection.SkatClient;
import events.EventBus;
import app.location.LocationClient;
import app.sound2.SoundPlayer;
import network.NetworkMonitor;
import notification.NotificationManager2;
import app.notify.OrderNotifications;
import storage.records.TripSummary;
import app.status.StatusCodes;
import app.storage.StorageManager;
import app.support.AppLog;
import app.support.LocaleManager;
import app.support.MessageDatabase;
import app.support.OrderCheckEvents;
import app.support.ResponseCallback;
import app.support.StringUtils;
import rentanex.Rentanex;
import tracking.Tracker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.RegionPolygon;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push.FCMessagingService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

public class SkatService extends Service implements LocationClient.LocationCallbacks, OrderCheckEvents.OrderCheckListener
{
    public static String addressText;

    public StorageManager orderRepository;
    public SharedPreferences preferences;
    private String lastStatusText;
    public OrderStateController orderSession;
    protected boolean active;
    private Toast toast;
    public ServiceModule serviceModule;
    protected boolean paused;
    protected Integer currentOrderStatus;
    private String cachedAddress;
    private Double balanceValue;
    private JSONObject banInfo;
    private Thread workerThread;
    public SkatClient connection;
    private LocationClient locationClient;
    public Location lastLocation;// Последняя полученная локация
    private SkatService2.Stub orderCallback;
    private Location previousLocation;
    private PowerManager.WakeLock wl;
    private int lastState;
    private Timer gpsTimer;
    private int stateCounter;
    public NetworkMonitor networkMonitor;
    public NotificationManager2 networkClient;
    public Rentanex quanetro;
    public EventBus stateBroadcaster;
    public QuanetroNotStartedNotificator notStartedNotifier;
    public SoundPlayer soundPlayer;
    public MessageDatabase billingService;
    public CompleteOrderStore debugLogger;

    private boolean running = false;

    public final LockedBroadcaster<StatusCallback> orderListeners = new LockedBroadcaster<StatusCallback>();// Список слушателей (StatusCallback)
    public final LockedBroadcaster<SkatLocationCallback> locationListeners = new LockedBroadcaster<SkatLocationCallback>();// Список слушателей
    public final LockedBroadcaster<RegionsCallback> driverUpdates = new LockedBroadcaster<RegionsCallback>();
    public final LockedBroadcaster<RegionCarsCallback> carsListeners = new LockedBroadcaster<RegionCarsCallback>();// Список слушателей
    public final LockedBroadcaster<SkatOrdersCallback> chatListeners = new LockedBroadcaster<SkatOrdersCallback>();// Список слушателей
    public final LockedBroadcaster<SkatOrderCallback> orderUpdateListeners = new LockedBroadcaster<SkatOrderCallback>();// Список слушателей
    public final LockedBroadcaster<QuanetroCallback> orderResultListeners = new LockedBroadcaster<QuanetroCallback>();// Список слушателей таксометра
    public final LockedBroadcaster<ArticlesCallback> connectionListeners = new LockedBroadcaster<ArticlesCallback>();// Список слушателей

    public Handler handler = new Handler();// Для выполнения в главном потоке
    protected boolean autoStart = true;

    private final Map<Integer, PendingOrder> pendingOrders = new HashMap<Integer, PendingOrder>();

    public boolean reportPending = false;
    protected int errorCount = 0;

    private AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean connectRequested = new AtomicBoolean(false);

    private int retryLimit = 5;

    public int counter = 0;

    public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<SkatCommandCallback>();// Список интерфейсов

    public boolean locationReady = false;
    public int adsCount = 0;
    public boolean balanceReceived = false;
    public int lastCode = 0;
    public FlagListener flagListener = null;
    private BonusAccount bonusAccount = null;
    private String balanceText = "0";
    public List<String> features = new ArrayList<String>();
    public boolean autoRefresh2 = true;
    public boolean preorderUpdated = false;
    public Integer activeOrderId = null;
    public long lastSyncTime = 0;

    public final Map<Integer, ValueHolder> orderCache = new LinkedHashMap<Integer, ValueHolder>();

    public Integer currentRegionId = null;
    public Integer lastOrderId = null;
    public int maxAttempts = 10;
    private String[] booleanSettings = {"cfrmStartStop","cfrmTime","cfrmOnplace","reserv_dontsend","order_sendregtime"};
    private final List<RegionPolygon> regionPolygons = new ArrayList<RegionPolygon>();

    private Integer gpsIntervalMs = 30 * 1000;
    private Map<String, String> serverSettings = new HashMap<String, String>();
    public boolean settingsLoaded = false;
    public List<Intent> pendingIntents = new ArrayList<Intent>();
    public int currentProfileId = 0;
    public List<Profile> profiles = new ArrayList<Profile>();
    public SparseArray<Profile> profilesById = new SparseArray<Profile>();
    private boolean serviceStopped = false;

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

    public synchronized void removeOrder(Integer orderId, boolean forcePause, Integer status, boolean silent) throws RemoteException
    {
        if (orderId == null)
            return;

        synchronized (orderSession)
        {
            debugLogger.removeOrder(orderId.toString());
            Order currentOrder;
            boolean currentActive = (currentOrder = orderSession.currentOrder) != null && orderId.equals(currentOrder.getId());

            if (currentActive)
            {
                orderSession.clearOrder();
                orderSession.discardOrder();
                orderSession.saveState();
                quanetro.reset();
            }

            Order existing = orderRepository.profiles.find(orderId);

            if (StatusCodes.isHighExceptHundred(status))
            {
                orderRepository.profiles.remove(orderId);
            }

            if (quanetro.isRunning() && quanetro.getOrder() != null && orderId.equals(quanetro.getOrder().getId()))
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
                Order empty = new Order();
                empty.setId(orderId);
                empty.setStatus(status);
                applyOrder(empty, false);
            }

            if (currentActive && silent == false)
            {
                Order nextOrder = orderRepository.profiles.getNext();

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
        List<Order> updatedList = new ArrayList<>();

        // Удаляем локальные заказы, которых нет в присланном списке
        for (TripSummary localOrder : orderRepository.profiles.getAll())
        {
            boolean found = false;
            for (Order serverOrder : serverOrders)
            {
                if (serverOrder.getId().equals(localOrder.orderId))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                orderRepository.profiles.remove(localOrder.getId());
        }

        // Обновляем или добавляем все присланные заказы
        for (Order serverOrder : serverOrders)
        {
            Order updated = orderRepository.profiles.save(serverOrder);
            updatedList.add(updated);
        }

        // Уведомляем подписчиков об обновлении
        notifyOrdersChanged(updatedList);
    }

    public void notifyOrderChanged(Order ord) throws RemoteException
    {
        final List<QuanetroCallback> rentanexListeners = orderResultListeners.getBroadcastItems();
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

        orderResultListeners.finishBroadcast();
    }

    public void notifyRentanexResult(Order ord, RentanexResult result, int pause) throws RemoteException
    {
        final List<QuanetroCallback> rentanexListeners = orderResultListeners.getBroadcastItems();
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

        orderResultListeners.finishBroadcast();
    }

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
        final List<QuanetroCallback> rentanexListeners = orderResultListeners.getBroadcastItems();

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
        orderResultListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderSession.currentOrder.getId());
        bundle.putParcelable("data", data);
        stateBroadcaster.send(SkatService.class.getSimpleName(), 5 /* Quanetro Data*/, bundle, true);
    }

    public void applyOrder(Order order, boolean isUpdate)
    {
        fillOrderExtras(order);// Заполняем доп. параметры

        if (isUpdate == true)
            orderRepository.profiles.save(order);

        Order active = getActiveOrder();
        Order fare = quanetro.getPersistence().state.fare;

        if (quanetro.isRunning() && active != null && active.getId().equals(order.getId()) && fare != null)
        {
            BigDecimal sum = fare.calculate(quanetro.getPersistence().state.fareBackup);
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
        stateBroadcaster.publish(SkatService.class.getSimpleName(), 10 /* Order */, passedData);

        notifyOrdersLoaded();
    }

    public void sendWaitingData(int driverTimeTotal)
    {
        if (quanetro.isRunning() || quanetro.getPersistence().waitState.running)
            return;

        final QuanetroData data = new QuanetroData(orderSession.currentOrder.getId(), false,
                false, false, 0.0f, 0L, 0.0f, 0, 0, -driverTimeTotal, 0, "0", "0", "");
        final List<QuanetroCallback> rentanexListeners = orderResultListeners.getBroadcastItems();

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
        orderResultListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderSession.currentOrder.getId());
        bundle.putParcelable("data", data);
        stateBroadcaster.send(SkatService.class.getSimpleName(), 5 /* Quanetro Data*/, bundle, true);
    }

    /**
     * Найти актуальный ожидающий заказ. Удаляет из пула все просмотренные записи.
     *
     * @return актуальный заказ или null
     */
    public PendingOrder takeActivePendingOrder()
    {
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

    private void registerPreferenceListener()
    {
        preferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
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
                        Tracker.setValue("location", address);
                }
            }
        });
    }

    private void createBinder()
    {
        orderCallback = new ServiceBinder(this);
    }

    /**
     * Периодическая отправка координат на сервер
     */
    private class GpsSendTask extends TimerTask
    {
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

                if (quanetro.isRunning() || features.contains("tracks.by_type"))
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

                if (!quanetro.isRunning() && features.contains("tracks.by_type") == false)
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
        private final Geocoder geocoder = new Geocoder(App.getContext(), Locale.ENGLISH);

        public GeocodeTask()
        {
        }

        @Override
        protected String doInBackground(Location... locations)
        {
            Location location = locations[0];
            int lastTime = App.getPreferences().getInt("last_location_date", 0);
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
                    String savedAddress = App.getPreferences().getString("location_address", "");

                    if (!StringUtils.isEmpty(savedAddress) && addressLine.equals(savedAddress))
                    {
                        try
                        {
                            SharedPreferences.Editor editor = App.getPreferences().edit();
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
                            SharedPreferences.Editor editor = App.getPreferences().edit();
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

    @Override
    public IBinder onBind(Intent intent)
    {
        return orderCallback;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    public void removeOrderQuietly(Integer id, boolean shouldStop, Integer newStatus) throws RemoteException
    {
        removeOrder(id, shouldStop, newStatus, false);
    }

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
        billingService.record(s);
    }

    /**
     * Логгирует текст ошибки
     *
     * @param s Текст ошибки
     */
    private void logWarning(String s)
    {
        billingService.record(s);
    }

    /**
     * Выводит отладочное сообщение в лог
     *
     * @param s Текст сообщений
     */
    private void logInfo(String s)
    {
        AppLog.logDebug("skat", s);
    }

    /**
     * Логгирует сообщение о ходе процесса
     *
     * @param s Текст сообщения
     */
    private void logTrace(String s)
    {
        AppLog.logDebug("skat", s);
    }

    /**
     * Выполняет метод handleConnectionFailed в главном потоке
     *
     * @param reason причина отвала
     */
    private void postToServer(final String reason)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handleConnectionFailed(reason);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public void forwardId(int id)
    {
        networkClient.cancelNotification(id);
    }

    public void sendRaw(String str)
    {
        if (connection != null)
            connection.sendPacket(str);
    }
    public String getValueFor(final String key, final String number)
    {
        return sendEncrypted(key, number, true);
    }
    public void sendRequest(final String cmd, String options, ResponseCallback callback)
    {
        connection.sendQuery(cmd, options, callback);
    }
    public void sendRequestJson(final String cmd, JSONObject options, ResponseCallback callback)
    {
        connection.sendJson(cmd, options, callback);
    }
    public void resendCurrentOrder()
    {
        sendTrack(orderSession.currentOrder);
    }
    public int getActiveCount()
    {
        return getActiveOrder() != null ? 1 : 0;
    }
    public void processOrder(Order order) throws RemoteException
    {
        applyActiveOrder(order, false);
    }
    public int countAllOrders()
    {
        return getActiveCount() + orderRepository.profiles.getPending().size();
    }

    public void setProfile(final int profileId)
    {
        connection.sendCommand("SETPROFILE", profileId, new ResponseCallback()
        {
            @Override
            public void onResponse(String result, String error, List<String> args)
            {
                if (error == null)
                {
                    currentProfileId = profileId;
                    refreshProfile();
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
    public String getSessionId()
    {
        return balanceText;
    }
    /**
     * Показ сообщения в UI потоке
     *
     * @param text  сообщение
     * @param quiet длительный показ
     */
    public void showToast(final String text, final boolean quiet)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, quiet ? Toast.LENGTH_LONG
                        : Toast.LENGTH_SHORT).show();
            }
        });
    }
    public boolean hasPendingOrders()
    {
        return !pendingOrders.isEmpty();
    }
    public void addOrder(Order order)
    {
        addOrderWithType(order, 1);
    }
    public boolean hasFeature(String feature)
    {
        return features.contains(feature);
    }
    public void addOrderWithType(Order order, int status)
    {
        askForOrder(order, status, null);
    }

    public void updateOrderId(Integer id)
    {
        setOrderStatus(id, false);
    }
    public void updateOrderStatus(Integer id, boolean refresh, Integer status) throws RemoteException
    {
        handleOrderUpdate(id, refresh, status, false);
    }
}
