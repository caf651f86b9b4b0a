package com.solberix.data.fusion.impl.component;

import com.fr.web.struct.Component;

/**
 * Host stand-in: the BI platform's ModelComponent, with only the members the plug-in calls.
 */
public class ModelComponent extends Component {

    /**
     * The host page component that plug-in resources attach to.
     */
    public static final ModelComponent KEY = new ModelComponent();
}
