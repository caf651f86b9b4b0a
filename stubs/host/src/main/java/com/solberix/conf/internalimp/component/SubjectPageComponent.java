package com.solberix.conf.internalimp.component;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's SubjectPageComponent, with only the members the plug-in calls.
 */
public class SubjectPageComponent extends Component {

    /**
     * The host page component that plug-in resources attach to.
     */
    public static final SubjectPageComponent KEY = new SubjectPageComponent();
}
