package com.fr.decision.web;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's MainComponent, with only the members the plug-in calls.
 */
public class MainComponent extends Component {

    public static final MainComponent KEY = new MainComponent();

    private MainComponent() {
    }
}
