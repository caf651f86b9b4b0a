/*
 * Serves data-center subject management: reading and saving the subject preload configuration and
 * a subject's field configuration, and triggering full refreshes of all subjects or all
 * dashboards. Each endpoint's main work runs inside the shared exception handler. The subject
 * refresh result is turned by checkPreloadResult into either success or a localized error with
 * code "0024". Saving field configuration passes along the user built from the HTTP request. The
 * subject refresh resolves that user's locale before the work starts, so its error text can be
 * localized. The dashboard refresh records the current time in DataCenterConfig after the refresh
 * returns.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.service.datacenter.SubjectManageService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.SubjectPreloadConfigDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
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
 * The class-level DATA_MANAGE_READ permission applies to the read endpoints here; the save and
 * refresh operations declare DATA_MANAGE_EDIT in its place.
 */
@RestController
@RequestMapping("/dora/dc/subject")
@DoraPermission(DoraPermissionCode.DATA_MANAGE_READ)
public class SubjectManageController {

    /**
     * These three beans are always looked up from ConversationContext when the controller is
     * constructed, whichever constructor runs.
     */
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final PreloadService preloadService =
            ConversationContext.getBean(PreloadService.class);
    /**
     * This is the only dependency a constructor can supply; the package-private constructor sets
     * it directly.
     */
    private final SubjectManageService subjectManageService;

    /**
     * Resolves the subject service from ConversationContext.
     */
    public SubjectManageController() {
        this(ConversationContext.getBean(SubjectManageService.class));
    }

    /**
     * Package-private constructor taking the subject service.
     *
     * @param subjectManageService subject management service
     */
    SubjectManageController(SubjectManageService subjectManageService) {
        this.subjectManageService = subjectManageService;
    }

    @PostMapping("/preload/config/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response updateSubjectPreloadConfig(@RequestBody SubjectPreloadConfigDTO request) {
        return aiExceptionHandler.handleException(
                () -> {
                    // toBean converts the request DTO into the bean type the service takes; the
                    // read endpoint below uses fromBean to convert the other way.
                    subjectManageService.updateSubjectPreloadConfig(SubjectPreloadConfigDTO.toBean(request));
                    return Response.success();
                },
                "update subject preload config error");
    }

    @PostMapping("/field/config/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveSubjectFieldConfigAndRefresh(
            @RequestBody SaveSubjectFieldConfigRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(
                () -> {
                    // A missing body passes null for both the subject id and the field config. The
                    // acting user is built from the HTTP request.
                    subjectManageService.saveSubjectFieldConfigAndRefresh(
                            request == null ? null : request.getSubjectId(),
                            request == null ? null : request.getFieldConfig(),
                            UserAuthorityUtil.constructUser(httpRequest));
                    return Response.success();
                },
                "save subject field config error");
    }

    @GetMapping("/field/config")
    public Response getSubjectFieldConfigs(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(subjectManageService.getSubjectFieldConfigs(subjectId)),
                "get subject field config error");
    }

    @PostMapping("/all/refresh")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response refreshAllSubjects(HttpServletRequest httpRequest) {
        // The user and locale are resolved before handleException, so a failure here is not
        // handled by it. The locale is captured for the message built in checkPreloadResult.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        return aiExceptionHandler.handleException(
                () -> checkPreloadResult(subjectManageService.refreshAllSubjects(), locale),
                "refresh all subjects error");
    }

    @PostMapping("/dashboard/all/refresh")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response refreshAllDashboards() {
        return aiExceptionHandler.handleException(
                () -> {
                    // The timestamp below is written only if this refresh returns without
                    // throwing, so a failed refresh leaves the previous refresh time in place.
                    preloadService.refreshAllDashboards();
                    // 更新全量刷新时间戳
                    DataCenterConfig.getInstance().setLastRefreshTime(System.currentTimeMillis());
                    return Response.success();
                },
                "refresh all dashboards error");
    }

    @GetMapping("/preload/config")
    public Response getSubjectPreloadConfig(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(
                        SubjectPreloadConfigDTO.fromBean(subjectManageService.getSubjectPreloadConfig())),
                "get subject preload config error");
    }

    /**
     * A null result counts as success. Failed subjects are checked first, so if both failure lists
     * are non-empty, only the subject message is returned.
     */
    private Response checkPreloadResult(PreloadResultDTO preloadResult, Locale locale) {
        if (preloadResult == null) {
            return Response.success();
        }
        boolean hasFailedSubjects = !preloadResult.getFailedSubjects().isEmpty();
        if (hasFailedSubjects) {
            List<String> failedSubjects = preloadResult.getFailedSubjects();
            // Failed subject ids are mapped to names and comma-joined, so two failed subjects
            // named Sales and Stock appear as "Sales,Stock" in the localized message.
            String failedSubjectNames = String.join(
                    ",",
                    ConversationSubjectUtil.getSubjectNamesBySubjectIds(failedSubjects));
            return Response.error(
                    "0024",
                    DoraI18nUtils.getText(
                            locale,
                            "Fine-Plugin-ChatBI_Dora_Subject_Preload_Failed_With_Name",
                            failedSubjectNames));
        }
        // Index or dimension failures share error code "0024" with subject failures but use their
        // own i18n key, which takes no names.
        if (!preloadResult.getFailedIndexDimension().isEmpty()) {
            return Response.error(
                    "0024",
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Subject_Preload_Index_Dimension_Failed"));
        }
        return Response.success();
    }
}
