package com.fr.decision.webservice.impl.user.type;

import com.fr.decision.authority.data.User;
import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;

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

    /**
     * The registered type with this value; an unregistered value gives a plain type of that value.
     */
    public static synchronized UserProductType fromInteger(int value) {
        for (UserProductType type : TYPES) {
            if (type.getTypeValue() == value) {
                return type;
            }
        }
        return new UserProductType() {
            @Override
            public int getTypeValue() {
                return value;
            }
        };
    }

    /**
     * The registered type whose product key is this key; otherwise a plain type of that key.
     */
    public static synchronized UserProductType fromKey(UserProductTypeKey key) {
        for (UserProductType type : TYPES) {
            if (key != null && type.transProductKey() != null && key.getKey().equals(type.transProductKey().getKey())) {
                return type;
            }
        }
        return new UserProductType() {
            @Override
            public UserProductTypeKey transProductKey() {
                return key;
            }
        };
    }

    public int getTypeValue() {
        return 0;
    }

    /**
     * The number of users of this type that the licence allows; the stand-in grants none.
     */
    public int allowMax() {
        return 0;
    }

    /**
     * Whether the number of users of this type is limited.
     */
    public boolean isNoLimitEditOpen() {
        return allowMax() != 0;
    }

    public boolean adminAvailable() {
        return true;
    }

    public UserProductTypeKey transProductKey() {
        return null;
    }

    /**
     * The licence sets how many users may be of this type: where it allows none (the stand-in
     * holds no licence) no user is; otherwise only users that hold the type's key.
     */
    public boolean checkUserAvailable(User user) {
        if (allowMax() == 0) {
            return false;
        }
        UserProductTypeKey key = transProductKey();
        return user != null && key != null && user.getExtraPropertyMap() != null
                && user.getExtraPropertyMap().keySet().stream().anyMatch(k -> k.getKey().startsWith(key.getKey()));
    }

    public static synchronized UserProductType[] getTypes() {
        return TYPES.toArray(new UserProductType[0]);
    }

    public static synchronized void reset() {
        TYPES.clear();
    }
}
