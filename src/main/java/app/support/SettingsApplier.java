/*
 * Imports connection settings from an encrypted string and maintains an encrypted "rates" file in
 * app-private storage. importSettings decrypts with PasswordCipher, parses JSON and writes
 * preferences. It then calls reloadSettings, which clears SkatService.ratesVersion, blanks the
 * first line of the rates file and asks RatesManager to update. replaceRatesHeader rewrites that
 * line on a background thread through writeRates. Errors are printed, and import errors are also
 * shown in a toast.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

import rates.RatesManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

public class SettingsApplier {
  /**
   * Returns true only after the commit. A null context or any exception gives false, and nothing
   * is committed: for example, a missing server, port, login or password key throws JSONException
   * before commit.
   */
  @SuppressLint("ApplySharedPref") public static boolean importSettings(Context context, String encoded) {
    if (context == null) {
      return false;
    }
    try {
      SharedPreferences preferences = App.getAppPreferences(context);
      String json = PasswordCipher.getCipherHolder().decrypt(encoded);
      // the decrypted json holds the login and password, so only its length is logged
      AppLog.logDebug("PreferencesUtil", "Расшифрованный json: " + json.length());
      JSONObject jsonObject = new JSONObject(json);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("mainServer", jsonObject.getString("server"));
      editor.putString("mainPort", jsonObject.getString("port"));
      editor.putString("login", jsonObject.getString("login"));
      editor.putString("password", jsonObject.getString("password"));
      // The reserve server and port are overwritten only when present; otherwise the stored values
      // stay.
      if (jsonObject.has("rserver")) {
        editor.putString("reservServer", jsonObject.getString("rserver"));
      }
      if (jsonObject.has("rport")) {
        editor.putString("reservPort", jsonObject.getString("rport"));
      }

      // With "hash" present, the plain password just stored is replaced by its encrypted form and
      // flagged. Without it, the flag is removed and the plain password stays.
      if (jsonObject.has("hash")) {
        editor.putString("password", PasswordCipher.getCipherHolder().encrypt(jsonObject.getString("password")));
        editor.putBoolean("useHashPassword", true);
      } else {
        editor.remove("useHashPassword");
      }

      // Only the presence of "hide" matters; its value is ignored.
      if (jsonObject.has("hide")) {
        editor.putBoolean("hideConnectionInfo", true);
      } else {
        editor.remove("hideConnectionInfo");
      }

      if (jsonObject.has("hash")) {
        editor.putString("password", PasswordCipher.getCipherHolder().encrypt(jsonObject.getString("password")));
        editor.putBoolean("useHashPassword", true);
      } else {
        editor.remove("useHashPassword");
      }

      // commit writes synchronously, so the new values are stored before reloadSettings runs.
      editor.commit();
      reloadSettings(context);
      Toast.makeText(context, R.string.settings_load_done, Toast.LENGTH_LONG).show();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, R.string.settings_decode_error, Toast.LENGTH_LONG).show();
      return false;
    }

  }

  public static void reloadSettings(Context context) {
    SkatService.ratesVersion = null;
    // Starts a thread and returns immediately; the header rewrite is not awaited.
    replaceRatesHeader(context, "");
    RatesManager.updateRates(context);
  }

  public static void replaceRatesHeader(Context context, String newHeaderText) {
    new Thread(new Runnable() {
      @Override public void run() {
        String[] rates = null;
        BufferedReader inputReader = null;
        try {
          List<String> ratesList = new ArrayList<>();
          PasswordCipher.getCipherHolder();
          inputReader = new BufferedReader(new InputStreamReader(new CipherInputStream(context.openFileInput("rates"), PasswordCipher.getDecryptCipher()), StandardCharsets.UTF_8));
          // The loop runs while the list is empty or lines remain, so an empty file still yields
          // one null entry for the header. For example, an empty file gives [null] and then [""];
          // "h\nA" gives [h, A] and then ["", A].
          for (String line = inputReader.readLine(); ratesList.isEmpty() || line != null; line = inputReader.readLine())
            ratesList.add(line);
          // The first line is treated as the header.
          ratesList.set(0, newHeaderText);
          rates = ratesList.toArray(new String[ratesList.size()]);
        } catch (FileNotFoundException e) {
          // no saved rates yet
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (inputReader != null) {
            try {
              inputReader.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        try {
          // Writing happens only if the read succeeded; a missing file leaves nothing written.
          if (rates != null && rates.length > 0) {
            writeRates(context, rates);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * MODE_PRIVATE replaces any existing file, and each element is written as a UTF-8 line ending in
   * "\n".
   */
  public static void writeRates(Context context, String[] rates) {
    BufferedOutputStream outStream = null;
    try {
      PasswordCipher.getCipherHolder();
      outStream = new BufferedOutputStream(new CipherOutputStream(context.openFileOutput("rates", Context.MODE_PRIVATE), PasswordCipher.getEncryptCipher()));
      for (int i = 0; i < rates.length; i++)
        outStream.write(String.format("%s\n", rates[i]).getBytes("UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (outStream != null) {
        try {
          // Closing finishes the CipherOutputStream, which writes the cipher's final block;
          // without it the file is left truncated.
          outStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
