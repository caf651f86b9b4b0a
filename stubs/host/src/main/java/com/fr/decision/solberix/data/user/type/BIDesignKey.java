package com.fr.decision.solberix.data.user.type;

import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;

/**
 * Host stand-in: the BI platform's BIDesignKey, with only the members the plug-in calls.
 */
public class BIDesignKey extends UserProductTypeKey {

    public static final BIDesignKey KEY = new BIDesignKey();

    /**
     * The product type value of the host's BI design users.
     */
    public static final int TYPE = 3;

    @Override
    public String getKey() {
        return "user_product_type.platform.bi_design";
    }
}
