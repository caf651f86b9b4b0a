package com.fr.decision.solberix.data.user.type;

import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;

/**
 * Host stand-in: the BI platform's BIViewKey, with only the members the plug-in calls.
 */
public class BIViewKey extends UserProductTypeKey {

    public static final BIViewKey KEY = new BIViewKey();

    /**
     * The product type value of the host's BI view users.
     */
    public static final int TYPE = 4;

    @Override
    public String getKey() {
        return "user_product_type.platform.bi_view";
    }
}
