package app.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Подпись SHA256withRSA (подписанный маршрут Яндекс.Навигатора)
 */
public class RsaSigner {

    /**
     * @param privateKey закрытый ключ PKCS#8 в base64 (можно с заголовками PEM)
     * @param data       подписываемая строка
     * @return подпись в base64
     */
    public static String signSha256Rsa(String privateKey, String data) {
        try {
            String key = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey rsaKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(rsaKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Can not sign with the given key", e);
        }
    }
}
