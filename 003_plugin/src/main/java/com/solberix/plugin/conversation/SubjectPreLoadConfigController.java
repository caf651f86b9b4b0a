/*
 * Admin endpoints under /ai/config/preload read and save the subject preload configuration,
 * refresh preloaded subjects and dashboards, report progress flags and generate subject
 * descriptions. Every handler delegates to PreloadService inside ExceptionHandler.handleException.
 * Save and subject refresh results go through checkPreloadResult, which turns failed subjects or
 * failed indicator/dimension items into error code "0024". The status endpoints return a
 * RefreshStatus flag, so a client can check whether a save or refresh started elsewhere is still
 * running.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.PreloadService;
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
import lombok.Data;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * @description 预加载主题相关
 */
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping(value = "/ai/config/preload")
public class SubjectPreLoadConfigController {

    /**
     * Both beans are resolved once when the controller is created and shared by every request.
     */
    private final PreloadService preLoadConfigService = ConversationContext.getBean(PreloadService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);


    @GetMapping(value = "/get")
    public Response getSubjectsAndConfig() {
        return aiExceptionHandler.handleException(() -> {
            // Reads the configuration with an admin authority built without the request, so the
            // result does not depend on the caller's own permissions.
            UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
            PreloadConfigDTO preLoadConfig = preLoadConfigService.getSubjectPreLoadConfig(userAuthority);
            return Response.ok(preLoadConfig);
        }, "get subjects and config error");
    }

    @GetMapping(value = "/subjects/authorized/get")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getSubjectsAndConfigByUserId(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Unlike /get, this uses the calling user's authority, so only subjects that user is
            // authorized for are returned.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(preLoadConfigService.getAuthorizedSubjects(userAuthority));
        }, "get subjects by user id error");
    }

    /**
     * 分页查询
     *
     * @return res
     */
    @GetMapping(value = "subjects/get")
    public Response getSubjects(@RequestParam("page") int page, @RequestParam("count") int count,
                                @RequestParam(value = "keyword", required = false) String keyword,
                                HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Page, count and keyword are passed through unchanged. The keyword may be null
            // because the parameter is optional.
            return Response.ok(preLoadConfigService.getSubjects(userAuthority, page, count, keyword));
        }, "get subjects error");
    }

    @PostMapping(value = "/save")
    public Response saveSubjectsAndConfig(@RequestBody PreloadConfigDTO preLoadConfigDTO,
                                          HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Saving uses the caller's authority, unlike /get, which reads with an admin
            // authority.
            PreloadResultDTO preloadResult = preLoadConfigService.saveSubjectPreloadConfig(preLoadConfigDTO, userAuthority);
            return checkPreloadResult(preloadResult);
        }, "save subjects and config error");
    }

    @PostMapping(value = "/subject/refresh")
    public Response refreshSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // Refreshes a single subject by id without any user authority, and reports failures
            // through checkPreloadResult.
            PreloadResultDTO preloadResult = preLoadConfigService.refreshSubject(subjectId);
            return checkPreloadResult(preloadResult);
        }, "save subjects and config error");
    }

    @PostMapping(value = "/subjects/all/refresh")
    public Response refreshSubjects() {
        return aiExceptionHandler.handleException(() -> {
            PreloadResultDTO preloadResult = preLoadConfigService.refreshAllSubjects();
            return checkPreloadResult(preloadResult);
        }, "refresh subjects error");
    }

    @PostMapping(value = "/dashboard/all/refresh")
    public Response refreshDashboards() {
        return aiExceptionHandler.handleException(() -> {
            // The service call returns nothing, so this endpoint reports success whenever no
            // exception is thrown.
            preLoadConfigService.refreshAllDashboards();
            return Response.success();
        }, "refresh subjects error");
    }

    @GetMapping(value = "/subject/saving")
    public Response isSavingSubject() {
        // Wraps the service flag in RefreshStatus so the response is an object with an inProgress
        // flag rather than a bare boolean.
        return aiExceptionHandler.handleException(() -> Response.ok(new RefreshStatus(preLoadConfigService.isSavingPreloadConfig())), "Check is saving subject error");
    }

    @GetMapping(value = "/subject/refreshing")
    public Response isRefreshingSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingSubject(subjectId))), "Check is refreshing subject error");
    }

    @GetMapping(value = "/subjects/all/refreshing")
    public Response isRefreshingAllSubjects() {
        return aiExceptionHandler.handleException(() -> Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingAllSubjects())), "Check is refreshing all subjects error");
    }

    @PostMapping(value = "subject/desc/generate")
    public Response generateSubjectDesc(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The raw body is read and parsed with ModelUtils instead of @RequestBody. A body
            // without subjectId or originDesc leaves those fields null.
            String requestBody = RequestUtils.getRequestBody(request);
            DescGenerateRequestBean requestBean = ModelUtils.readMapperValue(requestBody, DescGenerateRequestBean.class);
            String subjectDesc = preLoadConfigService.autoGenerateSubjectDesc(requestBean.getSubjectId(), requestBean.getOriginDesc());
            return Response.ok(subjectDesc);
        }, "Generate subject desc error");
    }


    /**
     * 检查预加载结果
     *
     * @param preloadResult 预加载结果DTO
     * @return 错误信息，无失败项时返回success
     */
    private Response checkPreloadResult(PreloadResultDTO preloadResult) {
        // Failed subjects are checked first, so when both lists are non-empty only the subject
        // error is returned. For example, failed ids whose names are "Sales" and "Stock" produce a
        // message containing "Sales,Stock".
        if (!preloadResult.getFailedSubjects().isEmpty()) {
            List<String> failedSubjects = preloadResult.getFailedSubjects();
            String failedSubjectNames = String.join(",", ConversationSubjectUtil.getSubjectNamesBySubjectIds(failedSubjects));
            return Response.error("0024", String.format("分析主题【%s】预加载失败", failedSubjectNames));
        }
        // Uses the same code "0024" but a fixed message, because no item names are reported for
        // indicator or dimension failures.
        if (!preloadResult.getFailedIndexDimension().isEmpty()) {
            return Response.error("0024", "指标/维度预加载失败，请检查源数据");
        }
        return Response.success();
    }

    /**
     * Immutable holder for a progress flag, readable only through isInProgress.
     */
    static class RefreshStatus {
        private final boolean inProgress;

        public boolean isInProgress() {
            return inProgress;
        }

        public RefreshStatus(boolean inProgress) {
            this.inProgress = inProgress;
        }
    }

    /**
     * Target of the manual parse in generateSubjectDesc, holding the subject id and the existing
     * description passed to the generator.
     */
    @Data
    private static class DescGenerateRequestBean {
        private String subjectId;
        private String originDesc;
    }
}
