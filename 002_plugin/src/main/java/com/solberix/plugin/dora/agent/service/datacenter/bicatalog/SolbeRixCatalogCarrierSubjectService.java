/*
 * Materializes BI catalog table resources into a temporary carrier subject and returns the subject
 * id, the datasource-id-to-carrier-table-name map and the schema loaded after materialization. The
 * steps run in a fixed order: ensure the user's analysis root, open an edit session on a fresh
 * carrier id, create the temp subject, materialize the tables into it, then load its schema. The
 * finally block then closes the session and removes the subject; a cleanup error is thrown only if
 * the main work succeeded, and is otherwise added as suppressed to the original exception.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Map;

@AutoBind
public class SolbeRixCatalogCarrierSubjectService implements BiCatalogCarrierSubjectService {

    private final ConversationSessionSubjectService sessionSubjectService;

    private final ConversationSubjectService conversationSubjectService;

    private final BiCatalogSubjectTableMaterializeService tableMaterializeService;

    /**
     * Resolves the three collaborators from ConversationContext; the package-private constructor
     * below takes them directly instead.
     */
    public SolbeRixCatalogCarrierSubjectService() {
        this(
                ConversationContext.getBean(ConversationSessionSubjectService.class),
                ConversationContext.getBean(ConversationSubjectService.class),
                ConversationContext.getBean(BiCatalogSubjectTableMaterializeService.class));
    }

    SolbeRixCatalogCarrierSubjectService(ConversationSessionSubjectService sessionSubjectService,
                                       ConversationSubjectService conversationSubjectService,
                                       BiCatalogSubjectTableMaterializeService tableMaterializeService) {
        this.sessionSubjectService = sessionSubjectService;
        this.conversationSubjectService = conversationSubjectService;
        this.tableMaterializeService = tableMaterializeService;
    }

    @Override
    public BiCatalogCarrierMaterializeResultDTO materialize(List<BiCatalogTableResourceDTO> resources, UserAuthority userAuthority) {
        // A random UUID suffix gives each call its own carrier id to open the edit session on.
        String carrierSubjectId = "DORA_BI_CATALOG_PRELOAD_" + RandomUtils.getUUID();
        sessionSubjectService.ensureUserAnalysisRoot(userAuthority);
        // Opened before the try block, so if opening throws, the finally cleanup does not run and
        // no subject has been created yet.
        EditSession editSession = SubjectEditSessionManager.openEditSession(carrierSubjectId, userAuthority, null);
        // Stays null until createTempSubject returns, which tells cleanup to skip subject removal
        // when creation itself failed.
        String createdSubjectId = null;
        RuntimeException operationFailure = null;
        try {
            FineSubjectVO tempSubject = sessionSubjectService.createTempSubject(userAuthority, carrierSubjectId);
            // From here on the id reported by the created subject is used, not carrierSubjectId.
            createdSubjectId = tempSubject.getId();
            Map<String, String> datasourceIdToCarrierTableName = tableMaterializeService.materialize(tempSubject.getId(), resources, userAuthority);
            SubjectSchemaBean carrierSchema = conversationSubjectService.loadAllSubjectSchemaBean(tempSubject.getId(), userAuthority);
            return BiCatalogCarrierMaterializeResultDTO.builder()
                    .carrierSubjectId(tempSubject.getId())
                    .datasourceIdToCarrierTableName(datasourceIdToCarrierTableName)
                    .carrierSchema(carrierSchema)
                    .build();
        } catch (RuntimeException e) {
            // Remembered so the finally block can attach a cleanup error to it instead of
            // replacing it.
            operationFailure = e;
            throw e;
        } finally {
            // The carrier subject is temporary: always close the session and remove it
            RuntimeException cleanupFailure = cleanCarrierSubject(editSession, createdSubjectId, userAuthority);
            // Example: if materialize throws and removeTempSubject also throws, the materialize
            // exception propagates with the removal error suppressed; if only cleanup fails, the
            // cleanup error is thrown and the built result is discarded.
            if (cleanupFailure != null) {
                if (operationFailure == null) {
                    throw cleanupFailure;
                }
                operationFailure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * Attempts both cleanup steps even when the first fails, and returns the first failure with
     * any later one added as suppressed, or null when both succeed or are skipped.
     */
    private RuntimeException cleanCarrierSubject(EditSession editSession, String subjectId, UserAuthority userAuthority) {
        RuntimeException cleanupFailure = null;
        if (editSession != null && userAuthority != null) {
            try {
                // Any exception here, checked ones included, is logged and wrapped in an
                // IllegalStateException so the method can hand back a RuntimeException.
                SubjectEditSessionManager.closeEditSession(editSession, userAuthority.getUserId(), userAuthority);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Close BI catalog carrier edit session failed, editSessionId={}", editSession.getEditSessionId(), e);
                cleanupFailure = new IllegalStateException("Close BI catalog carrier edit session failed", e);
            }
        }
        if (subjectId != null && userAuthority != null) {
            try {
                sessionSubjectService.removeTempSubject(userAuthority, subjectId);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Remove BI catalog carrier subject failed, subjectId={}", subjectId, e);
                if (cleanupFailure == null) {
                    cleanupFailure = e;
                } else {
                    cleanupFailure.addSuppressed(e);
                }
            }
        }
        return cleanupFailure;
    }
}
