package app.publication;

import java.util.ArrayList;

/**
 * Books in an order the caller builds, e.g. the quizzes one must pass first.
 */
public class EntityList extends ArrayList {

    public boolean contains(Publication publication) {
        return super.contains(publication);
    }

    public void insert(int index, Publication publication) {
        add(index, publication);
    }
}
