package com.fr.decision.web;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's UserComponent, with only the members the plug-in calls.
 */
public class UserComponent extends Component {

    public static final UserComponent KEY = new UserComponent();

    private UserComponent() {
    }
}
