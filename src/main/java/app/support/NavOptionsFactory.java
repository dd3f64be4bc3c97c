package app.support;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;

public class NavOptionsFactory {

    // Параметры перехода между экранами: один экран на вершине стека
    public static NavOptions create() {
        return new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .build();
    }

    public static NavOptions defaultOptions() {
        return create();
    }

    // Переход, который убирает текущий экран из стека
    public static NavOptions fromController(NavController controller) {
        NavDestination current = controller.getCurrentDestination();
        NavOptions.Builder builder = new NavOptions.Builder().setLaunchSingleTop(true);
        if (current != null) {
            builder.setPopUpTo(current.getId(), true);
        }
        return builder.build();
    }
}
