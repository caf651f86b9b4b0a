/*
 * Serves the admin configuration of which subjects are preloaded, under /ai/config/preload. It
 * lists subjects together with the saved selection, pages through subjects with an optional
 * keyword, saves the selection, starts a refresh of one or all subjects, and reports whether a
 * save or refresh is still running. Every handler delegates to the one SubjectPreloadService and
 * runs inside ExceptionHandler.handleException. The config reads use an admin authority built
 * without the request, while saving and the per-user subject list use the caller's own authority.
 * The three status endpoints wrap the service's boolean in RefreshStatus, so a client can start a
 * save or refresh and then poll the matching endpoint.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * <pre>
 * 智能问数预加载表配置
 * </pre>
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/config/preload")
public class SubjectPreLoadConfigController {
    /**
     * Both beans are fetched once, when the controller is constructed, and are shared by all
     * requests this instance serves.
     */
    private final SubjectPreloadService preLoadConfigService =
            ConversationContext.getBean(SubjectPreloadService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);


    /**
     * 获取所有有权限的主题和已选择的主题
     *
     * @return 所有有权限的主题和已选择的主题
     */
    @GetMapping("/get")
    public Response getSubjectsAndConfig() {
        return aiExceptionHandler.handleException(() -> {
            // The admin authority is built without any request, so the subjects and config
            // returned are the same whichever user opens the page.
            UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
            SubjectPreloadConfigDTO preLoadConfig = preLoadConfigService.getSubjectPreLoadConfig(userAuthority);
            return Response.ok(preLoadConfig);
        }, "get subjects and config error");
    }


    /**
     * 获取当前用户有权限的主题
     *
     * @return 当前用户有权限的主题
     */
    @GetMapping("/subjects/authorized/get")
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    public Response getSubjectsAndConfigByUserId(HttpServletRequest request) {
        // This handler carries the panel's refer value instead of the class-level config one, and
        // it builds the authority from the request, so it returns the subject ids the calling user
        // is authorized for.
        return aiExceptionHandler.handleException(() -> {
            // 获取有权限的主题id列表
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(preLoadConfigService.getAuthorizedSubjects(userAuthority));
        }, "get subjects by user id error");
    }

    /**
     * 分页加载主题
     *
     * @param page     页码
     * @param count    分页大小
     * @param keyword  搜索关键字
     * @return  当前页的主题
     */
    @GetMapping("subjects/get")
    public Response getSubjects(@RequestParam("page") int page, @RequestParam("count") int count,
                                @RequestParam(value = "keyword", required = false) String keyword) {
        return aiExceptionHandler.handleException(() -> {
            // page and count are primitive ints bound as required parameters, so both must be
            // sent; keyword is optional and reaches the service as null when omitted. As with the
            // config read, paging uses the admin authority rather than the caller's.
            UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
            return Response.ok(preLoadConfigService.getSubjects(userAuthority, page, count, keyword));
        }, "get subjects error");
    }

    /**
     * 保存表预加载配置
     *
     * @param preLoadConfigDTO 表预加载配置
     * @return 是否成功
     */
    @PostMapping("/save")
    public Response saveSubjectsAndConfig(@RequestBody SubjectPreloadConfigDTO preLoadConfigDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Saving passes the caller's authority, not the admin authority used by the reads
            // above.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            preLoadConfigService.saveSubjectPreloadConfig(preLoadConfigDTO, userAuthority);
            return Response.success();
        }, "save subjects and config error");
    }


    /**
     * 发起刷新请求
     *
     * @param subjectId subjectId
     * @return 是否成功 success, fail
     */
    @PostMapping("/subject/refresh")
    public Response refreshSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // Progress for the same subjectId can be polled through isRefreshingSubject.
            preLoadConfigService.refreshSubject(subjectId);
            return Response.success();
        }, "save subjects and config error");
    }

    /**
     * 发起刷新请求
     *
     * @return 是否成功 success, fail
     */
    @PostMapping("/subjects/all/refresh")
    public Response refreshSubjects() {
        return aiExceptionHandler.handleException(() -> {
            // Progress of this refresh can be polled through isRefreshingAllSubjects.
            preLoadConfigService.refreshAllSubjects();
            return Response.success();
        }, "refresh subjects error");
    }

    /**
     * 查询是否正在保存预加载配置
     *
     * @return 是否正在保存 true, false
     */
    @GetMapping("/subject/saving")
    public Response isSavingSubject() {
        return aiExceptionHandler.handleException(() -> {
            // The boolean is wrapped in RefreshStatus so the response body is an object exposing
            // inProgress instead of a bare true or false.
            return Response.ok(new RefreshStatus(preLoadConfigService.isSavingPreloadConfig()));
        }, "Check is saving subject error");
    }

    /**
     * 查询正在进行的刷新请求
     *
     * @return 是否正在刷新 true, false
     */
    @GetMapping("/subject/refreshing")
    public Response isRefreshingSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {

            // Checks only the given subjectId; a refresh of all subjects is reported separately by
            // isRefreshingAllSubjects.
            return Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingSubject(subjectId)));
        }, "Check is refreshing subject error");
    }

    /**
     * 查询正在进行的刷新请求
     *
     * @return 是否正在刷新 true, false
     */
    @GetMapping("/subjects/all/refreshing")
    public Response isRefreshingAllSubjects() {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(new RefreshStatus(preLoadConfigService.isRefreshingAllSubjects()));
        }, "Check is refreshing all subjects error");
    }

    /**
     * Immutable holder for a single in-progress flag, shared by the save status endpoint and both
     * refresh status endpoints; isInProgress is its only accessor.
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
}
