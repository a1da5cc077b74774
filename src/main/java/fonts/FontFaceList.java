/*
 * Holds the app's font faces as a list and answers lookups over it: finding a face by family,
 * weight and style, taking the first face as the default, and listing the distinct family names.
 * Every lookup scans the list from front to back, so the order of the faces decides which match
 * wins. The Viewer flag is stored alongside the faces, and no method here reads it.
 */
package fonts;

import java.util.ArrayList;
import java.util.List;

/** The fonts of the app, in the order of the app definition; the first is the default font. */
public class FontFaceList extends ArrayList<FontFace> {

    /** Whether these fonts are shown in the Gecko web viewer (it renders font features the system web view lacks). */
    public static class Viewer {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final Viewer viewer = new Viewer();

    public Viewer getViewer() {
        return viewer;
    }

    /**
     * Returns the first face whose matches call accepts all three values, or null when none does;
     * getFontFace and hasFace both go through this method.
     */
    public FontFace findFace(String family, String weight, String style) {
        for (FontFace face : this) {
            if (face.matches(family, weight, style)) {
                return face;
            }
        }
        return null;
    }

    public FontFace getFontFace(String family, String weight, String style) {
        return findFace(family, weight, style);
    }

    public boolean hasFace(String family, String weight, String style) {
        return findFace(family, weight, style) != null;
    }

    public FontFace getDefault() {
        // An empty list has no default, so this gives null rather than throwing.
        return isEmpty() ? null : get(0);
    }

    public boolean hasDefault() {
        return !isEmpty();
    }

    public FontFace getDefaultFont() {
        return getDefault();
    }

    /** The font families, each once, in order. */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (FontFace face : this) {
            // Families are compared exactly here, so case matters, unlike in contains: "Arial" and
            // "arial" count as two names, and a null family is kept once.
            if (!names.contains(face.getFamily())) {
                names.add(face.getFamily());
            }
        }
        return names;
    }

    /** The number of font families (faces of one family count once). */
    public int getCount() {
        return getNames().size();
    }

    /** Whether a face of the family is installed. */
    public boolean contains(String family) {
        for (FontFace face : this) {
            // Faces without a family are skipped, and the comparison ignores case.
            if (face.getFamily() != null && face.getFamily().equalsIgnoreCase(family)) {
                return true;
            }
        }
        return false;
    }
}
