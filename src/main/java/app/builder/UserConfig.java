/*
 * Always reports the app level, because the field is final and has no setter.
 */
package app.builder;

import app.model2.UserLevel;

/**
 * Where the app keeps its user accounts: under the app (the default) or at the top level.
 */
public class UserConfig {
    private final UserLevel userLevel = UserLevel.APP_LEVEL;

    public UserLevel getUserLevel() {
        return userLevel;
    }
}
