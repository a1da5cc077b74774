/*
 * Raw ArrayList of UsfmLine objects. addLine creates, appends and returns a line so the caller can
 * set its text.
 */
package app.zalnolio;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class LineList extends ArrayList {
  
  public UsfmLine addLine(String marker) {
    UsfmLine line = new UsfmLine(marker);
    add(line);
    return line;
  }

}
