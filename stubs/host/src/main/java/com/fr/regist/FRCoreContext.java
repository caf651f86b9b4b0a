package com.fr.regist;

/**
 * Host stand-in: the BI platform's FRCoreContext, with only the members the plug-in calls.
 */
public class FRCoreContext {

    private static final License LICENSE = new License();

    private static final LicCache LIC_CACHE = new LicCache();

    public static License getLicense() {
        return LICENSE;
    }

    public static LicCache getLicCache() {
        return LIC_CACHE;
    }
}
