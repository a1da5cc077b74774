package app.access;

/**
 * The rule that opens a publication: none, an access code, or the completion of another
 * publication. A CODE rule stays locked until unlocked by its code; no code is made here.
 */
public class AccessRule {
    public enum Type {
        NONE,
        CODE,
        AFTER
    }

    private Type type = Type.NONE;
    private String afterPublicationId = "";
    private boolean unlocked = false;
    private boolean completed = false;

    public Type getType() {
        return type;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public String getAfterPublicationId() {
        return afterPublicationId;
    }

    public boolean isCompleted() {
        return completed;
    }
}
