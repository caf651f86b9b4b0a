package com.fr.decision.web;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's PrivilegeComponent, with only the members the plug-in calls.
 */
public class PrivilegeComponent extends Component {

    public static final PrivilegeComponent KEY = new PrivilegeComponent();

    private PrivilegeComponent() {
    }
}
