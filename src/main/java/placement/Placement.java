/*
 * Immutable placement of one image or video: a Position, a reference string and a caption, all
 * fixed at construction.
 */
package placement;

import app.util.StringUtils;

/**
 * Where an image or video is placed in the text: at the top or bottom of the chapter, or before
 * or after the verse it refers to, with an optional caption.
 */
public class Placement {
    public enum Position {
        TOP("top"),
        BEFORE("before"),
        AFTER("after"),
        BOTTOM("bottom");

        /**
         * Lowercase text of each position, for example "before" for BEFORE.
         */
        private final String code;

        Position(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    private final Position position;
    private final String reference;
    private final String caption;

    public Placement(Position position, String reference, String caption) {
        this.position = position;
        this.reference = reference;
        this.caption = caption;
    }

    public Position getPosition() {
        return this.position;
    }

    public String getReference() {
        return this.reference;
    }

    public String getCaption() {
        return this.caption;
    }

    /**
     * The constructor accepts any caption, null included, so this is the check to make before
     * showing one.
     */
    public boolean hasCaption() {
        return StringUtils.isNotEmpty(this.caption);
    }
}
