package app.support;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (AES/CBC/PKCS5Padding, 128 bit) шифрование хранимых паролей, строки импорта настроек
 * и файлов состояния ("rates", "taxometrstate").
 * Строки: base64 от шифротекста UTF-8 текста.
 * Файлы: потоки CipherOutputStream(getEncryptCipher()) / CipherInputStream(getDecryptCipher()).
 */
public class PasswordCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SOURCE = "su.zenlebex.skat.terminal.key";
    private static final String IV_SOURCE = "su.zenlebex.skat.terminal.iv";

    private static AesCipher cipherHolder;

    public static synchronized AesCipher getCipherHolder() {
        if (cipherHolder == null) {
            cipherHolder = new AesCipher(digest(KEY_SOURCE), digest(IV_SOURCE));
        }
        return cipherHolder;
    }

    /** Новый шифр для записи (шифрования) файла */
    public static Cipher getEncryptCipher() {
        return getCipherHolder().newCipher(Cipher.ENCRYPT_MODE);
    }

    /** Новый шифр для чтения (расшифровки) файла */
    public static Cipher getDecryptCipher() {
        return getCipherHolder().newCipher(Cipher.DECRYPT_MODE);
    }

    /** Пароль из настроек; при useHashPassword он хранится зашифрованным */
    public static String getPassword(SharedPreferences preferences) {
        return resolvePassword(preferences, preferences.getString("password", ""));
    }

    /** Пароль в открытом виде: расшифровывает его, если настройки говорят, что он хранится зашифрованным */
    public static String resolvePassword(SharedPreferences preferences, String password) {
        if (password == null || password.isEmpty() || !preferences.getBoolean("useHashPassword", false)) {
            return password;
        }
        try {
            return getCipherHolder().decrypt(password);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AppLog.logError("PasswordCipher", "Не удалось расшифровать пароль: " + e);
            return "";
        }
    }

    private static byte[] digest(String source) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[16];
            System.arraycopy(hash, 0, result, 0, result.length);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class AesCipher {
        private final SecretKeySpec key;
        private final IvParameterSpec iv;

        AesCipher(byte[] key, byte[] iv) {
            this.key = new SecretKeySpec(key, "AES");
            this.iv = new IvParameterSpec(iv);
        }

        Cipher newCipher(int mode) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(mode, key, iv);
                return cipher;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public String encrypt(String text) throws GeneralSecurityException {
            byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }

        public String decrypt(String encoded) throws GeneralSecurityException {
            byte[] decrypted = newCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encoded.trim(), Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        }
    }
}
