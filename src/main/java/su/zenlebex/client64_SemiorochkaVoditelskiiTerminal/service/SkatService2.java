package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Server;

/**
 * Интерфейс фонового сервиса Skat, через который работают все экраны.
 * The service and its clients run in one process: {@link Stub#asInterface} hands out the local binder.
 */
public interface SkatService2 extends IInterface {
    void initialize() throws RemoteException;
    void saveOrder(Order order) throws RemoteException;
    void updateOrderStatus(int id, int status) throws RemoteException;
    void setFixStand() throws RemoteException;
    void pauseService() throws RemoteException;
    void reconnect() throws RemoteException;
    void clearSession() throws RemoteException;
    void startNavigation() throws RemoteException;
    void setAutoAccept(int orderId, boolean noncash) throws RemoteException;
    void shutdown() throws RemoteException;
    void startWaitMode() throws RemoteException;
    void finishOrder() throws RemoteException;
    void clearAlerts() throws RemoteException;
    void rejectOrderInternal() throws RemoteException;
    void setAutoMode(boolean mode) throws RemoteException;
    void setCurrentOrderStatus(int code) throws RemoteException;
    void selectProfile(int index) throws RemoteException;
    void skipOrder(int id) throws RemoteException;
    void cancelOrder(int minutes) throws RemoteException;
    void terminate() throws RemoteException;
    void unregisterChatListener(SkatOrderCallback callback) throws RemoteException;
    void registerChatListener(SkatOrderCallback callback) throws RemoteException;
    void unregisterAlertListener(QuanetroCallback callback) throws RemoteException;
    void registerAlertListener(QuanetroCallback callback) throws RemoteException;
    void reportUserMessage(String message) throws RemoteException;
    void unregisterOrderListener(SkatCommandCallback callback) throws RemoteException;
    void registerOrderListener(SkatCommandCallback callback) throws RemoteException;
    void stopOrderUpdates() throws RemoteException;
    boolean isTracking() throws RemoteException;
    void login(String service1, String pwd1) throws RemoteException;
    void refreshData() throws RemoteException;
    void selectTariff(int id) throws RemoteException;
    Order getOrder(int orderId) throws RemoteException;
    List<Order> getOrderHistory() throws RemoteException;
    List<Order> getActiveOrders() throws RemoteException;
    int setTariffId(int orderId) throws RemoteException;
    void sendChatMessage(ChatChannel channel, ChatMessage item, boolean broadcast) throws RemoteException;
    void resetFilters() throws RemoteException;
    Order getNextOrder() throws RemoteException;
    void setOnline(int orderId) throws RemoteException;
    void registerTripListener(ArticlesCallback callback) throws RemoteException;
    void unregisterTripListener(ArticlesCallback callback) throws RemoteException;
    void openChannel(ChatChannel model) throws RemoteException;
    void startTracking() throws RemoteException;
    Location getLastLocation() throws RemoteException;
    void unregisterLocationListener(ChatCallback callback) throws RemoteException;
    void registerLocationListener(ChatCallback callback) throws RemoteException;
    void registerStatusListener(RegionCarsCallback callback) throws RemoteException;
    void unregisterStatusListener(RegionCarsCallback callback) throws RemoteException;
    void registerOrderUpdateListener(RegionsCallback callback) throws RemoteException;
    List<Region> getRegions() throws RemoteException;
    void unregisterOrderUpdateListener(RegionsCallback callback) throws RemoteException;
    void setRadius(int radius) throws RemoteException;
    double calculateCommission(double value, boolean zoneChange) throws RemoteException;
    double calculateFare(double distance, boolean silent, boolean discount) throws RemoteException;
    void setTimeoutSeconds(int orderId) throws RemoteException;
    void setCarClass(int driverFlag) throws RemoteException;
    void stopSync() throws RemoteException;
    List<String> getLanguages() throws RemoteException;
    void setActiveOrder(int orderId) throws RemoteException;
    void setVolume(int arg0) throws RemoteException;
    void clearPending() throws RemoteException;
    void setOrientation(int angle) throws RemoteException;
    void setProfileIndex(int arg0) throws RemoteException;
    void setAutoAcceptDelay(int orderId) throws RemoteException;
    void acceptOrder() throws RemoteException;
    void addAdsList() throws RemoteException;
    String getCurrentStatus() throws RemoteException;
    void resetCounters() throws RemoteException;
    void setNotificationsEnabled(boolean mode) throws RemoteException;
    List<OrderExtra> mergeOrderExtras(List<OrderExtra> orderExtras) throws RemoteException;
    List<Rate> getRates() throws RemoteException;
    List<GlobalExtra> getGlobalExtras() throws RemoteException;
    Order getCurrentOrder() throws RemoteException;
    String encryptPayload(String filter, String token) throws RemoteException;
    long sendCommand(String command, int params, ResultReceiver receiver) throws RemoteException;
    void sendRaw(String message) throws RemoteException;
    void stopNavigation() throws RemoteException;
    void setPriority(boolean mode) throws RemoteException;
    boolean isOnline() throws RemoteException;
    void endSession() throws RemoteException;
    void releaseResources() throws RemoteException;
    void disconnect() throws RemoteException;
    int getOrderCount() throws RemoteException;
    boolean isRegistered(String feature) throws RemoteException;
    int getPendingOrderId() throws RemoteException;
    PendingOrder getPendingOrder(int id) throws RemoteException;
    PendingOrder getNextPendingOrder() throws RemoteException;
    int getPriority() throws RemoteException;
    int getScreenNumber() throws RemoteException;
    void setVehicleStatus(int orderId) throws RemoteException;
    Article getArticle(int itemId) throws RemoteException;
    Article getArticleByCode(String code) throws RemoteException;
    void reloadSettings() throws RemoteException;
    void setSearchRadius(int radius) throws RemoteException;
    void unregisterOrderListener(SkatLocationCallback callback) throws RemoteException;
    void registerOrderListener(SkatLocationCallback callback) throws RemoteException;
    void registerChannelListener(SkatFiscalCallback listener) throws RemoteException;
    void unregisterChannelListener(SkatFiscalCallback listener) throws RemoteException;
    Order getOrderById(int orderId) throws RemoteException;
    void setMessage(String message, String answer) throws RemoteException;
    void notifyGroup(String event, String[] params) throws RemoteException;
    void setServerAddress(int index) throws RemoteException;
    String getUserName() throws RemoteException;
    Server getServer() throws RemoteException;
    void resetState() throws RemoteException;
    void setAutoAcceptFlag(int id) throws RemoteException;
    void getNextPendingOrderStatus() throws RemoteException;
    void getStatusText(int orderId) throws RemoteException;
    String getStatusText(boolean indicateFee) throws RemoteException;
    List<ChatMessage> getChatMessages(ChatChannel channel) throws RemoteException;
    ChatChannel findChannel(String channelId) throws RemoteException;
    void setPriorityMode(int mode) throws RemoteException;
    String getPassengerName(int orderId) throws RemoteException;
    int getRetryCount(int orderId) throws RemoteException;
    boolean isConnected() throws RemoteException;
    void loginQuietly() throws RemoteException;
    boolean startDirectOrder(int rateId) throws RemoteException;
    void unregisterStatusCallback(StatusCallback callback) throws RemoteException;
    void registerStatusCallback(StatusCallback callback) throws RemoteException;
    int[] getOrderTimes() throws RemoteException;
    void registerPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;
    void unregisterPromisedPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;
    List<Order> getReservedOrders() throws RemoteException;
    void requestFreeReservedOrders() throws RemoteException;
    List<Article> getArticles() throws RemoteException;
    void registerOrdersListener(SkatOrdersCallback callback) throws RemoteException;
    void unregisterOrdersListener(SkatOrdersCallback callback) throws RemoteException;
    boolean isVersionSupported(String version) throws RemoteException;
    List<Profile> getProfiles() throws RemoteException;
    List<String> getServerMessages() throws RemoteException;
    void refresh() throws RemoteException;
    void cancelCommand(String command, int params, long id) throws RemoteException;
    String getSmsLog() throws RemoteException;
    void markArticleRead(Article article) throws RemoteException;
    void requestUpdate() throws RemoteException;
    void setOnlineRequested(boolean value) throws RemoteException;
    int getReservedOrderCount() throws RemoteException;
    List<String> getServerAddresses() throws RemoteException;
    void requestCarList(int regionId) throws RemoteException;
    Order acceptOrder(int id) throws RemoteException;
    void notificationClicked(int notificationId) throws RemoteException;
    void playSound() throws RemoteException;
    int getSessionCount() throws RemoteException;

    public static abstract class Stub extends Binder implements SkatService2 {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatService2)) {
                return (SkatService2) localInterface;
            }
            // no transaction codes: the service is reachable in its own process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
