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
    /**
     * Every method declares RemoteException in the Binder interface style, though calls stay
     * in-process. Callers such as BaseOrderFragment catch it.
     */
    void requestMessageTemplates() throws RemoteException;
    void applyActiveOrder(Order order) throws RemoteException;
    void confirmFollowUpOrder(int id, int status) throws RemoteException;
    void requestRateRegions() throws RemoteException;
    void requestRegions() throws RemoteException;
    void requestRates() throws RemoteException;
    void requestOrderTimes() throws RemoteException;
    void activateNextConfirmedOrder() throws RemoteException;
    void requestFiscalCheck(int orderId, boolean cash) throws RemoteException;
    void reportOnPlace() throws RemoteException;
    void startWaitMode() throws RemoteException;
    void startTrip() throws RemoteException;
    void rejectCurrentOrder() throws RemoteException;
    void rejectOrderInternal() throws RemoteException;
    void setAppInForeground(boolean mode) throws RemoteException;
    void confirmReservedOrder(int code) throws RemoteException;
    void requestClientCall(int index) throws RemoteException;
    void skipOrder(int id) throws RemoteException;
    void confirmOrder(int minutes) throws RemoteException;
    void sendSosAlert() throws RemoteException;
    void unregisterOrderChangeListener(SkatOrderCallback callback) throws RemoteException;
    void registerOrderChangeListener(SkatOrderCallback callback) throws RemoteException;
    void unregisterTaximeterListener(QuanetroCallback callback) throws RemoteException;
    void registerTaximeterListener(QuanetroCallback callback) throws RemoteException;
    void reportUserMessage(String message) throws RemoteException;
    void unregisterCommandListener(SkatCommandCallback callback) throws RemoteException;
    void registerCommandListener(SkatCommandCallback callback) throws RemoteException;
    void stopWaiting() throws RemoteException;
    boolean hasPendingOrders() throws RemoteException;
    void login(String service1, String pwd1) throws RemoteException;
    void refreshData() throws RemoteException;
    void reportOnPlace(int id) throws RemoteException;
    Order getOrder(int orderId) throws RemoteException;
    List<Order> getOrderHistory() throws RemoteException;
    List<Order> getActiveOrders() throws RemoteException;
    int closeOrder(int orderId) throws RemoteException;
    void sendChatMessage(ChatChannel channel, ChatMessage item, boolean broadcast) throws RemoteException;
    void clearPreOrderUpdatedFlag() throws RemoteException;
    Order getFinishedOrder() throws RemoteException;
    void setActiveOrderId(int orderId) throws RemoteException;
    void registerArticlesListener(ArticlesCallback callback) throws RemoteException;
    void unregisterArticlesListener(ArticlesCallback callback) throws RemoteException;
    void openChannel(ChatChannel model) throws RemoteException;
    void requestAssignedOrders() throws RemoteException;
    Location getLastLocation() throws RemoteException;
    void unregisterChatListener(ChatCallback callback) throws RemoteException;
    void registerChatListener(ChatCallback callback) throws RemoteException;
    void registerRegionCarsListener(RegionCarsCallback callback) throws RemoteException;
    void unregisterRegionCarsListener(RegionCarsCallback callback) throws RemoteException;
    void registerRegionsListener(RegionsCallback callback) throws RemoteException;
    List<Region> getRegions() throws RemoteException;
    void unregisterRegionsListener(RegionsCallback callback) throws RemoteException;
    void togglePause(int radius) throws RemoteException;
    /**
     * completeOrder, togglePause, startTrip and reportOnPlace each have two overloads; the
     * argument list alone picks which one runs.
     */
    double completeOrder(double value, boolean zoneChange) throws RemoteException;
    double completeOrder(double distance, boolean silent, boolean discount) throws RemoteException;
    void stopTrip(int orderId) throws RemoteException;
    /**
     * BaseOrderFragment.rejectOrder passes the order id here.
     */
    void rejectOrder(int driverFlag) throws RemoteException;
    void syncCurrentOrder() throws RemoteException;
    List<String> getRateNames() throws RemoteException;
    void registerInRegion(int orderId) throws RemoteException;
    void startTrip(int arg0) throws RemoteException;
    void clearPending() throws RemoteException;
    void changeRate(int angle) throws RemoteException;
    void completeOrderWithFare(int arg0) throws RemoteException;
    void setActiveProfile(int orderId) throws RemoteException;
    void clearActiveOrderId() throws RemoteException;
    void requestArticleList() throws RemoteException;
    /**
     * BaseOrderFragment hands this string to OrderBillingDialogFragment.newInstance for the price
     * breakdown.
     */
    String getTaximeterJson() throws RemoteException;
    void togglePause() throws RemoteException;
    void setBusy(boolean mode) throws RemoteException;
    List<OrderExtra> mergeOrderExtras(List<OrderExtra> orderExtras) throws RemoteException;
    List<Rate> getRates() throws RemoteException;
    List<GlobalExtra> getGlobalExtras() throws RemoteException;
    Order getCurrentOrder() throws RemoteException;
    String sendNumberedRequest(String filter, String token) throws RemoteException;
    long subscribeEvent(String command, int params, ResultReceiver receiver) throws RemoteException;
    void sendRaw(String message) throws RemoteException;
    void clearCache() throws RemoteException;
    void checkRegionEntry(boolean mode) throws RemoteException;
    boolean isOnlineRequested() throws RemoteException;
    void suspendNotStartedNotification() throws RemoteException;
    void releaseResources() throws RemoteException;
    void disconnect() throws RemoteException;
    int getConnectionState() throws RemoteException;
    boolean isRegistered(String feature) throws RemoteException;
    int getOrderTimerRemaining() throws RemoteException;
    PendingOrder getPendingOrder(int id) throws RemoteException;
    PendingOrder getNextPendingOrder() throws RemoteException;
    int getTotalOrderCount() throws RemoteException;
    int getScreenNumber() throws RemoteException;
    void takeFreeOrder(int orderId) throws RemoteException;
    Article getArticle(int itemId) throws RemoteException;
    Article getArticleByCode(String code) throws RemoteException;
    void reloadSettings() throws RemoteException;
    void reserveOrder(int radius) throws RemoteException;
    void unregisterLocationListener(SkatLocationCallback callback) throws RemoteException;
    void registerLocationListener(SkatLocationCallback callback) throws RemoteException;
    void registerFiscalListener(SkatFiscalCallback listener) throws RemoteException;
    void unregisterFiscalListener(SkatFiscalCallback listener) throws RemoteException;
    Order startPreOrder(int orderId) throws RemoteException;
    void sendSmsAnswer(String message, String answer) throws RemoteException;
    void sendServerCommand(String event, String[] params) throws RemoteException;
    void cancelNotification(int index) throws RemoteException;
    String getCurrentOrderAddresses() throws RemoteException;
    Server getServer() throws RemoteException;
    void clearArticles() throws RemoteException;
    void deleteArticle(int id) throws RemoteException;
    void requestUnreadArticleCount() throws RemoteException;
    void requestOrderStatus(int orderId) throws RemoteException;
    String getInvoice(boolean indicateFee) throws RemoteException;
    List<ChatMessage> getChatMessages(ChatChannel channel) throws RemoteException;
    ChatChannel findChannel(String channelId) throws RemoteException;
    void setPriorityMode(int mode) throws RemoteException;
    String getPaperInvoice(int orderId) throws RemoteException;
    int acceptCashPayment(int orderId) throws RemoteException;
    boolean isConnected() throws RemoteException;
    void removeCompletedOrders() throws RemoteException;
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
    List<String> getMessageTemplates() throws RemoteException;
    void refresh() throws RemoteException;
    void unsubscribeEvent(String command, int params, long id) throws RemoteException;
    String getSmsLog() throws RemoteException;
    void markArticleRead(Article article) throws RemoteException;
    void requestUpdate() throws RemoteException;
    void setOnlineRequested(boolean value) throws RemoteException;
    int getReservedOrderCount() throws RemoteException;
    List<String> getCredentials() throws RemoteException;
    void requestCarList(int regionId) throws RemoteException;
    Order reportPreOrderOnPlace(int id) throws RemoteException;
    void notificationClicked(int notificationId) throws RemoteException;
    void activateStand() throws RemoteException;
    int getActiveOrderCount() throws RemoteException;

    /**
     * Base for the service's binder: a subclass implements every method above. The constructor
     * attaches it under DESCRIPTOR so asInterface can find it.
     */
    public static abstract class Stub extends Binder implements SkatService2 {
        /**
         * attachInterface and queryLocalInterface both use this constant, so a binder attached
         * under any other string is not found.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null both for a null binder and for one with no local SkatService2 behind it, so
         * callers must check the result.
         */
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

        /**
         * The binder handed to clients is the stub object itself.
         */
        public IBinder asBinder() {
            return this;
        }
    }
}
