package com.fr.decision.authority;

import com.fr.decision.authority.controller.AuthorityController;

import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.authority.controller.provider.operator.AuthorityOperatorProvider;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's AuthorityContext, with only the members the plug-in calls.
 */
public class AuthorityContext {

    private static final ExtensibleManager extensibleManager = new ExtensibleManager();

    private static final AuthorityContext INSTANCE = new AuthorityContext();

    public static AuthorityContext getInstance() {
        return INSTANCE;
    }

    /**
     * The platform's authority controller, the same one the scaffold configuration hands out.
     */
    public DefaultAuthorityController getAuthorityController() {
        return PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController();
    }

    /**
     * The controller of an external authority type, made by the operator provider registered for
     * that controller interface; null when none is registered.
     */
    @SuppressWarnings("unchecked")
    public <T> AuthorityController<T> getAuthorityController(Class<? extends AuthorityController<T>> controllerInterface) {
        for (AuthorityOperatorProvider<?> provider : extensibleManager.authorityOperatorProviderMap.values()) {
            if (provider.getControllerInterfaceClass() == controllerInterface) {
                return (AuthorityController<T>) provider.createAuthorityController(null, null);
            }
        }
        return null;
    }

    public static void registerExternalAuthorityController(AuthorityOperatorProvider<?> provider) {
        if (provider != null) {
            extensibleManager.authorityOperatorProviderMap.put(provider.getAuthorityEntityType(), provider);
        }
    }

    /**
     * Holds the registered external authority operator providers by entity type.
     */
    private static class ExtensibleManager {
        private final Map<Integer, AuthorityOperatorProvider<?>> authorityOperatorProviderMap = new ConcurrentHashMap<>();
    }
}
