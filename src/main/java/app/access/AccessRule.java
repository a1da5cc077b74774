/*
 * Derives a publication's access rule from its quiz; a publication that is not a quiz always
 * reports NONE, not unlocked, not completed and an empty after-id. Every getter reads the quiz
 * again on each call, so the rule follows the quiz's current state rather than a snapshot.
 */
package app.access;

import app.publication.Publication;
import quiz.AccessType;
import quiz.Quiz;

/**
 * The rule that opens a publication: none, an access code, or the completion of another
 * publication. A quiz's rule is its settings "access-type" (code, after) and "access-after" (the
 * quiz to complete first). A CODE rule stays locked until unlocked by its code; no code is made here.
 */
public class AccessRule {
    public enum Type {
        NONE,
        CODE,
        AFTER
    }

    private final Publication publication;

    public AccessRule(Publication publication) {
        this.publication = publication;
    }

    /**
     * Null for any publication that is not a quiz; every getter checks this first.
     */
    private Quiz quiz() {
        return Publication.isQuiz(publication) ? publication.getQuiz() : null;
    }

    public Type getType() {
        AccessType type = quiz() != null ? quiz().getAccessType() : null;
        // Any access type other than CODE or AFTER, including a null one, maps to NONE.
        return type == AccessType.CODE ? Type.CODE : type == AccessType.AFTER ? Type.AFTER : Type.NONE;
    }

    /** True once the quiz's "access-code" was entered (QuizDatabase.saveUnlock marks it finished). */
    public boolean isUnlocked() {
        return quiz() != null && quiz().isFinished();
    }

    public String getAfterPublicationId() {
        return quiz() != null ? quiz().getAccessAfter() : "";
    }

    /** True once a score of the quiz is recorded: it has been answered to its end. */
    public boolean isCompleted() {
        return quiz() != null && quiz().hasScores();
    }
}
