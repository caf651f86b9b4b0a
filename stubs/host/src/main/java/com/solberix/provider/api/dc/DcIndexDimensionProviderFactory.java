package com.solberix.provider.api.dc;

/**
 * Host stand-in: the BI platform's DcIndexDimensionProviderFactory, with only the members the plug-in calls.
 */
public class DcIndexDimensionProviderFactory {
    /**
     * The data center's index and dimension provider. The data center is not rebuilt: the sample
     * package's dimensions and indexes (host.SampleDataCenter).
     */
    public static DcIndexDimensionProvider getProvider() {
        return host.SampleDataCenter.INSTANCE;
    }
}
