/*
 * Serves HTTP endpoints under /dora/dc/subject for reading and saving subject preload settings and
 * per-subject field settings, and for bulk refresh of all subjects or all dashboards. The
 * class-level permission grants read access, and every write or refresh endpoint also requires
 * edit permission. Each handler runs its service call inside aiExceptionHandler.handleException,
 * which turns any exception into a response tagged with that handler's message. The two refresh
 * endpoints first build the user and resolve a locale, then turn the failure lists in a
 * PreloadResultDTO into a localized error naming what failed.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.datacenter.SubjectManageService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.SubjectPreloadConfigDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.exception.DoraForbiddenException;
import com.solberix.plugin.dora.controller.request.datacenter.SaveSubjectFieldConfigRequest;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 主题管理控制类
 */
@RestController
@RequestMapping("/dora/dc/subject")
@DoraPermission(DoraPermissionCode.DATA_MANAGE_READ)
public class SubjectManageController {

    /** AI 异常处理器。 */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /** 用户语言配置服务。 */
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);

    /** 预加载服务。 */
    private final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);

    /** 主题管理服务。 */
    private final SubjectManageService subjectManageService;

    /**
     * The no-argument constructor looks up SubjectManageService from ConversationContext and hands
     * it to the package-private constructor, so both paths end with the same field set.
     */
    public SubjectManageController() {
        this(ConversationContext.getBean(SubjectManageService.class));
    }

    /**
     * Lets code in the same package supply the service directly instead of looking it up in
     * ConversationContext.
     */
    SubjectManageController(SubjectManageService subjectManageService) {
        this.subjectManageService = subjectManageService;
    }

    /**
     * 更新主题预加载配置
     *
     * @param request 更新主题预加载配置请求
     *
     * @return 状态码
     */
    @PostMapping("/preload/config/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response updateSubjectPreloadConfig(@RequestBody SubjectPreloadConfigDTO request,
                                               @RequestParam(defaultValue = "PUBLIC") String scope) {
        return aiExceptionHandler.handleException(() -> {
            DoraResourceScope resourceScope = DoraResourceScope.parser(scope);
            // Saving accepts only the PUBLIC scope, while reading it at /preload/config accepts
            // any scope. With no scope parameter, the default "PUBLIC" passes. Any other parsed
            // scope throws DoraForbiddenException inside the handler, so nothing is saved.
            if (resourceScope != DoraResourceScope.PUBLIC) {
                throw new DoraForbiddenException("Only public scope refresh config is supported");
            }
            // The request DTO is converted with toBean before it reaches the service, and the
            // parsed scope goes along with it.
            subjectManageService.updateSubjectPreloadConfig(SubjectPreloadConfigDTO.toBean(request), resourceScope);
            return Response.success();
        }, "update subject preload config error");
    }

    @PostMapping("/field/config/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveSubjectFieldConfigAndRefresh(@RequestBody SaveSubjectFieldConfigRequest request,
                                                     HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // A missing body is not rejected here: null subjectId and null fieldConfig are passed
            // on for the service to handle. The current user is built from the HTTP request and
            // passed in as well.
            subjectManageService.saveSubjectFieldConfigAndRefresh(
                    request == null ? null : request.getSubjectId(),
                    request == null ? null : request.getFieldConfig(),
                    UserAuthorityUtil.constructUser(httpRequest));
            return Response.success();
        }, "save subject field config error");
    }

    /**
     * Read-only, so only the class-level read permission applies; subjectId is a required query
     * parameter.
     */
    @GetMapping("/field/config")
    public Response getSubjectFieldConfigs(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() ->
                        Response.ok(subjectManageService.getSubjectFieldConfigs(subjectId)),
                "get subject field config error");
    }

    /**
     * 刷新所有主题信息
     *
     * @return 状态码
     */
    @PostMapping("/all/refresh")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response refreshAllSubjects(HttpServletRequest httpRequest,
                                       @RequestParam(defaultValue = "PUBLIC") String scope) {
        // User, locale and scope are resolved before handleException is entered, so an exception
        // from these three calls is not passed through the handler.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        DoraResourceScope resourceScope = DoraResourceScope.parser(scope);
        // The lambda returns checkPreloadResult's response, so a refresh in which some subjects
        // fail still comes back as an error response rather than success.
        return aiExceptionHandler.handleException(
                () -> checkPreloadResult(subjectManageService.refreshAllSubjects(resourceScope), locale),
                "refresh all subjects error"
        );
    }

    @PostMapping("/dashboard/all/refresh")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response refreshAllDashboards(HttpServletRequest httpRequest,
                                         @RequestParam(defaultValue = "PUBLIC") String scope) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        DoraResourceScope resourceScope = DoraResourceScope.parser(scope);
        return aiExceptionHandler.handleException(
                () -> checkDashboardPreloadResult(subjectManageService.refreshAllDashboards(resourceScope), locale),
                "refresh all dashboards error"
        );
    }

    private Response checkDashboardPreloadResult(PreloadResultDTO preloadResult, Locale locale) {
        // A null result, or an empty failed-dashboard list, ends in Response.success(). For
        // failures such as ["A","B"], the names are joined into "A,B" and placed in the localized
        // message with error code "81200024".
        if (preloadResult != null && !preloadResult.getFailedDashboardNames().isEmpty()) {
            String failedDashboardNames = String.join(",", preloadResult.getFailedDashboardNames());
            return Response.error("81200024",
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Preload_Failed_With_Name",
                            failedDashboardNames));
        }
        return Response.success();
    }

    /**
     * 获取主题预加载配置信息
     *
     * @return 主题预加载配置信息
     */
    @GetMapping("/preload/config")
    public Response getSubjectPreloadConfig(@RequestParam(defaultValue = "PUBLIC") String scope) {
        // The scope is parsed outside handleException here, and the stored config is converted
        // back to a DTO with fromBean.
        DoraResourceScope resourceScope = DoraResourceScope.parser(scope);
        return aiExceptionHandler.handleException(
                () -> Response.ok(SubjectPreloadConfigDTO.fromBean(subjectManageService.getSubjectPreloadConfig(resourceScope))),
                "get subject preload config error"
        );
    }

    private Response checkPreloadResult(PreloadResultDTO preloadResult, Locale locale) {
        // A null preload result counts as success, so nothing is reported as failed.
        if (preloadResult == null) {
            return Response.success();
        }

        // Failed subjects come as ids and are mapped to names before they are joined. For example,
        // two failed ids produce their two names separated by a comma, returned with error code
        // "0024".
        if (!preloadResult.getFailedSubjects().isEmpty()) {
            List<String> failedSubjects = preloadResult.getFailedSubjects();
            String failedSubjectNames = String.join(",", ConversationSubjectUtil.getSubjectNamesBySubjectIds(failedSubjects));
            return Response.error("0024",
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Subject_Preload_Failed_With_Name", failedSubjectNames));
        }
        return Response.success();
    }

}
