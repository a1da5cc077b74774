package app.model2;

/**
 * The publishing settings of an app build.
 */
public class PublicationSettings {
}
