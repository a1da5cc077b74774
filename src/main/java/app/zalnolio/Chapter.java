/*
 * Pairs a chapter number with its own LineList. A number of zero or below marks the chapter as
 * unnumbered, so no chapter marker is written for it.
 */
package app.zalnolio;

public class Chapter {
  
  private final int number;
  private final LineList lines;
  
  public Chapter(int number) {
    this.number = number;
    this.lines = new LineList();
  }

  public int getNumber() {
    return this.number;
  }
  
  public LineList getLines() {
    return this.lines;
  }
  
  public boolean isNumbered() {
    return this.number > 0;
  }

}
