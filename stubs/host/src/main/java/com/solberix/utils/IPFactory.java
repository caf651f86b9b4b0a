package com.solberix.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host stand-in: the BI platform's IPFactory, with only the members the plug-in calls.
 */
public class IPFactory {
    public static final IPFactory INSTANCE = new IPFactory();

    /**
     * The address of this machine, or 127.0.0.1 when it can not be resolved.
     */
    public String getServerIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
