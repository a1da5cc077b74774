/*
 * Offers a single value, DEDICATED, the only delivery mode a build can name.
 */
package app.model2;

/**
 * How an app build is delivered; an app is built as its own, dedicated app.
 */
public enum DeliveryMode {
    DEDICATED
}
