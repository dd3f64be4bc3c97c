/*
 * Shows live GPS status: a satellite signal chart plus text for fix counts, latitude, longitude,
 * speed and accuracy. In onCreate it builds a main-looper Handler and an AIDL callback stub. The
 * stub is registered with the bound service when it connects and unregistered on disconnect. Each
 * callback may arrive on a binder thread, so it posts a Runnable to the handler. Views are only
 * touched on the main thread, and each one is checked for null because updates can arrive before
 * the layout exists.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced.gps;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatLocationCallback;

public class GpsStatusFragment extends BaseFragment {
    View                        rootView;
    SkatLocationCallback.Stub   listener;
    Handler                     handler;
    GpsSignalView signalView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be created before the listener, because every callback posts its work through this
        // handler.
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gps_status, container, false);
        signalView = rootView.findViewById(R.id.gpsSignalView);
        return rootView;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // The service reference is inherited from BaseFragment, and a failed registration is
            // only logged, so the screen then gets no updates.
            service.registerLocationListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // The connection may already be gone, in which case there is nothing to unregister.
        if (service == null) {
            return;
        }

        try {
            service.unregisterLocationListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createListener() {
        // Stub methods run on binder threads, not the UI thread, which is why none of them touch
        // views directly.
        listener = new SkatLocationCallback.Stub() {
            @Override
            public void onSatellitesUpdated(final List<GpsSatellite> satellites) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSatellites(satellites);
                    }
                });
            }

            @Override
            public void onGpsStatus(boolean b, final int countInUse, final int satellitesUsed) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Callbacks can fire before onCreateView has inflated the layout, and such
                        // updates are simply dropped.
                        if (rootView == null) {
                            return;
                        }

                        TextView inUseText = rootView.findViewById(R.id.satellitesInUseText);
                        if (inUseText != null) {
                            // The string resource is a format pattern that receives the count; the
                            // next view is filled the same way with satellitesUsed.
                            inUseText.setText(String.format(getString(R.string.sattelites_in_use), countInUse));
                        }

                        TextView systemText = rootView.findViewById(R.id.satellitesAllText);
                        if (systemText != null) {
                            systemText.setText(String.format(getString(R.string.sattelites_available), satellitesUsed));
                        }
                    }
                });
            }

            @Override
            public void onLocationChanged(final double latitude, final double longitude, final float altitude, final float speed, final float accuracy) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView == null) {
                            return;
                        }

                        TextView longitudeText = rootView.findViewById(R.id.longitudeText);
                        if (longitudeText != null) {
                            // Each value goes through its own format resource, and any view
                            // missing from the layout is skipped.
                            longitudeText.setText(String.format(getString(R.string.longitude_value), longitude));
                        }

                        TextView latText = rootView.findViewById(R.id.latitudeText);
                        if (latText != null) {
                            latText.setText(String.format(getString(R.string.latitude_value), latitude));
                        }

                        TextView speedText = rootView.findViewById(R.id.speedText);
                        if (speedText != null) {
                            speedText.setText(String.format(getString(R.string.speed_value), speed));
                        }

                        TextView accuracyText = rootView.findViewById(R.id.accuracyText);
                        if (accuracyText != null) {
                            accuracyText.setText(String.format(getString(R.string.accuracy_value), accuracy));
                        }

                        // Redraws the chart with the satellite list it already holds, so it also
                        // reflects any GPS or permission state that onDraw checks.
                        if (signalView != null) {
                            signalView.postInvalidate();
                        }
                    }
                });
            }
        };
    }

    /**
     * Runs on the main thread via the handler, and updates are ignored until the signal view has
     * been found in the layout.
     */
    protected void updateSatellites(List<GpsSatellite> satellites) {
        if (signalView != null) {
            signalView.setSatellites(satellites);
        }
    }
}
