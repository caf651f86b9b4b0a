/*
 * Shared base for the two ChatBI user product types. Limits count as switched on only when the
 * subclass's licensed maximum is nonzero. A user then qualifies as an admin only if the subclass
 * allows admins; any other user qualifies by carrying an extra property whose key begins with the
 * subclass's product key.
 */
package com.solberix.plugin.conversation.user;

import com.fr.decision.authority.data.User;
import com.fr.decision.authority.data.extra.ExtraPropertyKey;
import com.fr.decision.webservice.impl.user.type.AbstractBIUserProductType;
import com.fr.decision.webservice.v10.user.UserService;

import java.util.Map;

public abstract class AbstractChatBIUserProductType extends AbstractBIUserProductType {

    @Override
    public boolean isNoLimitEditOpen() {
        return allowMax() != 0;
    }

    /**
     * The setting comes only from the license, so this always throws.
     */
    public void setNoLimitEditOpen(boolean bl) throws Exception {
        throw new UnsupportedOperationException("chat bi design user setting depends on lic");
    }

    @Override
    public boolean checkUserAvailable(User user) {

        if (!isNoLimitEditOpen()) {
            //没开限制就是都可用
            return true;
        }

        if (UserService.getInstance().isAdmin(user.getId())) {
            return adminAvailable();
        }

        //判断是否有 ChatBI 关联的
        Map<ExtraPropertyKey, Object> extraPropertyMap = user.getExtraPropertyMap();
        for (Map.Entry<ExtraPropertyKey, Object> entry : extraPropertyMap.entrySet()) {
            if (entry.getKey().getKey().startsWith(transProductKey().getKey())) {
                return true;
            }
        }

        return false;
    }
}
