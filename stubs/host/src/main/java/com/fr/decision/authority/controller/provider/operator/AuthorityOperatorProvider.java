package com.fr.decision.authority.controller.provider.operator;

import com.fr.decision.authority.controller.AuthorityController;
import com.fr.decision.authority.controller.personnel.PersonnelController;
import com.fr.decision.authority.session.controller.ControllerSession;

/**
 * Host stand-in: the BI platform's AuthorityOperatorProvider, with only the members the plug-in calls.
 */
public interface AuthorityOperatorProvider<T> {

    int getAuthorityEntityType();

    Class<? extends AuthorityController<T>> getControllerInterfaceClass();

    Class<T> getAuthorityDataClass();

    AuthorityController<T> createAuthorityController(ControllerSession controllerSession, PersonnelController personnelController);
}
