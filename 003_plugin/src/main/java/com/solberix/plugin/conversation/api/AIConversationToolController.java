/*
 * Exposes a single REST endpoint under /v1/ai/conversation/tool that runs a dashboard query for
 * the requesting user. It takes the query fields from the JSON body and the user from the HTTP
 * request, then passes both to FineDashboardQueryTool. The call runs inside the shared exception
 * handler.
 */
package com.solberix.plugin.conversation.api;

import com.solberix.plugin.ai.base.agent.tool.impl.FineDashboardQueryTool;
import com.solberix.plugin.ai.base.agent.tool.req.DashboardDataRequestBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/v1/ai/conversation/tool")
public class AIConversationToolController {
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    /**
     * The tool is built directly with new, not fetched from ConversationContext, and the one
     * instance is shared by all requests to this controller.
     */
    private final FineDashboardQueryTool fineDashboardQueryTool = new FineDashboardQueryTool();


    @PostMapping("/dashboard/query")
    public Response queryDashboard(@RequestBody DashboardDataRequestBean dashboardDataRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The body's fields are passed by position: entry id, report name, widget name, detail
            // total rows, conditions, then the user built from the request.
            return Response.ok(fineDashboardQueryTool.getDashboardData(
                    dashboardDataRequestBean.getEntryId(),
                    dashboardDataRequestBean.getReportName(),
                    dashboardDataRequestBean.getWidgetName(),
                    dashboardDataRequestBean.getDetailTotalRows(),
                    dashboardDataRequestBean.getConditions(),
                    UserAuthorityUtil.constructUser(request)
            ));
        }, "query dashboard data error");
    }

}
