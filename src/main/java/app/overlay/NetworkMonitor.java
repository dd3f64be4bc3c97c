/*
 * Keeps a draggable floating window with the current price on top of other apps while quanetro is
 * active and the app is in the background. Callbacks registered with the SkatService post their
 * work to the main thread, where they update the price text, the priceValue gate and the
 * quanetroActive flag. Each flag change runs checkIsVisible, which adds or removes the overlay
 * windows. A zero-sized anchor window at the screen origin lets onTouch convert raw screen
 * coordinates into layout coordinates while dragging; the dropped position is saved to
 * preferences, and a tap opens MainActivity.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import app.status.StatusCodes;
import app.sound2.CurrencyUtils;
import app.support.AppLog;
import app.support.DelayedRunnable;

import java.math.BigDecimal;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrderCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.QuanetroCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

public class NetworkMonitor implements View.OnClickListener, View.OnTouchListener {
    Handler mainHandler;
    QuanetroCallback.Stub quanetroListener;
    SkatOrderCallback.Stub orderListener;
    private final SharedPreferences prefs;
    private final String tag = "OverlayManager";
    private final Context context;
    private boolean quanetroActive = false;
    /**
     * Gate for showing the overlay: addViews does nothing while it is null. It holds whatever
     * integer the last callback passed to setPrice, and the finishing callbacks reset it to null.
     */
    private Integer priceValue = null;
    private SkatService service;
    private final WindowManager windowManager;
    private final View overlayView;
    private final View anchorView;
    private final Runnable checkVisibleTask;
    private float touchOffsetX, touchOffsetY;
    private int startWindowX, startWindowY;
    private boolean dragged;
    /**
     * Largest window movement in pixels, per axis, between touch down and up for the gesture to
     * still count as a tap.
     */
    private final int clickTolerance = 5;
    private final int gravity = Gravity.TOP|Gravity.START;
    /**
     * Not focusable, so the overlay never takes key input from the app below; not touch modal, so
     * touches outside its bounds reach the windows behind it.
     */
    private final int layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    private int downWindowX = 0;
    private int downWindowY = 0;
    /**
     * Starts true, so the overlay stays hidden until the app reports going to the background.
     */
    private boolean appInForeground = true;

    public NetworkMonitor(SkatService service) {
        // Wrapped by DelayedRunnable with 1000 and run on a fresh thread by checkIsVisible; the
        // decision is posted to mainHandler because the windows must be added and removed on the
        // main thread. mainHandler is read only when the task runs, by which time the constructor
        // has assigned it.
        checkVisibleTask = DelayedRunnable.createDelayedRunnable(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug(tag, "checkIsVisibleRunnable");
                        // The overlay is shown only while quanetro is active and the app is in the
                        // background; every other combination removes it.
                        if (isQuanetroActive(NetworkMonitor.this) && !isAppInForeground(NetworkMonitor.this)) {
                            addViews();
                        } else {
                            removeViews();
                        }
                    }
                });
            }
        }, 1000);

        this.service = service;
        this.context = service;

        prefs = App.getAppPreferences(service);

        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        mainHandler = new Handler(service.getMainLooper());
        overlayView = LayoutInflater.from(service).inflate(R.layout.overlay, null);
        overlayView.setOnClickListener(this);
        overlayView.setOnTouchListener(this);
        anchorView = new View(service);

        // The listener fields stay null until this call, so it must come before the registrations
        // below.
        createListeners();

        service.quanetroListeners.callbacks.register(quanetroListener);
        service.orderUpdateListeners.callbacks.register(orderListener);

        // Seeds the active flag from the service's current state, which also triggers the first
        // visibility check.
        setQuanetroActive(service.quanetro.isActive());
    }

    public boolean isInForeground() {
        return appInForeground;
    }

    public void addViews() {
        // Nothing is drawn until a gate value exists and, on Android 6.0 and later, the overlay
        // permission has been granted.
        if (priceValue == null || !canDrawOverlays(context)) {
            return;
        }

        int layoutType;
        // Before Android 8.0 overlays use TYPE_SYSTEM_ALERT; from 8.0 on, TYPE_APPLICATION_OVERLAY
        // is the type apps may use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            layoutType = LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            layoutType = LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // zero-sized anchor window at the screen origin, used to convert screen coordinates
        LayoutParams anchorParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                layoutType,
                layoutFlags,
                PixelFormat.TRANSLUCENT);

        anchorParams.gravity = gravity;
        anchorParams.x = 0;
        anchorParams.y = 0;
        anchorParams.width = 0;
        anchorParams.height = 0;

        try {
            // The anchor must be attached for onTouch to read its screen location while dragging.
            windowManager.addView(anchorView, anchorParams);
        } catch (IllegalStateException e) {
            // it can be already added
        }

        // Restores the last dragged position saved by onTouch; the defaults of 0,0 place the
        // overlay at the top start corner.
        int overlayX = prefs.getInt("overlay_x", 0);
        int overlayY = prefs.getInt("overlay_y", 0);

        LayoutParams overlayParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                layoutType,
                layoutFlags,
                PixelFormat.TRANSLUCENT);

        overlayParams.gravity = gravity;
        overlayParams.x = overlayX;
        overlayParams.y = overlayY;
        try {
            windowManager.addView(overlayView, overlayParams);
        } catch (IllegalStateException e) {
            // it can be already added
        }
    }

    public void setPrice(Integer priceIn) {
        priceValue = priceIn;
    }

    public void updatePrice(BigDecimal price) {
        TextView priceText = overlayView.findViewById(R.id.priceText);
        if (priceText == null) {
            return;
        }

        // Always two decimals with a dot, whatever the device locale, for example 123.45.
        priceText.setText(String.format(Locale.ENGLISH, "%.2f", price));

        TextView currencyText = overlayView.findViewById(R.id.currencyText);
        if (currencyText == null) {
            return;
        }

        currencyText.setText(CurrencyUtils.getCurrency(context).symbol);
    }

    public void removeViews() {
        try {
            windowManager.removeView(overlayView);
            windowManager.removeView(anchorView);
        } catch (IllegalArgumentException e) {
            // views are not attached
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android 6.0 the permission is granted at install time and has no runtime check,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }

        return true;
    }

    public static Intent overlayPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                // Opens the system settings screen for this package's overlay permission; null
                // means no request is needed, and callers must handle it.
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            }
        }

        return null;
    }

    public void checkIsVisible() {
        AppLog.logDebug(tag, "checkIsVisible");

        // Each call hands the task to a new thread, so the result always lands on the main thread
        // through mainHandler whichever thread called.
        new Thread(checkVisibleTask).start();
    }

    public void setAppInForeground(boolean appInForeground) {
        AppLog.logDebug(tag, "setAppInForeground: " + appInForeground);
        this.appInForeground = appInForeground;
        checkIsVisible();
    }

    static boolean isAppInForeground(NetworkMonitor manager) {
        return manager.appInForeground;
    }

    public void setQuanetroActive(boolean quanetroActive) {
        AppLog.logDebug(tag, "setQuanetroIsActive: " + quanetroActive);
        this.quanetroActive = quanetroActive;
        checkIsVisible();
    }

    static boolean isQuanetroActive(NetworkMonitor manager) {
        return manager.quanetroActive;
    }

    public void createListeners() {
        orderListener = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderStatus(int status, int version) {

            }

            @Override
            public void onOrderUpdated(final Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A status accepted by StatusCodes.isAtLeast90 ends the overlay: gate
                        // cleared, flag off, windows removed.
                        if (StatusCodes.isAtLeast90(order.getStatus())) {
                            setPrice(null);
                            setQuanetroActive(false);
                            removeViews();
                        }
                    }
                });
            }
        };

        quanetroListener = new QuanetroCallback.Stub() {
            @Override
            public void onQuanetroDataUpdated(final int status, final QuanetroData data) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The status becomes the visibility gate; the price arrives in hundredths,
                        // so 12345 becomes 123.45 before display.
                        setPrice(status);

                        BigDecimal newPrice = BigDecimal.valueOf(data.getPrice() / 100.0);
                        updatePrice(newPrice);
                    }
                });
            }

            @Override
            public void onTripFinished(final Order order, RentanexResult rentanexResult) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPrice(null);
                        setQuanetroActive(false);
                        removeViews();
                    }
                });
            }

            @Override
            public void onOrderSelected(final Order order) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Selecting an order marks quanetro active; with a null order the gate
                        // stays null, so the check runs but the overlay stays hidden.
                        setPrice(order != null ? order.getId() : null);
                        setQuanetroActive(true);
                    }
                });
            }

            @Override
            public void onRateApplied(int i, Rate rate) {

            }
        };
    }

    @Override
    public void onClick(View v) {
        // Starts MainActivity as a launcher entry; FLAG_ACTIVITY_NEW_TASK is needed because the
        // context is a service, not an activity.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!view.equals(overlayView)) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stores the offset from the finger to the overlay's top-left on screen: with the
            // window at 100,200 and a touch at 130,210 the offset becomes -30,-10.
            touchOffsetX = event.getRawX();
            touchOffsetY = event.getRawY();
            dragged = false;
            int[] pos = new int[2];
            overlayView.getLocationOnScreen(pos);

            startWindowX = pos[0];
            startWindowY = pos[1];

            downWindowX = startWindowX;
            downWindowY = startWindowY;

            touchOffsetX = startWindowX - touchOffsetX;
            touchOffsetY = startWindowY - touchOffsetY;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] anchorPos = new int[2];
            anchorView.getLocationOnScreen(anchorPos);

            float currentX = event.getRawX();
            float currentY = event.getRawY();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();

            // Finger position plus the stored offset gives the new top-left; moving the touch to
            // 180,260 yields 150,250.
            int newWindowX = (int) (currentX + touchOffsetX);
            int newWindowY = (int) (currentY + touchOffsetY);

            // Sub-pixel jitter before any real move is ignored, so a steady tap does not nudge the
            // window.
            if (Math.abs(newWindowX - startWindowX) < 1 && Math.abs(newWindowY - startWindowY) < 1 && !dragged) {
                return false;
            }

            // Subtracting the anchor's screen position converts screen coordinates into the layout
            // coordinates used with TOP|START gravity; if a status bar puts the anchor at 0,24, a
            // screen y of 250 is stored as 226.
            params.x = newWindowX - anchorPos[0];
            params.y = newWindowY - anchorPos[1];
            windowManager.updateViewLayout(overlayView, params);
            dragged = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // save pos
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            // Saving the layout coordinates lets addViews restore the same spot the next time the
            // overlay is shown.
            prefs.edit().putInt("overlay_x", params.x).putInt("overlay_y", params.y).apply();

            int []upWindowLoc = new int[2];
            overlayView.getLocationOnScreen(upWindowLoc);

            // Compares the window position at release with its position at touch down, not finger
            // travel; under 5 pixels on both axes counts as a tap.
            boolean isClick =
                (Math.abs(upWindowLoc[0] - downWindowX) < clickTolerance) &&
                (Math.abs(upWindowLoc[1] - downWindowY) < clickTolerance);

            if (isClick) {
                // ACTION_UP is consumed here, so the click is triggered by hand to reach onClick.
                overlayView.performClick();
                return true;
            }
            return true;
        }

        return false;
    }
}
