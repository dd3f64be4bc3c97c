package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordCipherTest {

    @Test
    public void stateFileAndStoredPasswordRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String state = "{\"trip\":{\"cost\":125.5}}";

        // written and read back the way RentanexPersistence keeps the taximeter state
        OutputStreamWriter out = new OutputStreamWriter(new CipherOutputStream(
                context.openFileOutput("taxometrstate", Context.MODE_PRIVATE), PasswordCipher.getEncryptCipher()));
        out.write(state);
        out.close();
        String onDisk = new String(Files.readAllBytes(context.getFileStreamPath("taxometrstate").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("trip"));
        BufferedReader in = new BufferedReader(new InputStreamReader(new CipherInputStream(
                context.openFileInput("taxometrstate"), PasswordCipher.getDecryptCipher())));
        assertEquals(state, in.readLine());
        in.close();

        // a hashed password stored by SettingsApplier.importSettings, read by BaseFragment/CabinetFragment
        SharedPreferences preferences = context.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        preferences.edit()
                .putString("password", PasswordCipher.getCipherHolder().encrypt("5f4dcc3b"))
                .putBoolean("useHashPassword", true)
                .commit();
        assertNotEquals("5f4dcc3b", preferences.getString("password", ""));
        assertEquals("5f4dcc3b", PasswordCipher.getPassword(preferences));
    }
}
