/*
 * An ordered list of providers. add creates and appends a provider, and getSelected picks the one
 * a manager should use.
 */
package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;

/**
 * The AI providers of the assistant in the order the app definition lists them.
 */
public class AIProviderList extends ArrayList<AIProvider> {
    /**
     * Adds a provider for the service and returns it, so the reader can fill it.
     */
    public AIProvider add(AIProviderService service) {
        AIProvider provider = new AIProvider(service);
        add(provider);
        return provider;
    }

    /**
     * The first enabled provider with a known service, or null.
     */
    public AIProvider getSelected() {
        for (AIProvider provider : this) {
            // A provider with a null service is passed over, as is a disabled one. An empty list,
            // or one where none qualifies, gives null.
            if (provider.isEnabled() && provider.getProviderService() != null) {
                return provider;
            }
        }
        return null;
    }
}
