/*
 * Three separate marker objects built from F_2 with the names NULL, UNINITIALIZED and DONE.
 */
package app.flow;

import q0.F_2;

public abstract class FlowSentinels {
    public static final F_2 NULL_MARKER = new F_2("NULL");
    public static final F_2 UNINITIALIZED_MARKER = new F_2("UNINITIALIZED");
    public static final F_2 DONE_MARKER = new F_2("DONE");
}
