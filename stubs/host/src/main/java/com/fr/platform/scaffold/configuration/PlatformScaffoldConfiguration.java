package com.fr.platform.scaffold.configuration;

import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.authority.controller.UserController;

/**
 * Host stand-in: the BI platform's PlatformScaffoldConfiguration, with only the members the plug-in calls.
 */
public class PlatformScaffoldConfiguration {

    private static final ControllerFactoryProvider CONTROLLER_FACTORY_PROVIDER = new ControllerFactoryProvider();

    public static ControllerFactoryProvider getControllerFactoryProvider() {
        return CONTROLLER_FACTORY_PROVIDER;
    }

    private static final PlatformScaffoldDBProvider DB_PROVIDER = new PlatformScaffoldDBProvider();

    public static PlatformScaffoldDBProvider getPlatformScaffoldDBProvider() {
        return DB_PROVIDER;
    }

    /**
     * The platform's DB-backed providers; only the authority context is used.
     */
    public static class PlatformScaffoldDBProvider {
        private final AuthorityContextProvider authorityContextProvider = new AuthorityContextProvider();

        public AuthorityContextProvider getAuthorityContextProvider() {
            return authorityContextProvider;
        }
    }

    /**
     * Gives access to the authority controller.
     */
    public static class AuthorityContextProvider {
        private final AuthorityController authorityController = new AuthorityController();

        public AuthorityController getAuthorityController() {
            return authorityController;
        }

        /**
         * The user controller of the authority layer.
         */
        public UserController getUserController() {
            return AuthorityContext.getInstance().getUserController();
        }
    }

    /**
     * The authority entries of the platform, by id. None are stored here, so removing one only
     * makes sure it is absent.
     */
    public static class AuthorityController extends DefaultAuthorityController {
    }
}
