/*
 * Exposes two asset-preload endpoints backed by DashboardPreloadService. A POST counts resources
 * under the entry ids given in the JSON body, and a GET returns the entry tree built from the
 * current request. Each service call sits inside a lambda passed to the exception handler together
 * with a label, so the call runs within the handler and its failures are reported under that
 * label.
 */
package com.solberix.plugin.chat.dashboard;

import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/chat/dashboard")
public class ChatDashboardConfigController {

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final DashboardPreloadService dashboardPreloadService = ConversationContext.getBean(DashboardPreloadService.class);

    /**
     * 资产预加载：资产总量
     *
     * @param countResource 指定统计目录
     * @return 资产总量
     */
    @PostMapping("/resource/count")
    public Response countResource(@RequestBody CountResourceRequestBean countResource) {
        // A JSON body without entryIds reaches the service with a null list.
        return aiExceptionHandler.handleException(() -> Response.ok(dashboardPreloadService.getPreloadResourceCount(countResource.getEntryIds())),
                "analysis summary");
    }

    /**
     * 资产预加载：带Extra的目录列表
     *
     * @return 含资产的目录列表
     */
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa-config"})
    @GetMapping("/preload/entry/tree")
    public Response getPreloadEntryTree(HttpServletRequest request) {
        // The whole servlet request goes to the service, and the tree is built from it inside the
        // handler.
        return aiExceptionHandler.handleException(() -> Response.ok(dashboardPreloadService.getPreloadEntryTree(request)),
                "get report tree with extra directory error");
    }

    @Data
    public static class CountResourceRequestBean {
        private List<String> entryIds;
    }
}
