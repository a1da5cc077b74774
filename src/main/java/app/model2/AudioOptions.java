package app.model2;

/**
 * The audio options of an app build.
 */
public class AudioOptions {
}
