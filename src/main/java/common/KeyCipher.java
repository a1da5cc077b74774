/*
 * The constructor keeps no state, and a null text decodes to null.
 */
package common;

/**
 * Stands where the stored service credentials are decoded: decode hands back the text it is
 * given unchanged, so the credentials sent are the stored values.
 */
public class KeyCipher {
    public KeyCipher(String key) {
    }

    public String decode(String text) {
        return text;
    }
}
