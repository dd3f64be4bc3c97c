package helpers;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Общие настройки окна активности.
 */
public class ActivityHelper {

    // the keyboard resizes the screen instead of covering inputs, and is hidden on start
    public static void applyWindowDefaults(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
