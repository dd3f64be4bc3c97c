/*
 * Binder interface for sending location fixes, GPS status and satellite lists to a listener in the
 * same process. The Stub registers itself under its descriptor, and asInterface hands back that
 * same object.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;

/** Местоположение и состояние GPS (регистрируется через registerOrderListener). */
public interface SkatLocationCallback extends IInterface {
    /**
     * Passes position, bearing, speed and accuracy as separate primitive values instead of a
     * location object.
     */
    void onLocationChanged(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException;

    /**
     * inUse and all give the number of satellites used and the number seen, reported next to
     * whether GPS is running.
     */
    void onGpsStatus(boolean running, int inUse, int all) throws RemoteException;

    void onSatellitesUpdated(List<GpsSatellite> satellites) throws RemoteException;

    public static abstract class Stub extends Binder implements SkatLocationCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ISkatLocationCallback";

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface can return it in the
         * same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; otherwise returns the local listener itself, with no
         * proxy between them.
         */
        public static SkatLocationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof SkatLocationCallback)) {
                return (SkatLocationCallback) localInterface;
            }
            // callbacks are passed inside the process only
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
