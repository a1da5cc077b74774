/*
 * Keeps a book's BookFile entries, found by exact name with a linear scan. getFile appends a new
 * entry when none matches, so names stay unique as long as entries are added only through getFile.
 */
package app.publication;

import app.model2.BookFile;

import java.util.ArrayList;

/**
 * The files of a book named in the app definition (its text file, index files ...), by name.
 */
public class BookFileList extends ArrayList<BookFile> {

    /** The file of that name, added when there is none yet. */
    public BookFile getFile(String name) {
        for (BookFile file : this) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        BookFile file = new BookFile(name);
        add(file);
        return file;
    }

    /**
     * Unlike getFile, this only looks and never adds an entry.
     */
    public boolean has(String name) {
        for (BookFile file : this) {
            if (file.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
