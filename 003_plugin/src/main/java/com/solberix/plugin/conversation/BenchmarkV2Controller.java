/*
 * Exposes REST endpoints under /ai/benchmark/v2 for benchmark sets and their runs. Each handler
 * first builds a UserAuthority from the request, then hands off to BenchmarkSetService or
 * BenchmarkExecutionService and maps the returned beans to DTOs. Set endpoints pass the authority
 * straight to the set service. Run endpoints instead treat a run as the caller's only when
 * setService.getById returns the run's benchmark set for that authority, so access to a run
 * follows access to its set. Failed checks yield a null body or no action, except in startRun and
 * getHistory, which throw IllegalArgumentException through checkOwnSet.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunHistoryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.solberix.plugin.conversation.bean.benchmark.RunResultBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkQueryDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkRunDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkRunHistoryDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkSetDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkSetImportRequest;
import com.solberix.plugin.conversation.dto.benchmark.v2.RunResultDTO;
import com.solberix.plugin.conversation.service.benchmark.v2.BenchmarkExecutionService;
import com.solberix.plugin.conversation.service.benchmark.v2.BenchmarkSetService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@RequestMapping("/ai/benchmark/v2")
@LoginStatusChecker
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
public class BenchmarkV2Controller {

    /**
     * Both services are looked up once from ConversationContext when the controller is
     * constructed, so the context must already hold these beans by then.
     */
    private final BenchmarkSetService setService = ConversationContext.getBean(BenchmarkSetService.class);
    private final BenchmarkExecutionService executionService = ConversationContext.getBean(BenchmarkExecutionService.class);

    @GetMapping("/sets")
    public List<BenchmarkSetDTO> listSets(HttpServletRequest httpServletRequest) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // Whatever listAll returns for this authority is mapped one to one into DTOs, keeping its
        // order.
        return setService.listAll(userAuthority).stream()
                .map(BenchmarkSetDTO::fromBean)
                .collect(Collectors.toList());
    }

    @GetMapping("/sets/{id}")
    public BenchmarkSetDTO getSet(HttpServletRequest httpServletRequest,
                                  @PathVariable("id") String id) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // An id that getById does not yield for this authority becomes a null response body rather
        // than an error.
        return setService.getById(id, userAuthority)
                .map(BenchmarkSetDTO::fromBean)
                .orElse(null);
    }

    @PostMapping("/sets")
    public BenchmarkSetDTO saveSet(HttpServletRequest httpServletRequest,
                                   @RequestBody BenchmarkSetDTO dto) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // The reply is built from the bean that save returns rather than from the incoming DTO, so
        // any fields the service sets during saving appear in the response.
        BenchmarkSetBean bean = dto.toBean();
        BenchmarkSetBean savedBean = setService.save(bean, userAuthority);
        return BenchmarkSetDTO.fromBean(savedBean);
    }

    @DeleteMapping("/sets/{id}")
    public void deleteSet(HttpServletRequest httpServletRequest,
                          @PathVariable("id") String id) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        setService.delete(id, userAuthority);
    }

    @GetMapping("/sets/{id}/export")
    public void exportQueries(HttpServletRequest httpServletRequest,
                              HttpServletResponse response,
                              @PathVariable("id") String id) throws IOException {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);

        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // The localized sheet name is URL-encoded as UTF-8, and each '+' that URLEncoder produces
        // for a space is turned into %20. In percent-encoding a '+' would stay a literal plus, so
        // a name 'A B' would otherwise show as 'A+B'; with this step it becomes A%20B.
        String fileName = URLEncoder.encode(
                ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Sheet_Name"),
                "UTF-8"
        ).replaceAll("\\+", "%20");
        // The filename* form with a utf-8 prefix lets the browser decode a non-ASCII name, and
        // .xlsx is appended after encoding so the extension stays unescaped.
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
        // Content type and headers are set before the output stream is passed on, since they must
        // be in place before the service writes any body bytes.
        setService.exportQueries(id, response.getOutputStream(), userAuthority);
    }

    @PostMapping("/sets/import")
    public BenchmarkSetDTO importQueries(HttpServletRequest httpServletRequest,
                                         @RequestBody BenchmarkSetImportRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        BenchmarkSetBean savedBean = setService.importQueries(request, userAuthority);
        return BenchmarkSetDTO.fromBean(savedBean);
    }

    @PostMapping("/run/{testSetId}")
    public String startRun(HttpServletRequest httpServletRequest,
                           @PathVariable("testSetId") String testSetId) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // If the caller cannot see the set, this throws before any run starts. Otherwise the
        // string from startRun is returned as the body.
        checkOwnSet(testSetId, userAuthority);
        return executionService.startRun(testSetId, userAuthority);
    }

    @PostMapping("/run/query/{mode}")
    public RunResultDTO runQuery(HttpServletRequest httpServletRequest,
                                 @PathVariable("mode") String mode,
                                 @RequestBody BenchmarkQueryDTO query) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // No set or run check happens here; the mode path value, the converted query and the
        // caller's authority go directly to runQuery.
        RunResultBean resultBean = executionService.runQuery(mode, query.toBean(), userAuthority);
        return RunResultDTO.fromBean(resultBean);
    }

    @GetMapping("/run/status/{runId}")
    public BenchmarkRunDTO getStatus(HttpServletRequest httpServletRequest,
                                     @PathVariable("runId") String runId) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // A missing run and a run whose set the caller cannot see both produce null, so the
        // response does not tell the two cases apart.
        return executionService.getStatus(runId)
                .filter(run -> isOwnRun(run, userAuthority))
                .map(BenchmarkRunDTO::fromBean)
                .orElse(null);
    }

    @PostMapping("/run/stop/{runId}")
    public void stopRun(HttpServletRequest httpServletRequest,
                        @PathVariable("runId") String runId) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // Stopping is skipped without any error when the run is unknown or its set is not visible
        // to the caller.
        executionService.getStatus(runId)
                .filter(run -> isOwnRun(run, userAuthority))
                .ifPresent(run -> executionService.stopRun(runId));
    }

    @DeleteMapping("/run")
    public void deleteRuns(HttpServletRequest httpServletRequest,
                           @RequestBody List<String> runIds) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // Each id costs a getStatus lookup plus a getById on its set. Unknown or foreign ids are
        // dropped, so for [r1, r2, r3] with only r2 owned, deleteRuns receives [r2]. If every id
        // is dropped, an empty list is still passed on.
        executionService.deleteRuns(runIds.stream()
                .filter(runId -> executionService.getStatus(runId).filter(run -> isOwnRun(run, userAuthority)).isPresent())
                .collect(Collectors.toList()));
    }

    @GetMapping("/history/{testSetId}")
    public BenchmarkRunHistoryDTO getHistory(HttpServletRequest httpServletRequest,
                                             @PathVariable("testSetId") String testSetId,
                                             @RequestParam(value = "page", defaultValue = "1") int page,
                                             @RequestParam(value = "size", defaultValue = "10") int size) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // page defaults to 1 and size to 10, and both are forwarded unchanged, so any range rules
        // belong to getHistory; the set check runs first and throws for a set the caller cannot
        // see.
        checkOwnSet(testSetId, userAuthority);
        BenchmarkRunHistoryBean historyBean = executionService.getHistory(testSetId, page, size);
        return BenchmarkRunHistoryDTO.fromBean(historyBean);
    }

    @GetMapping("/report/detail/{runId}")
    public BenchmarkRunDTO getReport(HttpServletRequest httpServletRequest,
                                     @PathVariable("runId") String runId) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        // Applies the same ownership filter as getStatus, but to the run read through getReport.
        return executionService.getReport(runId)
                .filter(run -> isOwnRun(run, userAuthority))
                .map(BenchmarkRunDTO::fromBean)
                .orElse(null);
    }

    /**
     * A set that is not the caller's, as getSet finds it, is not found.
     */
    private void checkOwnSet(String setId, UserAuthority userAuthority) {
        // The value from orElseThrow is discarded; the call is kept only for its
        // IllegalArgumentException when getById yields nothing.
        setService.getById(setId, userAuthority).orElseThrow(() ->
                new IllegalArgumentException("Benchmark set not found: " + setId));
    }

    private boolean isOwnRun(BenchmarkRunBean run, UserAuthority userAuthority) {
        // A run whose set id getById cannot resolve for this authority fails the check, whoever
        // started the run.
        return setService.getById(run.getBenchmarkSetId(), userAuthority).isPresent();
    }
}
