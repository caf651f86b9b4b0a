package com.fr.decision.webservice.impl.privilege;

import com.fr.decision.webservice.impl.privilege.external.AbstractExternalPrivilegeType;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * Host stand-in: the BI platform's RoleTypePrivilegeProcessFactory, with only the members the plug-in calls.
 */
public class RoleTypePrivilegeProcessFactory {

    private static final Set<AbstractExternalPrivilegeType<?>> EXTERNAL_TYPES = new CopyOnWriteArraySet<>();

    public static void registerExternalPrivilegeType(AbstractExternalPrivilegeType<?> type) {
        if (type != null) {
            EXTERNAL_TYPES.add(type);
        }
    }

    public static void unregisterExternalPrivilegeType(AbstractExternalPrivilegeType<?> type) {
        EXTERNAL_TYPES.remove(type);
    }
}
