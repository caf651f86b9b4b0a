/*
 * Exposes REST endpoints under /ai/benchmark for managing benchmark configs, clarifying and
 * debugging queries, confirming expected results, starting and cancelling runs, browsing run
 * history and recording feedback. Each handler puts its work in a lambda that returns a Response
 * and passes it, with a label for failures, to the shared ExceptionHandler. Handlers that need the
 * caller's identity build a UserAuthority from the servlet request and pass its user id or the
 * whole object on. The two fields are set once per controller instance and shared by all requests.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkConfigDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkDebugResponseDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExecuteRequestDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExpectedDataDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.BenchmarkService;
import com.solberix.plugin.conversation.service.benchmark.BenchmarkExecuteService;
import com.solberix.plugin.conversation.service.impl.FineBenchmarkService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Benchmark (数据评测) REST Controller.
 * All endpoints require login status check.
 *
 * Base path: /ai/benchmark
 */
@RestController
@RequestMapping("/ai/benchmark")
@LoginStatusChecker
public class BenchmarkController {

    /**
     * Created directly rather than looked up in ConversationContext; every handler except the
     * debug endpoint goes through this one instance.
     */
    private final BenchmarkService benchmarkService = new FineBenchmarkService();
    /**
     * Field initializers run when the controller is constructed, so this bean lookup happens then,
     * not on each request.
     */
    private final ExceptionHandler exceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    // ==================== Config APIs ====================

    /**
     * Create or update a benchmark config.
     */
    @PostMapping("/config")
    public Response saveConfig(@RequestBody BenchmarkConfigDTO config,
                               HttpServletRequest request) {
        // When the lambda completes, its Response is what the client receives; the second argument
        // labels any failure handled by the exception handler.
        return exceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The owner id comes from the logged-in request, not from the posted DTO.
            BenchmarkConfigDTO saved = benchmarkService.saveBenchmarkConfig(config, userAuthority.getUserId());
            return Response.ok(saved);
        }, "save benchmark config error");
    }

    /**
     * Get all benchmark configs for the current user.
     */
    @GetMapping("/config/list")
    public Response getConfigList(HttpServletRequest request) {
        return exceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The list is scoped to the calling user's id, so different users get different
            // results.
            List<BenchmarkConfigDTO> configs = benchmarkService.getBenchmarkConfigs(userAuthority.getUserId());
            return Response.ok(configs);
        }, "get benchmark config list error");
    }

    /**
     * Get a specific benchmark config by ID.
     */
    @GetMapping("/config/{id}")
    public Response getConfig(@PathVariable String id) {
        // A present Optional becomes an ok Response and an empty one an error with code "404" and
        // the id in the message; orElse builds that error object even when the config is found.
        return exceptionHandler.handleException(() ->
                benchmarkService.getBenchmarkConfigById(id)
                        .map(Response::ok)
                        .orElse(Response.error("404", "Benchmark config not found: " + id)),
                "get benchmark config error");
    }

    /**
     * Delete a benchmark config.
     */
    @DeleteMapping("/config/{id}")
    public Response deleteConfig(@PathVariable String id) {
        // Deletion is by id alone; no user authority is built for this call.
        return exceptionHandler.handleException(() -> {
            benchmarkService.deleteBenchmarkConfig(id);
            return Response.success();
        }, "delete benchmark config error");
    }

    // ==================== Query APIs ====================

    /**
     * Clarify a query.
     */
    @PostMapping("/query/clarify")
    public Response clarifyQuery(@RequestBody ClarifyQueryRequest request) {
        // The clarified text is wrapped in a map under "clarifiedQuery" so the response body is a
        // JSON object rather than a bare string.
        return exceptionHandler.handleException(() -> {
            String clarified = benchmarkService.clarifyQuery(request.getQuery(), request.getSubjectId());
            Map<String, String> result = new HashMap<>();
            result.put("clarifiedQuery", clarified);
            return Response.ok(result);
        }, "clarify query error");
    }

    /**
     * Execute a query in debug mode.
     */
    @PostMapping("/query/debug")
    public Response executeQuery(@RequestBody DebugQueryRequest request,
                                 HttpServletRequest httpRequest) {
        return exceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Only query, subjectId and chatMode are copied from the request body into the
            // execution request.
            BenchmarkExecuteRequestDTO executeRequest = new BenchmarkExecuteRequestDTO();
            executeRequest.setQuery(request.getQuery());
            executeRequest.setSubjectId(request.getSubjectId());
            executeRequest.setChatMode(request.getChatMode());
            // A fresh BenchmarkExecuteService is created for each debug call instead of using the
            // benchmarkService field.
            BenchmarkExecuteService executeService = new BenchmarkExecuteService();
            BenchmarkDebugResponseDTO debugResult = executeService.debugQuery(executeRequest, userAuthority);
            return Response.ok(debugResult);
        }, "debug query error");
    }

    /**
     * Confirm expected data for a query within a benchmark.
     * Accepts full data and automatically performs sampling.
     */
    @PostMapping("/query/confirm")
    public Response confirmQuery(@RequestBody ConfirmQueryRequest request) {
        return exceptionHandler.handleException(() -> {
            // Upper bound on how many rows are stored as the expected result; the full count is
            // kept separately.
            final int SAMPLE_SIZE = 100;

            List<List<Object>> allRows = request.getRows();
            // A missing rows list counts as zero rows rather than failing.
            int totalRowCount = allRows != null ? allRows.size() : 0;

            // Sample rows: take first SAMPLE_SIZE rows for storage
            final List<List<Object>> sampledRows;
            // With 250 rows, sampledRows is the first 100 (a subList view over allRows),
            // sampleSize is 100 and totalRowCount 250. With 40 rows the list is stored as is, and
            // both counts are 40. With null, rows stay null and both counts are 0.
            if (allRows != null && allRows.size() > SAMPLE_SIZE) {
                sampledRows = allRows.subList(0, SAMPLE_SIZE);
            } else {
                sampledRows = allRows;
            }

            // Confirmation is recorded immediately: confirmed is true and confirmedAt is the
            // current epoch time in milliseconds.
            BenchmarkExpectedDataDTO expectedData = BenchmarkExpectedDataDTO.builder()
                    .headers(request.getHeaders())
                    .rows(sampledRows)
                    .sampleSize(sampledRows != null ? sampledRows.size() : 0)
                    .totalRowCount(totalRowCount)
                    .confirmed(true)
                    .confirmedAt(System.currentTimeMillis())
                    .build();

            // The expected data is stored under the benchmarkId and queryId pair taken from the
            // request body.
            benchmarkService.saveExpectedResult(
                    request.getBenchmarkId(), request.getQueryId(), expectedData);

            // Logs the stored row count against the submitted total, so truncation by sampling is
            // visible in the log.
            FineLoggerFactory.getLogger().info(
                    "Confirmed expected data for query {}: {} rows sampled from {} total",
                    request.getQueryId(),
                    sampledRows != null ? sampledRows.size() : 0,
                    totalRowCount);

            return Response.success();
        }, "confirm query error");
    }

    // ==================== Run APIs ====================

    /**
     * Execute a benchmark and return its runId.
     */
    @PostMapping("/run/{benchmarkId}")
    public Response runBenchmark(@PathVariable String benchmarkId,
                                 HttpServletRequest request) {
        return exceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Only the run id is returned; callers poll /run/status/{runId} for progress and
            // /history/{runId} for details.
            String runId = benchmarkService.runBenchmark(benchmarkId, userAuthority);
            Map<String, String> result = new HashMap<>();
            result.put("runId", runId);
            return Response.ok(result);
        }, "run benchmark error");
    }

    /**
     * Cancel a running benchmark.
     */
    @PostMapping("/run/cancel/{runId}")
    public Response cancelBenchmark(@PathVariable String runId) {
        return exceptionHandler.handleException(() -> {
            // Cancellation is by run id only; what happens to a run that has already finished is
            // left to the service.
            benchmarkService.cancelBenchmark(runId);
            return Response.success();
        }, "cancel benchmark error");
    }

    /**
     * Get the status of a benchmark run.
     */
    @GetMapping("/run/status/{runId}")
    public Response getRunStatus(@PathVariable String runId) {
        // Same Optional-to-Response mapping as getConfig: an unknown run id yields an error with
        // code "404".
        return exceptionHandler.handleException(() ->
                benchmarkService.getRunStatus(runId)
                        .map(Response::ok)
                        .orElse(Response.error("404", "Benchmark run not found: " + runId)),
                "get run status error");
    }

    // ==================== History APIs ====================

    /**
     * Get paginated run history.
     */
    @GetMapping("/history")
    public Response getHistory(@RequestParam(defaultValue = "0") int page,
                               @RequestParam(defaultValue = "10") int pageSize) {
        // Paging starts at page 0 with 10 entries by default, and both values are passed to the
        // service as given.
        return exceptionHandler.handleException(() -> {
            return Response.ok(benchmarkService.getRunHistory(page, pageSize));
        }, "get history error");
    }

    /**
     * Get the details of a specific run.
     */
    @GetMapping("/history/{runId}")
    public Response getRunDetail(@PathVariable String runId) {
        // Returns the stored details of one run, or a "404" error Response when the service has
        // none for that id.
        return exceptionHandler.handleException(() ->
                benchmarkService.getRunDetail(runId)
                        .map(Response::ok)
                        .orElse(Response.error("404", "Benchmark run not found: " + runId)),
                "get run detail error");
    }

    /**
     * Delete a benchmark run record.
     */
    @DeleteMapping("/history/{runId}")
    public Response deleteRun(@PathVariable String runId) {
        // Removes the run record by id; no user authority is built for this call.
        return exceptionHandler.handleException(() -> {
            benchmarkService.deleteRun(runId);
            return Response.success();
        }, "delete run error");
    }

    // ==================== Feedback APIs ====================

    /**
     * Save feedback on a benchmark query result.
     */
    @PostMapping("/feedback")
    public Response submitFeedback(@RequestBody FeedbackRequest request,
                                   HttpServletRequest httpRequest) {
        return exceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The feedback author is the logged-in user, while the run, query, verdict and comment
            // come from the request body.
            benchmarkService.saveFeedback(
                    request.getRunId(),
                    request.getQueryId(),
                    request.getVerdict(),
                    request.getComment(),
                    userAuthority.getUserId());
            return Response.success();
        }, "submit feedback error");
    }

    // ==================== Request DTOs ====================

    @Data
    public static class ClarifyQueryRequest {
        private String query;
        private String subjectId;
    }

    /**
     * Body of /query/debug; its three fields map one-to-one onto BenchmarkExecuteRequestDTO.
     */
    @Data
    public static class DebugQueryRequest {
        private String query;
        private String subjectId;
        /**
         * Passed through as a plain string; this controller does not check its value.
         */
        private String chatMode;
    }

    /**
     * Body of /query/confirm, carrying the full result table from which the first 100 rows are
     * kept.
     */
    @Data
    public static class ConfirmQueryRequest {
        /**
         * benchmarkId and queryId together select where the expected data is saved.
         */
        private String benchmarkId;
        private String queryId;
        private List<String> headers;
        /**
         * Each inner list is one row; the controller does not check it against headers.
         */
        private List<List<Object>> rows;
    }

    /**
     * Body of /feedback; the user id is not part of it and comes from the session instead.
     */
    @Data
    public static class FeedbackRequest {
        private String runId;
        private String queryId;
        /**
         * Verdict and comment are forwarded unchanged as strings, with no validation here.
         */
        private String verdict;
        private String comment;
    }
}
