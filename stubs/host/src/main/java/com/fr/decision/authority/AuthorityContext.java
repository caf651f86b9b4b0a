package com.fr.decision.authority;

import com.fr.decision.authority.controller.AuthorityController;

import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.authority.controller.UserController;
import com.fr.decision.authority.controller.UserControllerImpl;
import com.fr.decision.authority.session.controller.ControllerSession;
import com.fr.stable.db.session.DAOSession;
import com.fr.stable.db.session.DAOSessionStore;
import com.fr.stable.db.transaction.TransactionProvider;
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

    /**
     * The authority layer's own DB session (users' extra properties), its transaction control and the user
     * controller over it.
     */
    private final DAOSessionStore sessionStore = new DAOSessionStore(new DAOSession());

    private final UserControllerImpl userController = new UserControllerImpl(new ControllerSession(sessionStore.getSession()));

    public UserController getUserController() {
        return userController;
    }

    /**
     * The implementation behind an interface of the authority layer: the transaction provider (a
     * DAOSessionStore) or the user controller; null for any other type.
     */
    public <T> T unWrap(Class<T> type) {
        if (type == TransactionProvider.class || type == DAOSessionStore.class) {
            return type.cast(sessionStore);
        }
        if (type == UserController.class || type == UserControllerImpl.class) {
            return type.cast(userController);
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
