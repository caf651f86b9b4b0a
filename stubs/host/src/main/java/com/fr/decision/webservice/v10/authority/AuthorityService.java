package com.fr.decision.webservice.v10.authority;

/**
 * Host stand-in: the BI platform's AuthorityService, with only the members the plug-in calls.
 */
public class AuthorityService {
    private static final AuthorityService INSTANCE = new AuthorityService();

    /** Privileges given to each carrier ("type:id"), as the host's authority store would keep them. */
    private final java.util.Map<String, java.util.List<com.fr.decision.webservice.bean.authority.PrivilegeBean>> carrierPrivileges =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static AuthorityService getInstance() {
        return INSTANCE;
    }

    public void updateAuthorityEntityByCarrier(String operatorId, String carrierType, String carrierId,
                                               com.fr.decision.webservice.bean.authority.PrivilegeBean privilegeBean,
                                               Object extra) throws Exception {
        carrierPrivileges.computeIfAbsent(carrierType + ":" + carrierId, key -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(privilegeBean);
    }
}
