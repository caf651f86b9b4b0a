package com.fr.decision.webservice.v10.authority;

import com.fr.decision.webservice.bean.authority.PrivilegeBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the BI platform's AuthorityService, with only the members the plug-in calls.
 */
public class AuthorityService {
    private static final AuthorityService INSTANCE = new AuthorityService();

    /** Privileges given to each carrier ("type:id"), as the host's authority store would keep them. */
    private final Map<String, List<PrivilegeBean>> carrierPrivileges =
            new ConcurrentHashMap<>();

    public static AuthorityService getInstance() {
        return INSTANCE;
    }

    public void updateAuthorityEntityByCarrier(String operatorId, String carrierType, String carrierId,
                                               PrivilegeBean privilegeBean,
                                               Object extra) throws Exception {
        carrierPrivileges.computeIfAbsent(carrierType + ":" + carrierId, key -> new CopyOnWriteArrayList<>())
                .add(privilegeBean);
    }
}
