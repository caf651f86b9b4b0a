/*
 * Decides whether a user's authorities satisfy the authority types named by a
 * ConversationVisitRefer.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;

public interface ConversationHttpAuthService {

    boolean hasAuth(UserAuthority userAuthority, ConversationVisitRefer visitRefer);
}
