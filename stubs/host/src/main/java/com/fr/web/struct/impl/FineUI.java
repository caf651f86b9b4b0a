package com.fr.web.struct.impl;

import com.fr.web.struct.AssembleComponent;

/**
 * Host stand-in: the BI platform's FineUI, with only the members the plug-in calls.
 */
public class FineUI extends AssembleComponent {

    public static final FineUI KEY = new FineUI();

    private FineUI() {
    }
}
