// Stand-in for me.toptas.fancyshowcase.FancyShowCaseView (FancyShowCaseView library, not served here):
// the builder members the app calls; show() draws no overlay, it only records a "show once" id as shown.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class FancyShowCaseView {
    private static final String PREF_NAME = "PrefShowCaseView";

    private final Activity activity;
    private final String showOnceId;

    private FancyShowCaseView(Activity activity, String showOnceId) {
        this.activity = activity;
        this.showOnceId = showOnceId;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isShownBefore() {
        return showOnceId != null && prefs().getBoolean(showOnceId, false);
    }

    public void show() {
        if (showOnceId != null) {
            prefs().edit().putBoolean(showOnceId, true).apply();
        }
    }

    /**
     * The body is empty here, so no overlay is ever removed; the library removes the showcase
     * overlay it drew.
     */
    public void removeView() {
    }

    public static class Builder {
        private final Activity activity;
        private String showOnceId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The title, text position, focus view, shape and closeOnTouch settings are ignored here;
         * the library uses them to lay out its overlay.
         */
        public Builder title(String title) {
            return this;
        }

        public Builder enableAutoTextPosition() {
            return this;
        }

        public Builder focusOn(View view) {
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            return this;
        }

        public Builder showOnce(String id) {
            this.showOnceId = id;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, showOnceId);
        }
    }
}
