package com.fr.platform.scaffold.configuration;

import com.fr.decision.webservice.utils.controller.EntryController;
import com.fr.decision.webservice.utils.controller.UserController;

/**
 * Host stand-in: the BI platform's factory of per-user controllers, with only the members the
 * plug-in calls.
 */
public class ControllerFactoryProvider {

    /**
     * The controller through which the given user reads users.
     */
    public EntryController getEntryController(String userId) {
        return new EntryController();
    }

    public UserController getUserController(String userId) {
        return new UserController();
    }
}
