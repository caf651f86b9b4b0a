/*
 * Resolves an AgentProvider by name from the beans registered in ConversationContext. A
 * lowercase-keyed map is built once at construction, and lookups fall back to "coze" when no name
 * is given.
 */
package com.solberix.plugin.conversation.service.provider;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.stable.StringUtils;

import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class AgentProviderFactory {

    private static final String DEFAULT_PROVIDER = "coze";

    private final Map<String, AgentProvider> providerCache;

    public AgentProviderFactory() {
        // Providers with empty names are dropped. Two providers whose names match ignoring case
        // make toMap throw IllegalStateException during construction.
        this.providerCache = ConversationContext.getBeans(AgentProvider.class).stream()
                .filter(provider -> StringUtils.isNotEmpty(provider.getProviderName()))
                .collect(Collectors.toMap(p -> p.getProviderName().toLowerCase(), p -> p));
    }

    public AgentProvider getProvider(String version) {
        if (StringUtils.isEmpty(version)) {
            version = DEFAULT_PROVIDER;
        }

        // Lowercasing matches the map keys, so "Coze" and "COZE" both find the "coze" entry.
        String ver = version.toLowerCase();

        AgentProvider provider = providerCache.get(ver);
        if (null != provider) {
            return provider;
        }

        // Unknown names, including the default when no "coze" bean exists, fail with the available
        // keys listed, e.g. "Provider not found: x. Available providers: coze".
        throw new RuntimeException("Provider not found: " + ver +
                ". Available providers: " + String.join(", ", providerCache.keySet()));
    }
}
