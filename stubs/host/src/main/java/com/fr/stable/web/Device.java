package com.fr.stable.web;

/**
 * Host stand-in: the BI platform's Device, with only the members the plug-in calls.
 */
public class Device {

    private final boolean mobile;

    public Device(boolean mobile) {
        this.mobile = mobile;
    }

    public boolean isMobile() {
        return mobile;
    }
}
