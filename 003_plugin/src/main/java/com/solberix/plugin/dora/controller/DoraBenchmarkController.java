/*
 * Runs a single benchmark debug query for an agent: it checks the request, builds the caller's
 * UserAuthority and returns the result of DoraBenchmarkService as an ok Response. Missing input is
 * answered with the string code 400, and an exception from the service is answered with 500.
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
 * Benchmark 调试 Controller
 */
@RestController
@RequestMapping("/ai/agent/benchmark")
@LoginStatusChecker
@DoraPermission
public class DoraBenchmarkController {

    private final DoraBenchmarkService doraBenchmarkService = ConversationContext.getBean(DoraBenchmarkService.class);

    /**
     * Benchmark 调试端点
     *
     * @param request  调试请求
     * @param httpReq  HTTP 请求
     * @return Benchmark 调试结果
     */
    @PostMapping("/debug")
    public Response debugQuery(@RequestBody DoraBenchmarkDebugRequest request, HttpServletRequest httpReq) {
        // trim makes a whitespace-only agentId count as missing; this check and the next return
        // before any user or service work is done.
        if (request.getAgentId() == null || request.getAgentId().trim().isEmpty()) {
            return Response.error("400", "agentId is required");
        }
        
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            return Response.error("400", "query is required");
        }
        
        // Built outside the try, so only exceptions from the service call below get the 500
        // response.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        
        // The query text is logged at info level together with the agent id.
        FineLoggerFactory.getLogger().info("[DoraBenchmark] Debug request received, agentId={}, query={}", 
                request.getAgentId(), request.getQuery());
        
        try {
            // subjectId, sessionId, autoDisambiguate and thinkingEnabled are passed through
            // without checks.
            DoraBenchmarkDebugResult result = doraBenchmarkService.debugQuery(
                    request.getAgentId(),
                    request.getQuery(),
                    request.getSubjectId(),
                    request.getSessionId(),
                    request.getAutoDisambiguate(),
                    request.getThinkingEnabled(),
                    userAuthority
            );
            
            return Response.ok(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DoraBenchmark] Debug query error, agentId={}", 
                    request.getAgentId(), e);
            // The exception's message is appended to the error text returned to the caller.
            return Response.error("500", "Benchmark debug failed: " + e.getMessage());
        }
    }
}
