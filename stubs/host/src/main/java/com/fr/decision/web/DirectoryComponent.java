package com.fr.decision.web;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's DirectoryComponent, with only the members the plug-in calls.
 */
public class DirectoryComponent extends Component {

    public static final DirectoryComponent KEY = new DirectoryComponent();

    private DirectoryComponent() {
    }
}
