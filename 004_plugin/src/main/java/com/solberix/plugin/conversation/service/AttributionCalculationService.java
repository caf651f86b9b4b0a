package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.dto.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;

import java.util.List;

/**
 * Builds attribution table rows from an existing query result, intention and session, under the
 * given user's authority. The model is passed by its id.
 */
public interface AttributionCalculationService {
    List<AttributionTableRowDataDTO> calculateAttribution(WidgetBean previewWidgetBean, Intention intention, ConversationSubjectSession session, String modelId, BIResult result, UserAuthority userAuthority);
}
