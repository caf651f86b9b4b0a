package com.fr.decision.authority.controller;

import com.fr.decision.authority.session.controller.ControllerSession;

/**
 * Host stand-in: the BI platform's UserControllerImpl, with only the members the plug-in calls. The user
 * controller over the authority layer's DB session.
 */
public class UserControllerImpl extends UserController {

    private final ControllerSession session;

    public UserControllerImpl(ControllerSession session) {
        this.session = session;
    }

    public ControllerSession getSession() {
        return session;
    }
}
