package com.solberix.common.impl.service.export;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.impl.widget.parameter.Parameters;

/**
 * Host stand-in: the BI platform's ExportParameter, with only the members the plug-in calls.
 */
public class ExportParameter {

    private UserAuthority userAuthority;

    private Parameters parameters;

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public void setUserAuthority(UserAuthority userAuthority) {
        this.userAuthority = userAuthority;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
