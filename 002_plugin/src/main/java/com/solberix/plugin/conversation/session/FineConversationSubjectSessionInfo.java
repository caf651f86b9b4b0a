/*
 * Holds the per-subject data of a conversation session: subject id, schema, preload field configs,
 * runtime index overrides, report pool, resident memory size and preload bean. It lazily opens one
 * edit session for that subject. The first openEditSession call opens the session through
 * SubjectEditSessionManager and caches it, and later calls return the cached one until
 * setEditSession replaces it. Equality and hashing use only the subject id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.foundation.session.bi.BISessionConstants;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthorityCacheItemSupplier;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FineConversationSubjectSessionInfo implements ConversationSubjectSessionInfo {
    private final String subjectId;
    private final SubjectSchemaBean schemaBean;
    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigs;
    /**
     * Always non-null and read-only: the constructor copies the caller's list into an unmodifiable
     * one, or uses an empty list for null.
     */
    private final List<PreLoadFieldConfigDTO> runtimeIndexAttributeOverrides;
    private final FineReportPool fineReportPool;
    private final long residentMemorySize;
    private final PreloadSubjectBean preloadSubjectBean;
    /**
     * The only mutable field; it stays null until openEditSession or setEditSession sets it.
     */
    private EditSession editSession;

    public FineConversationSubjectSessionInfo(String subjectId,
                                              List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS,
                                              SubjectSchemaBean schemaBean,
                                              FineReportPool fineReportPool,
                                              long residentMemorySize,
                                              PreloadSubjectBean preloadSubjectBean) {
        // Delegates with an empty override list, so getRuntimeIndexAttributeOverrides returns an
        // empty list instead of null.
        this(subjectId, preLoadFieldConfigDTOS, Collections.emptyList(), schemaBean, fineReportPool, residentMemorySize, preloadSubjectBean);
    }

    public FineConversationSubjectSessionInfo(String subjectId,
                                              List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS,
                                              List<PreLoadFieldConfigDTO> runtimeIndexAttributeOverrides,
                                              SubjectSchemaBean schemaBean,
                                              FineReportPool fineReportPool,
                                              long residentMemorySize,
                                              PreloadSubjectBean preloadSubjectBean) {
        this.subjectId = subjectId;
        // Stored as passed, without the copy or null check that the overrides get.
        this.preLoadFieldConfigs = preLoadFieldConfigDTOS;
        // The copy keeps this list apart from later changes to the caller's list.
        this.runtimeIndexAttributeOverrides = runtimeIndexAttributeOverrides == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(runtimeIndexAttributeOverrides));
        this.schemaBean = schemaBean;
        this.fineReportPool = fineReportPool;
        this.residentMemorySize = residentMemorySize;
        this.preloadSubjectBean = preloadSubjectBean;
    }

    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public SubjectSchemaBean getSchemaBean() {
        return schemaBean;
    }

    @Override
    public FineReportPool getFineReportPool() {
        return fineReportPool;
    }

    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfig() {
        return preLoadFieldConfigs;
    }

    @Override
    public List<PreLoadFieldConfigDTO> getRuntimeIndexAttributeOverrides() {
        return runtimeIndexAttributeOverrides;
    }

    @Override
    public PreloadSubjectBean getPreloadBean() {
        return preloadSubjectBean;
    }

    @Override
    public EditSession openEditSession(UserAuthority userAuthority) {
        // Because the cached session is reused, the authority passed on the first call decides the
        // session, and authorities passed on later calls are ignored.
        if (null != editSession) {
            return editSession;
        }
        // A null session id sends the manager down its branch that creates a new simple session,
        // counts it against that session's limit and sets session context values.
        editSession = SubjectEditSessionManager.openEditSession(subjectId, userAuthority, null);
        // Loads the authority entry into the current session cache under the BI authority key,
        // building it with the conversation supplier when it is absent; the returned value is not
        // used here.
        SessionManager.Current.getCachedValue(BISessionConstants.AUTHORITY_CACHEKEY, new ConversationUserAuthorityCacheItemSupplier());
        return editSession;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        ConversationSubjectSessionInfo that = (ConversationSubjectSessionInfo) o;
        // Only the subject id takes part, so two infos for the same subject with different schemas
        // or edit sessions are equal, which matches hashCode.
        return Objects.equals(subjectId, that.getSubjectId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(subjectId);
    }

    /**
     * Returns the same list as getPreLoadFieldConfig.
     */
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfigs() {
        return preLoadFieldConfigs;
    }

    public PreloadSubjectBean getPreloadSubjectBean() {
        return preloadSubjectBean;
    }

    @Override
    public EditSession getEditSession() {
        return editSession;
    }

    /**
     * Setting null makes the next openEditSession open a fresh session.
     */
    public void setEditSession(EditSession editSession) {
        this.editSession = editSession;
    }

    @Override
    public String toString() {
        return "FineConversationSubjectSessionInfo(subjectId=" + this.getSubjectId() + ", schemaBean=" + this.getSchemaBean() + ", preLoadFieldConfigs=" + this.getPreLoadFieldConfigs() + ", runtimeIndexAttributeOverrides=" + this.getRuntimeIndexAttributeOverrides() + ", fineReportPool=" + this.getFineReportPool() + ", residentMemorySize=" + this.getResidentMemorySize() + ", preloadSubjectBean=" + this.getPreloadSubjectBean() + ", editSession=" + this.getEditSession() + ")";
    }

    @Override
    public long getResidentMemorySize() {
        return residentMemorySize;
    }
}
