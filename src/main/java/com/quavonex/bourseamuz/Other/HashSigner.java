package com.quavonex.bourseamuz.Other;

import java.security.MessageDigest;

/**
 * Signs the session's auth value with the app version. The signature goes to AppConfig.body,
 * which the requests send as "body", and the signed value stays in AppConfig.secret.
 */
public class HashSigner {

    public void signRequest(String apkVersion, String auth) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((apkVersion + ":" + auth).getBytes("UTF-8"));

            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }

            AppConfig.secret = auth;
            AppConfig.body = hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
