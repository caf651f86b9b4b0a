package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.data.BaseAuthority;

/**
 * The authority item of Q&amp;A: one per subject, identified by the subject id.
 */
public class ConversationAuthority extends BaseAuthority {

    private String id;

    public ConversationAuthority() {
    }

    public ConversationAuthority(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
