package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.booklist.DataSource;

import org.junit.Test;

/** A copied reader state holds its own settings, equal to the source until one changes. */
public class ReaderStateTest {

    @Test
    public void copyHasEqualButOwnSettings() {
        ReaderState state = new ReaderState(DataSource.TWO_PANE);
        state.getEntries().addMainEntry("JHN.3.16");
        state.getSettings().setValue("font-size", "20");
        state.getSettings().setBool("show-verse-numbers", true);

        ReaderState copy = new ReaderState(state);
        assertTrue(copy.equals(state));
        assertEquals(20, copy.getSettings().getInt("font-size"));

        copy.getSettings().setValue("font-size", "22");
        assertFalse(copy.equals(state));
        assertEquals("20", state.getSettings().getString("font-size"));
    }
}
