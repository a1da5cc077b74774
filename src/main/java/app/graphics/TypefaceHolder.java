/*
 * Holds up to four typeface variants of one font family in separate fields, each set on its own.
 * The has methods report whether a styled variant was set, so a caller can tell an absent face
 * from a present one.
 */
package app.graphics;

import android.graphics.Typeface;

/**
 * The faces of one font family: regular, bold, italic and bold italic. A face the family lacks
 * stays null (a null regular face means the platform's default).
 */
public class TypefaceHolder {
    private Typeface regular;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    public Typeface getRegular() {
        return regular;
    }

    public void setRegular(Typeface regular) {
        this.regular = regular;
    }

    public Typeface getBold() {
        return bold;
    }

    public void setBold(Typeface bold) {
        this.bold = bold;
    }

    /**
     * True only while bold is non-null. The regular face has no such test, because a null regular
     * face still stands for the platform's default.
     */
    public boolean hasBold() {
        return bold != null;
    }

    public Typeface getItalic() {
        return italic;
    }

    public void setItalic(Typeface italic) {
        this.italic = italic;
    }

    public boolean hasItalic() {
        return italic != null;
    }

    public Typeface getBoldItalic() {
        return boldItalic;
    }

    public void setBoldItalic(Typeface boldItalic) {
        this.boldItalic = boldItalic;
    }

    public boolean hasBoldItalic() {
        return boldItalic != null;
    }
}
