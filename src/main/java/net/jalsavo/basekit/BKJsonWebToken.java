/*
 * Holds static token helpers; both methods, as shown, return null whatever they are given.
 */
package net.jalsavo.basekit;

import java.security.PublicKey;
import java.util.HashMap;

public class BKJsonWebToken {

    private static PublicKey generatePublicKey(String keyText) {
        return null;
    }

    public static HashMap<String, Object> verifyToken(String token, PublicKey key) {
        return null;
    }
}
