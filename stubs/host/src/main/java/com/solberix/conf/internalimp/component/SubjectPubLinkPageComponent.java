package com.solberix.conf.internalimp.component;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's SubjectPubLinkPageComponent, with only the members the plug-in calls.
 */
public class SubjectPubLinkPageComponent extends Component {

    public static final SubjectPubLinkPageComponent KEY = new SubjectPubLinkPageComponent();

    private SubjectPubLinkPageComponent() {
    }
}
