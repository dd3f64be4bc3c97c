/*
 * Uses the "fused" provider as the primary source when the location manager lists it, and GPS
 * otherwise; the parent class does the rest.
 */
package app.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Геопозиция от объединённого (fused) источника Google; без него - от спутников
 */
public class GoogleLocationProvider extends NativeLocationProvider
{
    public static final String FUSED_PROVIDER = "fused";

    public GoogleLocationProvider(Context context, LocationCallbacks listener)
    {
        super(context, listener);
    }

    @Override
    protected String getPrimaryProvider()
    {
        // The check looks at all providers, whether enabled or not.
        return manager.getAllProviders().contains(FUSED_PROVIDER) ? FUSED_PROVIDER : LocationManager.GPS_PROVIDER;
    }
}
