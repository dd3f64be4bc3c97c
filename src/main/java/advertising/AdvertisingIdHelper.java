package advertising;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Advertising ID of the device. This build carries no Advertising ID client (neither Google Play services
 * ads-identifier nor androidx ads-identifier), so no provider can be asked: the ID is reported as not
 * available and callers fall back to the device's own identifiers (ANDROID_ID, the phone's device id).
 */
public class AdvertisingIdHelper {

    public static boolean isAvailable(Context context) {
        return false;
    }

    public static ListenableFuture<AdvertisingIdInfo> getInfo(Context context) {
        return Futures.immediateFailedFuture(new IllegalStateException("No Advertising ID provider"));
    }
}
