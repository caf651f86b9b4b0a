/*
 * Typed controller contract for ConversationAuthority, referenced by the provider and privilege
 * type.
 */
package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.controller.DefaultExternalAuthorityController;

public interface ConversationAuthorityController extends DefaultExternalAuthorityController<ConversationAuthority> {
}
