/*
 * Two modes: a still picture, or pan and zoom between two points.
 */
package app.settings;

/** Whether a page's picture is panned and zoomed (Ken Burns) while its audio plays. */
public enum KenBurnsMode {
    NONE,
    PAN_ZOOM
}
