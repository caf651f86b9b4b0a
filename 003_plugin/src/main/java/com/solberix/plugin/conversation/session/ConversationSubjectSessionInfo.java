/*
 * Describes one subject available in a conversation. It provides the subject's id, schema, report
 * pool, preload data and resident memory size, and an edit session that can be opened for a given
 * user's authority and then read back.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;

import java.util.List;

public interface ConversationSubjectSessionInfo {
    String getSubjectId();

    EditSession openEditSession(UserAuthority userAuthority);

    EditSession getEditSession();

    SubjectSchemaBean getSchemaBean();

    FineReportPool getFineReportPool();

    List<PreLoadFieldConfigDTO> getPreLoadFieldConfig();

    long getResidentMemorySize();

    PreloadSubjectBean getPreloadBean();
}
