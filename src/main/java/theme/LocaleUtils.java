/*
 * Decides right-to-left writing from the language part of a code, checked against a fixed set.
 */
package theme;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Facts about language codes.
 */
public class LocaleUtils {
    private static final Set RTL_LANGUAGES = new HashSet(Arrays.asList(
        "ar", "arc", "dv", "fa", "he", "iw", "ku", "ps", "sd", "syr", "ug", "ur", "yi"));

    /**
     * True for a language written right to left; the code may carry a region or script, as in
     * "ar-EG".
     */
    public static boolean isRtl(String locale) {
        if (locale == null) {
            return false;
        }
        // The part before the first - or _ is lowercased, so "AR_eg" gives "ar" and is right to
        // left; an empty code gives "" and is not.
        String language = locale.split("[-_]")[0].toLowerCase();
        return RTL_LANGUAGES.contains(language);
    }
}
