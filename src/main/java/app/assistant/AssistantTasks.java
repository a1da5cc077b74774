/*
 * An ordered task list; addTask appends a new task and returns it for the caller to fill in.
 */
package app.assistant;

import java.util.ArrayList;

import app.publication.Bible;

/**
 * The tasks of the assistant in the order the app definition lists them.
 */
public class AssistantTasks extends ArrayList<AssistantTask> {
  public AssistantTask addTask() {
    AssistantTask task = new AssistantTask();
    add(task);
    return task;
  }

  /**
   * A removed Bible leaves the book collections of every task.
   */
  public void removeBook(Bible bible) {
    for (AssistantTask task : this) {
      // Takes the Bible out of each task's verses collection.
      task.getVerses().remove(bible);
    }
  }
}
