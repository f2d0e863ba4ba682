/*
 * Part of the store stand-ins (the Play Store's billing service, OneStore): a store's own RSA key,
 * which signs the purchases it hands out. Its public half, base64 X.509, is the key the game is
 * given for that store.
 */
package storekey;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class StoreSigningKey {
    private final KeyPair _keys;
    private final String _algorithm;

    public StoreSigningKey(String algorithm) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        _keys = generator.generateKeyPair();
        _algorithm = algorithm;
    }

    public String PublicKey() {
        return Base64.encodeToString(_keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public String Sign(String data) {
        try {
            Signature signer = Signature.getInstance(_algorithm);
            signer.initSign(_keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
