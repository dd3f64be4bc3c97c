package app.sound;

/**
 * Получатель строки настроек (зашифрованный JSON), скачанной по коду или считанной с QR
 */
public interface SettingsCallback {
    void applySettings(String settings);
}
