/*
 * Stores one subject's fixed data together with an edit session that is opened lazily. The first
 * openEditSession call opens the session through SubjectEditSessionManager and keeps it. Later
 * calls return the kept session until setEditSession replaces it. Equality and hash code depend
 * only on subjectId, and only instances of exactly this class can be equal. Lombok generates
 * getters for the fields without explicit ones, a setter only for the mutable editSession, and a
 * toString over all fields.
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
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Objects;

@ToString
@Getter
@Setter
public class FineConversationSubjectSessionInfo implements ConversationSubjectSessionInfo {

    private final String subjectId;
    private final SubjectSchemaBean schemaBean;
    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigs;
    private final FineReportPool fineReportPool;
    private final long residentMemorySize;
    private final PreloadSubjectBean preloadSubjectBean;

    /**
     * This field is null until openEditSession or setEditSession runs. Setting it back to null
     * makes the next openEditSession open a new session.
     */
    private EditSession editSession;

    public FineConversationSubjectSessionInfo(String subjectId,
                                              List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs,
                                              SubjectSchemaBean schemaBean,
                                              FineReportPool fineReportPool,
                                              long residentMemorySize,
                                              PreloadSubjectBean preloadSubjectBean) {
        this.subjectId = subjectId;
        this.preLoadFieldConfigs = preLoadFieldConfigDTOs;
        this.schemaBean = schemaBean;
        this.fineReportPool = fineReportPool;
        this.residentMemorySize = residentMemorySize;
        this.preloadSubjectBean = preloadSubjectBean;
    }

    @Override
    public String getSubjectId() {
        return this.subjectId;
    }

    @Override
    public SubjectSchemaBean getSchemaBean() {
        return this.schemaBean;
    }

    @Override
    public FineReportPool getFineReportPool() {
        return this.fineReportPool;
    }

    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfig() {
        return this.preLoadFieldConfigs;
    }

    @Override
    public PreloadSubjectBean getPreloadBean() {
        return this.preloadSubjectBean;
    }


    /**
     * 按照权限配置开启问答会话
     * @param userAuthority 用户权限
     * @return 问答会话
     */
    @Override
    public EditSession openEditSession(UserAuthority userAuthority) {
        if (this.editSession != null) {
            // The cached session is returned whatever userAuthority is passed. A second user's
            // authority therefore does not open a new session until the field is reset.
            return this.editSession;
        }

        // The third argument is always null here.
        this.editSession = SubjectEditSessionManager.openEditSession(
                this.subjectId,
                userAuthority,
                null);

        // After opening, this asks the current session manager for the value cached under the
        // authority cache key, supplying a ConversationUserAuthorityCacheItemSupplier. The
        // returned value is not used, so the call is made only for its effect on the session
        // cache.
        SessionManager.Current.getCachedValue(BISessionConstants.AUTHORITY_CACHEKEY, new ConversationUserAuthorityCacheItemSupplier());

        return this.editSession;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means another ConversationSubjectSessionInfo
        // implementation with the same subject id is not equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConversationSubjectSessionInfo that = (ConversationSubjectSessionInfo) o;
        return Objects.equals(this.subjectId, that.getSubjectId());
    }

    @Override
    public int hashCode() {
        // Built from subjectId alone to stay consistent with equals. Two infos with the same id
        // therefore collide in hash sets.
        return Objects.hash(this.subjectId);
    }

    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfigs() {
        // Returns the same list as getPreLoadFieldConfig.
        return preLoadFieldConfigs;
    }

    public PreloadSubjectBean getPreloadSubjectBean() {
        return preloadSubjectBean;
    }

    @Override
    public EditSession getEditSession() {
        return editSession;
    }

    public void setEditSession(EditSession editSession) {
        this.editSession = editSession;
    }

    @Override
    public long getResidentMemorySize() {
        return residentMemorySize;
    }
}
