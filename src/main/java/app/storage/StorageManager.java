/*
 * Opens one WaspDb database per Android Context and builds all five table storages on it.
 * Instances are kept in a static map keyed by Context and created under the StorageManager.class
 * lock, the same lock every storage method holds.
 */
package app.storage;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspFactory;

public class StorageManager {

    /**
     * Keyed by Context identity and equality, so each distinct Context gets its own manager and
     * database handle.
     */
    private static HashMap<Context, StorageManager> instances = new HashMap<>();

    public OrderStorage orders = null;
    public ArticleStorage articles = null;
    public ExtrasStorage extras = null;
    public ChatChannelStorage chatChannels = null;
    public ChatMessageStorage chatMessages = null;
    private final WaspDb database;

    private StorageManager(Context context) {
        String dbFolder;
        try {
            // The folder name includes the app's versionCode, so each version code opens a
            // separate database folder. If the package cannot be found, the fixed name
            // "internal-storage" is used.
            dbFolder = "internal-storage-" + Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            dbFolder = "internal-storage";
        }
        // Records the chosen database folder name as a custom key in Crashlytics.
        FirebaseCrashlytics.getInstance().setCustomKey("db_name", dbFolder);
        database = WaspFactory.openOrCreateDatabase(context.getDir(dbFolder, Context.MODE_PRIVATE).getPath(), dbFolder, "");

        orders = new OrderStorage(database);
        articles = new ArticleStorage(database);
        extras = new ExtrasStorage(database);
        chatChannels = new ChatChannelStorage(database);
        chatMessages = new ChatMessageStorage(database);
    }

    public static StorageManager getInstance(Context context) {
        synchronized (StorageManager.class) {
            if (!instances.containsKey(context)) {
                instances.put(context, new StorageManager(context));
            }

            return instances.get(context);
        }
    }

    /**
     * Clears four of the five tables. The extras table is not cleared here.
     */
    public void clearAll() {
        orders.clear();
        articles.clear();
        chatChannels.clear();
        chatMessages.clear();
    }
}
