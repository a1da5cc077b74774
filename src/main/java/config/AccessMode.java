/*
 * Three modes, read from the access-mode setting by AppConfig.setValue.
 */
package config;

/**
 * How users get access to the app: freely, by registering their details, or only with an access
 * code given for their device.
 */
public enum AccessMode {
    OPEN,
    REGISTRATION,
    CODE_REQUIRED
}
