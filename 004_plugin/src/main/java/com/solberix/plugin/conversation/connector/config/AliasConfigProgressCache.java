/*
 * Contract for storing, reading and dropping the alias-configuration progress of a subject, keyed
 * by the subject's id.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;

public interface AliasConfigProgressCache {

    void putAliasConfigProgressCache(String subjectId, AliasConfigProgressBean aliasConfigProgressBean);

    AliasConfigProgressBean getAliasConfigProgressCache(String subjectId);

    void removeAliasConfigProgressCache(String subjectId);
}
