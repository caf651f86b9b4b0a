/*
 * Static helper, used during upgrade, that grants a fixed privilege to a list of users through the
 * platform's AuthorityService.
 */
package com.solberix.plugin.conversation.upgrade.util;

import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.bean.authority.PrivilegeBean;
import com.fr.decision.webservice.bean.authority.PrivilegeDetailBean;
import com.fr.decision.webservice.v10.authority.AuthorityService;
import com.fr.log.FineLoggerFactory;

import java.util.List;

public class ConversationUpgradeActionUtil {

    /**
     * Grants the "plugin-bi-intelligent-qa" privilege to each user, acting as adminId. A failure
     * for one user is logged and the loop continues with the remaining users.
     */
    public static void setUserConversationQaAuthority(List<User> userList, String adminId) {
        for (com.fr.decision.authority.data.User user : userList) {
            try {
                PrivilegeBean privilegeBean = new PrivilegeBean();
                privilegeBean.setId("plugin-bi-intelligent-qa");
                // A new bean is built for each user, always with one detail entry made from the
                // constants 1 and 2, so every user gets the same privilege value.
                privilegeBean.setValues(new PrivilegeDetailBean[]{
                        new PrivilegeDetailBean(1, 2)
                });
                // The carrier type is "user" and the carrier id is that user's id. The call runs
                // as adminId and passes null as the last argument.
                AuthorityService.getInstance().updateAuthorityEntityByCarrier(adminId, "user", user.getId(), privilegeBean, null);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ConversationUpgradeActionUtil] set user ConversationQaAuthority failed for user " + user.getId(), e);
            }
        }
    }
}
