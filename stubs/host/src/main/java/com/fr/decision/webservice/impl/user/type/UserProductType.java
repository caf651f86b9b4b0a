package com.fr.decision.webservice.impl.user.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's UserProductType, with only the members the plug-in calls. The
 * registered product types are kept in registration order.
 */
public class UserProductType {

    private static final List<UserProductType> TYPES = new ArrayList<>();

    public static synchronized void registerUserProductType(UserProductType type) {
        if (type != null && !TYPES.contains(type)) {
            TYPES.add(type);
        }
    }

    public static synchronized UserProductType[] getTypes() {
        return TYPES.toArray(new UserProductType[0]);
    }

    public static synchronized void reset() {
        TYPES.clear();
    }
}
