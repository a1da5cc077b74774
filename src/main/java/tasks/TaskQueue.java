package tasks;

import java.util.ArrayList;

/**
 * The tasks waiting to run for the app.
 */
public class TaskQueue extends ArrayList {
}
