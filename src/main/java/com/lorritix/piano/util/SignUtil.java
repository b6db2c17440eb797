/*
 * Produces the request signature that the backend recomputes to check a call; the one-argument
 * form uses the built-in key.
 */
package com.lorritix.piano.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * 请求签名：按参数名排序拼成 key=value&...&key=密钥，取MD5
     */
    public static String sign(Map<String, String> params) {
        return sign(params, SIGN_KEY);
    }

    public static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts by key, so the result does not depend on the caller's map order; for
        // example, {phoneno=1, fun=A} signs the text fun=A&phoneno=1&key=<key>.
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue()).append('&');
        }
        text.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // With signum 1, BigInteger reads the 16 digest bytes as non-negative, and %032X pads
            // with leading zeros to 32 uppercase hex digits.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this path is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
