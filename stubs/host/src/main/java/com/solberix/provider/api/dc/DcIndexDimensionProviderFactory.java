package com.solberix.provider.api.dc;

import host.NeutralStandIn;

/**
 * Host stand-in: the BI platform's DcIndexDimensionProviderFactory, with only the members the plug-in calls.
 */
public class DcIndexDimensionProviderFactory {
    /**
     * The data center's index and dimension provider. The data center is not rebuilt: a neutral
     * stand-in that knows no index or dimension.
     */
    public static DcIndexDimensionProvider getProvider() {
        return NeutralStandIn.of(DcIndexDimensionProvider.class);
    }
}
