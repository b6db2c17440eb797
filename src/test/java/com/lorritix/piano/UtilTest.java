/*
 * Checks the two util classes without a backend: a signature must not depend on map order but must
 * change when any value does, and DES text must decrypt back to the original.
 */
package com.lorritix.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorritix.piano.util.EncryptUtil;
import com.lorritix.piano.util.SignUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void signCoversEveryParamInAnyOrder() {
        Map<String, String> params = new HashMap<>();
        params.put("fun", "PhoneCode");
        params.put("phoneno", "13800000001");
        // LinkedHashMap fixes a reverse insertion order while HashMap's order is unspecified, so
        // equal signatures show that SignUtil sorts the keys.
        Map<String, String> reordered = new LinkedHashMap<>();
        reordered.put("phoneno", "13800000001");
        reordered.put("fun", "PhoneCode");
        String sign = SignUtil.sign(params);
        assertEquals(sign, SignUtil.sign(reordered));

        // Changing one digit of a value must change the signature.
        params.put("phoneno", "13800000002");
        assertNotEquals(sign, SignUtil.sign(params));
    }

    @Test
    public void desPasswordRoundTrip() throws Exception {
        // The text mixes Chinese characters and digits, so the round trip covers multibyte UTF-8.
        String encrypted = EncryptUtil.encrypt("密码123");

        assertNotEquals("密码123", encrypted);
        assertEquals("密码123", EncryptUtil.decrypt(encrypted));
    }
}
