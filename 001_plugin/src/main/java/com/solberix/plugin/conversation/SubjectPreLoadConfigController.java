/*
 * Manages subject preload configuration. Its endpoints read and save the configuration, list
 * subjects, refresh one or all subjects, report whether a save or refresh is in progress, and
 * generate a subject description. Every handler delegates to SubjectPreloadService, resolved from
 * ConversationContext at construction, and runs inside aiExceptionHandler.handleException. Save
 * and both refresh endpoints pass their PreloadResultDTO through checkPreloadResult, which turns
 * any failure into error code 0024 and otherwise returns plain success. The three status endpoints
 * wrap a boolean from the same service in RefreshStatus, so a client can check on work started by
 * another call.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.dto.preload.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/config/preload")
public class SubjectPreLoadConfigController {
    private final SubjectPreloadService preLoadConfigService;
    private final ExceptionHandler aiExceptionHandler;

    /**
     * Both collaborators are fetched from ConversationContext when the controller is built, so the
     * context must be able to supply them at that point.
     */
    public SubjectPreLoadConfigController() {
        this.preLoadConfigService = ConversationContext.getBean(SubjectPreloadService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    /**
     * Uses UserAuthorityUtil.constructAdminAuthority() and takes no request, so the caller's
     * identity is never passed to the service for this read.
     */
    @GetMapping(value = "/get")
    public Response getSubjectsAndConfig() {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority =UserAuthorityUtil.constructAdminAuthority();
            SubjectPreloadConfigDTO preLoadConfig = preLoadConfigService.getSubjectPreLoadConfig(userAuthority);
            return Response.ok(preLoadConfig);
        }, "get subjects and config error");
    }

    /**
     * Accepts either refer value through the OR strategy, unlike the other endpoints here, which
     * carry only the class-level refer.
     */
    @GetMapping(value = "/subjects/authorized/get")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getSubjectsAndConfigByUserId(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(preLoadConfigService.getAuthorizedSubjects(userAuthority));
        }, "get subjects by user id error");
    }

    /**
     * page and count are required ints, so the framework rejects a request lacking either before
     * this method runs. keyword is optional and arrives as null when absent; it is passed through
     * unchanged to the service.
     */
    @GetMapping("subjects/get")
    public Response getSubjects(@RequestParam("page") int page, @RequestParam("count") int count,
                                @RequestParam(value = "keyword", required = false) String keyword, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(preLoadConfigService.getSubjects(userAuthority, page, count, keyword));
        }, "get subjects error");
    }

    /**
     * The save reports partial failures through PreloadResultDTO rather than by throwing, which is
     * why its result is inspected by checkPreloadResult instead of being returned directly.
     */
    @PostMapping("/save")
    public Response saveSubjectsAndConfig(@RequestBody SubjectPreloadConfigDTO preLoadConfigDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            PreloadResultDTO preloadResult = preLoadConfigService.saveSubjectPreloadConfig(preLoadConfigDTO, userAuthority);
            return checkPreloadResult(preloadResult);
        }, "save subjects and config error");
    }

    /**
     * subjectId is a required request parameter. The refresh result goes through the same failure
     * check as a save, so a failed subject yields error 0024 naming it.
     */
    @PostMapping("/subject/refresh")
    public Response refreshSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            PreloadResultDTO preloadResult = preLoadConfigService.refreshSubject(subjectId);
            return checkPreloadResult(preloadResult);
        }, "save subjects and config error");
    }

    /**
     * Refreshes every subject in one call. A single failed subject is enough to turn the whole
     * response into error 0024.
     */
    @PostMapping("/subjects/all/refresh")
    public Response refreshSubjects() {
        return aiExceptionHandler.handleException(() -> {
            PreloadResultDTO preloadResult = preLoadConfigService.refreshAllSubjects();
            return checkPreloadResult(preloadResult);
        }, "refresh subjects error");
    }

    /**
     * Each status endpoint returns a RefreshStatus object rather than a bare boolean. The saving
     * check takes no subject id, while the single-subject check needs one.
     */
    @GetMapping("/subject/saving")
    public Response isSavingSubject() {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(new RefreshStatus(preLoadConfigService.isSavingPreloadConfig()));
        }, "Check is saving subject error");
    }

    @GetMapping("/subject/refreshing")
    public Response isRefreshingSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingSubject(subjectId)));
        }, "Check is refreshing subject error");
    }

    @GetMapping("/subjects/all/refreshing")
    public Response isRefreshingAllSubjects() {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingAllSubjects()));
        }, "Check is refreshing all subjects error");
    }

    @PostMapping("subject/desc/generate")
    public Response generateSubjectDesc(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The body is read as raw text and mapped to DescGenerateRequestBean by ModelUtils
            // instead of through @RequestBody. The subject id and the existing description are
            // then passed to the generator, and the returned text is sent back as is.
            String requestBody = RequestUtils.getRequestBody(request);
            DescGenerateRequestBean requestBean = ModelUtils.readMapperValue(requestBody, DescGenerateRequestBean.class);
            String subjectDesc = preLoadConfigService.autoGenerateSubjectDesc(requestBean.getSubjectId(), requestBean.getOriginDesc());
            return Response.ok(subjectDesc);
        }, "Generate subject desc error");
    }

    /**
     * Subject failures take precedence: when both lists are non-empty, only the subject error is
     * reported. For example, failed ids resolving to names A and B produce code 0024 with those
     * names joined as "A,B" inside a message saying preload of those analysis subjects failed.
     * Index or dimension failures alone give the same code with a fixed message asking to check
     * the source data. Both lists must be non-null because isEmpty is called on them directly.
     */
    private Response checkPreloadResult(PreloadResultDTO preloadResult) {
        if (!preloadResult.getFailedSubjects().isEmpty()) {
            List<String> failedSubjects = preloadResult.getFailedSubjects();
            String failedSubjectNames = String.join(",", ConversationSubjectUtil.getSubjectNamesBySubjectIds(failedSubjects));
            return Response.error("0024", String.format("分析主题【%s】预加载失败", failedSubjectNames));
        } else if (!preloadResult.getFailedIndexDimension().isEmpty()) {
            return Response.error("0024", "指标/维度预加载失败，请检查源数据");
        } else {
            return Response.success();
        }
    }

    @Getter
    @AllArgsConstructor
    static class RefreshStatus {
        private final boolean inProgress;
    }

    /**
     * Binding target for the description generation body: the subject id and its current
     * description. A field absent from the JSON stays null.
     */
    @Data
    private static class DescGenerateRequestBean {
        private String subjectId;
        private String originDesc;
    }
}
