package com.pribevan.mars.GoogleIAB.util;

import android.util.Base64;

import com.pribevan.mars.core.common.utils.UjLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the billing service: an RSA (SHA1) signature of its JSON,
 * made with the key whose public half (base64 X.509) the game gave to Init.
 */
public class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            UjLog.LogWarn("purchase signature check failed: " + e);
            return false;
        }
    }
}
