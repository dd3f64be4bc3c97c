/*
 * Downloads a settings string for a code over HTTP from the configured main server on a background
 * thread. On the UI thread it passes a non-empty result to the callback, or shows a toast. The
 * noServer flag set in the background step picks which message the toast shows.
 */
package app.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import app.support.AppLog;
import app.support.StringUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Скачивает строку настроек по коду с веб-сервера диспетчерской и передаёт её получателю
 */
public class SettingsDownloadTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    private final SettingsCallback callback;
    private boolean noServer;

    public SettingsDownloadTask(Context context, SettingsCallback callback) {
        // Only the application context is kept; it is also used for the toast after the download
        // ends.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... codes) {
        SharedPreferences preferences = App.getAppPreferences(context);
        // A blank server setting skips the request entirely.
        noServer = StringUtils.isBlank(preferences.getString("mainServer", ""));
        if (noServer) {
            return null;
        }
        String url = String.format("http://%s:%s/settings/%s",
                preferences.getString("mainServer", ""), preferences.getString("webport", "80"), codes[0]);
        // try-with-resources closes the response. A non-success status, a missing body, a network
        // error or a URL that OkHttp cannot parse all yield null.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                AppLog.logWarning("SettingsDownloadTask", "Settings download failed: " + response.code());
                return null;
            }
            // Whitespace around the body is trimmed.
            return response.body().string().trim();
        } catch (IOException | IllegalArgumentException e) {
            AppLog.logWarning("SettingsDownloadTask", "Settings download failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String settings) {
        // A null or empty result shows the server-setup message when no server was configured, and
        // the download-error message otherwise.
        if (StringUtils.isEmpty(settings)) {
            Toast.makeText(context, noServer ? R.string.setup_server_first : R.string.settings_download_error, Toast.LENGTH_LONG).show();
            return;
        }
        callback.applySettings(settings);
    }
}
