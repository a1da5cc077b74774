/*
 * Hands the chat the same default model value that tasks use.
 */
package app.assistant;

/**
 * What the chat asks the AI manager for: the model, empty for the provider's own (as tasks do).
 */
public class AssistantCredentials {
  public static String getCredentials() {
    return AssistantTask.defaultModel();
  }
}
