package app.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Чтение текстовых файлов из assets приложения
 */
public class AssetUtils {

    /**
     * @return содержимое файла assets/{@code name} в UTF-8, или null если файла нет
     */
    public static String readAssetText(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.logWarning("AssetUtils", "Asset " + name + " not read: " + e);
            return null;
        }
    }
}
