/*
 * Exposes one POST endpoint that checks a benchmark debug request, builds the caller's authority
 * from the servlet request and hands the query with its options to DoraBenchmarkService. A missing
 * agentId or query yields a 400 error response, an exception from the service a 500 one, and
 * success wraps the debug result in an ok response. The class-level annotations put login and Dora
 * permission checks in front of the handler.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.benchmark.DoraBenchmarkDebugResult;
import com.solberix.plugin.dora.agent.service.benchmark.DoraBenchmarkService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.DoraBenchmarkDebugRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * Benchmark debug endpoint: runs a query against an agent and returns the debug result.
 */
@RestController
@RequestMapping("/ai/agent/benchmark")
@LoginStatusChecker
@DoraPermission
public class DoraBenchmarkController {

    /**
     * Looked up once from ConversationContext when the controller is constructed, so the bean must
     * be registered by then and is reused on every call.
     */
    private final DoraBenchmarkService doraBenchmarkService = ConversationContext.getBean(DoraBenchmarkService.class);

    @PostMapping("/debug")
    public Response debugQuery(@RequestBody DoraBenchmarkDebugRequest request, HttpServletRequest httpReq) {
        // Blank is tested after trimming, so an agentId of only spaces such as "  " is rejected
        // the same as null; both checks run before the user is built or anything is logged.
        if (request.getAgentId() == null || request.getAgentId().trim().isEmpty()) {
            return Response.error("400", "agentId is required");
        }
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            return Response.error("400", "query is required");
        }

        // Built before the try block, so an exception here is not turned into the 500 response
        // below.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[DoraBenchmark] Debug request received, agentId={}, query={}",
                request.getAgentId(), request.getQuery());

        try {
            // subjectId, sessionId and the three flags go through exactly as received, with no
            // defaulting in this controller.
            DoraBenchmarkDebugResult result = doraBenchmarkService.debugQuery(
                    request.getAgentId(),
                    request.getQuery(),
                    request.getSubjectId(),
                    request.getSessionId(),
                    request.getAutoDisambiguate(),
                    request.getThinkingEnabled(),
                    request.getPlanMode(),
                    userAuthority
            );
            return Response.ok(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DoraBenchmark] Debug query error, agentId={}",
                    request.getAgentId(), e);
            // Only the exception message reaches the client; a null message is concatenated as the
            // text "null".
            return Response.error("500", "Benchmark debug failed: " + e.getMessage());
        }
    }
}
