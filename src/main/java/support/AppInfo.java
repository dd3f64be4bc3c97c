package support;

import android.content.Context;

public class AppInfo {
    // Название приложения (метка из манифеста) для заголовков уведомлений
    public static CharSequence getTitle(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
