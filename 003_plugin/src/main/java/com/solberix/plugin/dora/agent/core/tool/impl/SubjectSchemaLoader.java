/*
 * Loads a subject's schema and narrows it to what one user may see. The full schema is read with a
 * constructed admin authority, then BIAdaptUtils.filterAuthorizedFields applies the caller's
 * authority. A blank id, a missing authority, a null schema, a null filter result or any exception
 * all produce an empty Optional rather than a throw.
 */
package com.solberix.plugin.dora.agent.core.tool.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;

public class SubjectSchemaLoader {

    public static Optional<SubjectSchemaBean> load(String subjectId, UserAuthority userAuthority) {
        if (subjectId == null || subjectId.isEmpty()) {
            FineLoggerFactory.getLogger().error("SubjectSchemaLoader: subjectId is null or empty");
            return Optional.empty();
        }
        // The authority is required because it is the only thing narrowing the admin-level read
        // below.
        if (userAuthority == null) {
            FineLoggerFactory.getLogger().error(
                    "SubjectSchemaLoader: user authority is missing for subjectId={}", subjectId
            );
            return Optional.empty();
        }
        try {
            ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
            // The read uses admin authority, so the whole schema is loaded first and per-user
            // restriction happens only in the filtering step.
            SubjectSchemaBean allSchema = subjectService.loadPlainSubjectSchemaBean(
                    subjectId, UserAuthorityUtil.constructAdminAuthority()
            );
            // A null schema returns empty without a log entry, unlike the other failure paths.
            if (allSchema == null) {
                return Optional.empty();
            }
            SubjectSchemaBean filtered = BIAdaptUtils.filterAuthorizedFields(allSchema, userAuthority);
            return Optional.ofNullable(filtered);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "SubjectSchemaLoader: failed to load schema for subjectId={}", subjectId, e
            );
            return Optional.empty();
        }
    }
}
