/*
 * Extends the inherited assistant settings with a name, a title and a prompt that falls back from
 * the task text to the title.
 */
package app.assistant;

import app.model2.LocaleEntry;
import app.publication.Reference;

/**
 * One task of the assistant: its name, its title, its task text (the prompt it sends, with the
 * %reference%, %book%, %chapter%, %verses% and %biblical-language% placeholders; the task list
 * shows the title, else this prompt filled), and where it applies (the filter it inherits).
 */
public class AssistantTask extends AssistantSettings {
  private final LocaleEntry name = new LocaleEntry();
  private final LocaleEntry title = new LocaleEntry();

  public LocaleEntry getName() {
    return name;
  }

  public LocaleEntry getTitle() {
    return title;
  }

  public void setTaskText(String value) {
    // Sets only the default-language text; the other languages are left as they were.
    getTaskText().putText(LocaleEntry.DEFAULT_LANGUAGE, value);
  }

  /**
   * The prompt in the language: the task text, else the title.
   */
  public String getPrompt(String language) {
    String prompt = getTaskText().getText(language);
    // An empty or missing task text in that language falls back to the title, and a missing title
    // to the empty string, so the result is never null.
    if (prompt == null || prompt.isEmpty()) {
      prompt = title.getText(language);
    }
    return prompt != null ? prompt : "";
  }

  public boolean matches(Reference r) {
    return matchesReference(r);
  }

  /**
   * Tasks ask for the provider's own model.
   */
  public String getModel() {
    return defaultModel();
  }

  /**
   * The empty model: the provider's own.
   */
  public static String defaultModel() {
    return "";
  }
}
