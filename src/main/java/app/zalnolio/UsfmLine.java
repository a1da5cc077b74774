/*
 * Holds one USFM line: a marker fixed at construction, and text that stays null until setText is
 * called.
 */
package app.zalnolio;

public class UsfmLine {
  
  private final String marker;
  private String text;
  
  public UsfmLine(String marker) {
    this.marker = marker;
  }
  
  public String getMarker() {
    return this.marker;
  }

  public String getText() {
    return this.text;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
}
