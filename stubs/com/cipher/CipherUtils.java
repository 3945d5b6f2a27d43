/*
 * Stand-in for com.cipher.CipherUtils: the real class reads its key from the maker's native
 * library, which is not in the sources and can't be had. The key comes from the system property
 * family.locator.cipher.key instead; the server stand-in reads the same property. There is no
 * default: when the property is unset this returns null.
 */
package com.cipher;

public class CipherUtils {

    public static String getCipherKeyFromJNI() {
        return System.getProperty("family.locator.cipher.key");
    }
}
