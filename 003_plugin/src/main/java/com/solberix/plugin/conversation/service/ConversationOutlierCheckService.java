/*
 * Declares outlier checking for chart data. One call takes a list of field data beans and returns
 * abnormal-data DTOs. The other takes the full context of a chart query: intention and its status,
 * chart type, model id, query result, widget, subject session and authority. It returns an
 * OutlierCheckResult, which its comment ties to recommended questions for the chart.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.bean.outlier.OutlierFieldDataBean;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

public interface ConversationOutlierCheckService {
    /**
     * Needs only the field data list. No session, widget or authority is passed, so the result
     * depends on that data alone.
     */
    List<AbnormalDataDTO> checkOutliers(List<OutlierFieldDataBean> fieldDataList);

    /**
     * 给图表添加推荐问题
     */
    OutlierCheckResult checkOutliersAndGenerateRecommendQuestions(Intention intention, IntentionStatus intentionStatus, ChartType chartType,
                                                                  String modelId, BIResult result,
                                                                  WidgetBean widgetBean, ConversationSubjectSessionInfo sessionInfo, UserAuthority userAuthority);
}
