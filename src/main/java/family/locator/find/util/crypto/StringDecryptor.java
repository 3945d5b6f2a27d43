package family.locator.find.util.crypto;

/**
 * Stands for the app's string cipher. Its algorithm is not in the sources and is not rebuilt
 * here: decrypt hands its input back unchanged. Callers try plain JSON first, so plain locations
 * still parse; a hidden string stays hidden.
 */
public class StringDecryptor {

    public static String decrypt(String input, String key) {
        return input;
    }
}
