package app.model2;

/**
 * The bundle details of an app build.
 */
public class BundleInfo {
}
