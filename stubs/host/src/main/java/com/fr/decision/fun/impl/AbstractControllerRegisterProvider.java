package com.fr.decision.fun.impl;

/**
 * Host stand-in: the BI platform's base of a plug-in's controller register. The host serves every
 * controller class that getControllers names.
 */
public abstract class AbstractControllerRegisterProvider {

    public abstract Class<?>[] getControllers();
}
