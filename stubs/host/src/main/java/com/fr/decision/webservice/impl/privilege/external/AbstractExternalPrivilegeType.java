package com.fr.decision.webservice.impl.privilege.external;

import com.fr.decision.authority.controller.DefaultExternalAuthorityController;
import com.fr.decision.authority.data.BaseAuthority;

/**
 * Host stand-in: the BI platform's AbstractExternalPrivilegeType, with only the members the plug-in calls.
 */
public abstract class AbstractExternalPrivilegeType<T> {

    protected abstract Class<? extends DefaultExternalAuthorityController<? extends BaseAuthority>> externalAuthorityControllerClass();

    public abstract String externalType();

    public abstract Class<T> externalClass();

    public abstract String externalPrivilegeLocaleKey();
}
