package com.solberix.conf.internalimp.component;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's BusinessConfigureComponent, with only the members the plug-in calls. The host's own web
 * component, reachable only through KEY; the stand-in adds no script or style of its own.
 */
public class BusinessConfigureComponent extends Component {

    public static final BusinessConfigureComponent KEY = new BusinessConfigureComponent();

    private BusinessConfigureComponent() {
    }
}
