/*
 * Contract for sources that supply conversation parameters computed from a user's authority.
 */
package com.solberix.plugin.conversation.param;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;

public interface ParamProvider {

    List<ConversationParamBean> getParams(UserAuthority userAuthority);
}
