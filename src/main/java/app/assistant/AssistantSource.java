/*
 * Holds the assistant part of the app definition and answers what the chat and task screens need.
 * Enablement is layered. The assistant needs its own flag and a selected provider; chat also needs
 * chat-enabled; follow-ups need chat plus follow-up-enabled. Several getters are aliases for the
 * same provider, task list or entry. Prompts are built by substituting placeholders into the
 * question-format setting, and buildPrompt needs setSession to be called first.
 */
package app.assistant;

import app.builder.AppSession;
import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.util.StringUtils;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderList;

/**
 * The assistant of the app definition: whether it is on, its AI providers, its tasks, the texts of
 * its pages (headings, footers, chat title and placeholder), its instructions (the system message)
 * and its settings (chat-enabled, follow-up-enabled, keep-history, assistant-pane, question-format
 * ...).
 */
public class AssistantSource {
  /**
   * Starts on, so unless the definition turns it off, the assistant depends only on a provider
   * being selected.
   */
  private boolean enabled = true;
  /**
   * When false, getSystemMessage sends nothing even if instructions exist.
   */
  private boolean defaultRole = true;
  private final Catalog settings = new Catalog();
  private final AIProviderList providers = new AIProviderList();
  private final AssistantTasks tasks = new AssistantTasks();
  private final LocaleEntry heading = new LocaleEntry();
  private final LocaleEntry footer = new LocaleEntry();
  private final LocaleEntry chatFooter = new LocaleEntry();
  /**
   * A mutable buffer of the instructions that getText hands out directly, so text appended by a
   * caller shows in isSet and getInstructions.
   */
  private final StringBuilder text = new StringBuilder();
  private AppSession session;

  public void setEnabled(boolean value) {
    enabled = value;
  }

  /**
   * On when the app definition does not turn it off and a provider is enabled.
   */
  public boolean isEnabled() {
    // A provider is still required when enabled is true; with no selected provider, everything
    // that depends on isEnabled is off.
    return enabled && getAiProvider() != null;
  }

  public boolean isChatEnabled() {
    // true is passed as the fallback, so a missing chat-enabled setting leaves chat on whenever
    // the assistant is on.
    return isEnabled() && StringUtils.parseBoolean(settings.getString("chat-enabled"), true);
  }

  public boolean isFollowUpEnabled() {
    return isChatEnabled() && StringUtils.parseBoolean(settings.getString("follow-up-enabled"), true);
  }

  /**
   * Whether a task's messages and reply stay as the chat history, for the follow-up questions.
   */
  public boolean keepsHistory() {
    // Unlike the chat flags, this does not depend on isEnabled.
    return StringUtils.parseBoolean(settings.getString("keep-history"), true);
  }

  public void setDefaultRole(boolean value) {
    defaultRole = value;
  }

  public Catalog getSettings() {
    return settings;
  }

  public String getAssistantPaneId() {
    return settings.getString("assistant-pane");
  }

  public AIProviderList getProviders() {
    return providers;
  }

  /**
   * The first enabled provider, or null.
   */
  public AIProvider getAiProvider() {
    return providers.getSelected();
  }

  public AIProvider getProvider() {
    return getAiProvider();
  }

  /** The assistant's content id: the selected provider's assistant id, "" without one. */
  public String getId() {
    AIProvider provider = getAiProvider();
    return provider != null ? StringUtils.nullToEmpty(provider.getAssistantId()) : "";
  }

  public AIProvider getAssistantConfig() {
    return getAiProvider();
  }

  public AssistantTasks getTasks() {
    return tasks;
  }

  public AssistantTasks getAssistantTasks() {
    return tasks;
  }

  public AssistantTasks getRules() {
    return tasks;
  }

  public AssistantTasks getBookSettings() {
    return tasks;
  }

  public String getPrompt(AssistantTask task, String language) {
    return task.getPrompt(language);
  }

  public LocaleEntry getHeading() {
    return heading;
  }

  public LocaleEntry getTasksHeading() {
    return heading;
  }

  public LocaleEntry getFooter() {
    return footer;
  }

  public LocaleEntry getTaskFooter() {
    return footer;
  }

  public boolean hasTaskFooter() {
    return !footer.isEmpty();
  }

  public LocaleEntry getChatFooter() {
    return chatFooter;
  }

  public boolean hasChatFooter() {
    return !chatFooter.isEmpty();
  }

  public LocaleEntry getChatHeading() {
    return settingText("chat-heading");
  }

  public LocaleEntry getChatTitle() {
    return settingText("chat-title");
  }

  public LocaleEntry getChatPlaceholder() {
    return settingText("chat-placeholder");
  }

  private LocaleEntry settingText(String name) {
    LocaleEntry entry = new LocaleEntry();
    // Builds a fresh entry on each call that holds only the default-language text, so edits to the
    // returned entry are not kept.
    entry.putText(LocaleEntry.DEFAULT_LANGUAGE, settings.getString(name));
    return entry;
  }

  /**
   * The raw text of the assistant element: its instructions.
   */
  public StringBuilder getText() {
    return text;
  }

  public boolean isSet() {
    return text.length() > 0;
  }

  public void setText(String value) {
    // Replaces the text in place, so anyone holding the buffer sees the new value; null clears it.
    text.setLength(0);
    text.append(StringUtils.nullToEmpty(value));
  }

  public String getInstructions() {
    // Trimmed, so instructions of only whitespace give an empty system message, although isSet
    // still reports true.
    return text.toString().trim();
  }

  /**
   * The instructions go as the system message of the chat unless the app definition turns the
   * default role off.
   */
  public String getSystemMessage() {
    return defaultRole ? getInstructions() : "";
  }

  /** The session whose interface language fills %language% in the chat's prompt. */
  public void setSession(AppSession session) {
    this.session = session;
  }

  /**
   * The question as the "question-format" setting words it (%question%, %language%, %content%),
   * or as it is; %content% stands for the assistant's content id.
   */
  public String formatQuestion(String question, String language) {
    return format(question, language, getId());
  }

  /**
   * The chat prompt: the question as formatted, %language% standing for the interface language
   * and %content% for the assistant's content id.
   */
  public String buildPrompt(String question, String contentId) {
    // Requires setSession to have been called. Unlike formatQuestion, the content id is passed in
    // instead of being taken from the provider.
    return format(question, session.getLanguage().getCode(), contentId);
  }

  private String format(String question, String language, String contentId) {
    String format = settings.getString("question-format");
    // An empty or missing format returns the question unchanged.
    if (StringUtils.isEmpty(format)) {
      return question;
    }
    // Every occurrence of each placeholder is replaced. The format Answer in %language%:
    // %question%, with language en and question Why?, gives Answer in en: Why?. A null language or
    // content id becomes empty.
    return format.replace("%question%", question).replace("%language%", StringUtils.nullToEmpty(language))
        .replace("%content%", StringUtils.nullToEmpty(contentId));
  }
}
