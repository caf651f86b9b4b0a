/*
 * Supplies four built-in conversation parameters describing the current user: user name, real
 * name, custom role names, and the departments entry of each department post. Each name carries a
 * $ prefix, for example $fine_username.
 */
package com.solberix.plugin.conversation.param;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: 系统可选参数
 */
@AutoBind
public class SystemParamProvider implements ParamProvider {

    private static final String SYSTEM_PARAM_PREFIX = "$";

    @Override
    public List<ConversationParamBean> getParams(UserAuthority userAuthority) {
        // Any exception while reading user info is logged and yields an empty list, so callers get
        // either all four parameters or none.
        try {
            return Arrays.asList(
                    new ConversationParamBean(SYSTEM_PARAM_PREFIX + "fine_username", userAuthority.getUserName()),
                    new ConversationParamBean(SYSTEM_PARAM_PREFIX + "fine_display_name", userAuthority.getRealName()),
                    new ConversationParamBean(SYSTEM_PARAM_PREFIX + "fine_role", userAuthority.getInfo().getCustomRoleNames()),
                    new ConversationParamBean(SYSTEM_PARAM_PREFIX + "fine_position",
                            userAuthority.getInfo().getDepartmentPosts().stream().
                                    map(d -> d.get("departments")).collect(Collectors.toList()))
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get params error", e);
            return Collections.emptyList();
        }

    }
}
