/*
 * Serves the monitoring and user-preference HTTP endpoints of the conversation plugin under
 * /ai/conversation/monitor, handing the work to services fetched from ConversationContext. Most
 * endpoints pass a path label and a lambda to DeferredResultExecutor.execute, so the response
 * arrives as a DeferredResult. Inside that lambda the service call is wrapped in
 * aiExceptionHandler.handleException or handleExceptionDefault, together with a message label. In
 * many endpoints the caller's UserAuthority is built from the servlet request, or from a userId
 * parameter, and is checked before the service runs. The check is an id comparison, checkActsFor
 * or RequestUtils.aiMonitorSuperUserCheck. Payloads arrive either through @RequestBody into the
 * public nested beans or as raw bodies that parseRequestBody maps into the private ones.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorFilterValuesDTO;
import com.solberix.plugin.conversation.exception.UserPreferenceNoAuthorityError;
import com.solberix.plugin.conversation.exception.excel.MonitorExportDataOverflowException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.SubjectMonitorQueryService;
import com.solberix.plugin.conversation.service.UserPreferenceService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.RequestContextHolder;
import com.fr.third.springframework.web.context.request.ServletRequestAttributes;
import com.fr.third.springframework.web.context.request.async.DeferredResult;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController


@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")


@RequestMapping("/ai/conversation/monitor")
public class ConversationMonitorController {
    /**
     * Each service is looked up once, when the controller instance is created, and that instance
     * is used by every request this controller serves; the fields hold no per-request state.
     */
    private final SubjectMonitorQueryService subjectMonitorQueryService =
            ConversationContext.getBean(SubjectMonitorQueryService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final UserPreferenceService userPreferenceService =
            ConversationContext.getBean(UserPreferenceService.class);
    /**
     * Every handleException and handleExceptionDefault call in this class goes through this one
     * handler, each with its own message label.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    /**
     * Used only by checkActsFor, to decide whether a caller may act for another user.
     */
    private final ConversationAuthService conversationAuthService =
            ConversationContext.getBean(ConversationAuthService.class);



    /**
     * Stores an image for a query. The chat session id is read from the request inside the async
     * task but before handleException. It is passed to persistImage along with the query id and
     * the image string, and the reply is a bare Response.success().
     */
    @PostMapping("/result/image")


    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
    public DeferredResult<Response> image(@RequestBody ConversationMonitorController.ImageRequestBean imageRequestBean,
                                          HttpServletRequest request) {
        return DeferredResultExecutor.execute("/result/image", () -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            return aiExceptionHandler.handleException(() -> {
                subjectMonitorQueryService.persistImage(imageRequestBean.getQueryId(), imageRequestBean.getImage(),
                        chatSessionId);
                return Response.success();
            }, "image persist error");
        });
    }


    /**
     * Reads back the stored image for queryId. Unlike /result/image, it takes the id as a query
     * parameter and builds no UserAuthority.
     */
    @GetMapping("/detail/result/image")
    public DeferredResult<Response> getImage(@RequestParam String queryId) {
        return DeferredResultExecutor.execute("/detail/result/image", () ->
                aiExceptionHandler.handleException(() -> Response.ok(subjectMonitorQueryService.getImage(queryId)),
                        "get image error"));
    }


    /**
     * Returns the monitor conversation detail rows that match the filter in detailDTO, scoped by
     * the caller's UserAuthority built from the request. The same DTO type and authority feed
     * /detail/count.
     */
    @PostMapping("/detail")
    public DeferredResult<Response> getDetail(@RequestBody MonitorConversationDetailDTO detailDTO,
                                              HttpServletRequest request) {
        return DeferredResultExecutor.execute("/detail", () -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return aiExceptionHandler.handleException(() ->
                            Response.ok(subjectMonitorQueryService.getConversationDetail(detailDTO, userAuthority)),
                    "get detail error");
        });
    }


    /**
     * Wraps the number from getConversationDetailCount in MonitorDetailTotalCountBean, so the body
     * carries an object with a totalCount property instead of a bare number. The error label is
     * the same one /detail uses.
     */
    @PostMapping("/detail/count")
    public DeferredResult<Response> getDetailCount(@RequestBody MonitorConversationDetailDTO detailDTO,
                                                    HttpServletRequest request) {
        return DeferredResultExecutor.execute("/detail/count", () -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return aiExceptionHandler.handleException(() ->
                            Response.ok(new ConversationMonitorController.MonitorDetailTotalCountBean(
                                    subjectMonitorQueryService.getConversationDetailCount(detailDTO, userAuthority))),
                    "get detail error");
        });
    }


    /**
     * Overwrites the remark of one query with the text from the body. No UserAuthority is built or
     * compared in this method.
     */
    @PostMapping("/detail/remark/update")
    public DeferredResult<Response> updateRemark(@RequestBody ConversationMonitorController.MonitorRemarkUpdateRequestBean remarkUpdateRequestBean) {
        return DeferredResultExecutor.execute("/detail/remark/update", () ->
                aiExceptionHandler.handleException(() -> {
                    subjectMonitorQueryService.updateRemark(remarkUpdateRequestBean.getQueryId(),
                            remarkUpdateRequestBean.getRemark());
                    return Response.success();
                }, "update remark error"));
    }

    /**
     * Records an error code and message against a query, together with the caller's authority. The
     * refer annotation here names the Q&A area rather than the config area.
     */
    @PostMapping("/error/update")


    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
    public DeferredResult<Response> updateError(@RequestBody ConversationMonitorController.MonitorErrorUpdateRequestBean monitorErrorUpdateRequestBean,
                                                HttpServletRequest request) {
        return DeferredResultExecutor.execute("/error/update", () -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return aiExceptionHandler.handleException(() -> {
                subjectMonitorQueryService.updateError(monitorErrorUpdateRequestBean.getQueryId(),
                        monitorErrorUpdateRequestBean.getErrorCode(),
                        monitorErrorUpdateRequestBean.getErrorMessage(),
                        userAuthority);
                return Response.success();
            }, "update errorMessage error");
        });
    }


    /**
     * Lists subjects for the monitor view. The authority is built and aiMonitorSuperUserCheck runs
     * inside handleException, so whatever that check throws reaches the handler with this label.
     */
    @GetMapping("/detail/subjects")
    public DeferredResult<Response> getMonitorSubjects(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/detail/subjects", () ->
                aiExceptionHandler.handleException(() -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    RequestUtils.aiMonitorSuperUserCheck(userAuthority);
                    return Response.ok(subjectMonitorQueryService.getMonitorSubjects(userAuthority));
                }, "get monitor subjects error"));
    }


    /**
     * Runs synchronously and returns a Response instead of a DeferredResult. The authority is
     * built before handleException, so an exception from constructUser happens outside the
     * handler. Only the metric commit is wrapped; it records the view page name against the
     * caller's user name.
     */
    @PostMapping("/commit/metric")
    public Response commitMetric(@RequestBody ConversationMonitorController.MonitorMetricRequestBean metricRequestBean,
                                 HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return aiExceptionHandler.handleException(() -> {
            metricService.commitMonitorViewMetric(metricRequestBean.getViewPage(), userAuthority.getUserName());
            return Response.success();
        }, "commit metric error");
    }


    /**
     * Loads the filter values offered for the given subject ids. The id list comes straight from
     * the request body and is passed through unchanged.
     */
    @PostMapping("/detail/filter/options")
    public DeferredResult<Response> getOptions(@RequestBody ConversationMonitorController.MonitorFilterOptionsRequestBean filterOptionsRequestBean) {
        return DeferredResultExecutor.execute("/detail/filter/options", () ->
                aiExceptionHandler.handleException(() -> {
                    MonitorFilterValuesDTO filterValues =
                            subjectMonitorQueryService.getFilterValues(filterOptionsRequestBean.getSubjectIds());
                    return Response.ok(filterValues);
                }, "commit metric error"));
    }


    /**
     * Streams an xlsx export of monitor records, and the order of steps matters. The super-user
     * check and the count come first, so nothing is written for a refused or oversized request.
     * All headers are set before getOutputStream is used, because bytes written to the stream can
     * commit the response, and headers set after commit are ignored.
     */
    @PostMapping("/record/export")
    public DeferredResult<Response> exportAliases(@RequestBody MonitorConversationDetailDTO detailDTO,
                                                  HttpServletResponse response, HttpServletRequest request) {
        return DeferredResultExecutor.execute("/record/export", () ->
                aiExceptionHandler.handleException(() -> {
                    try {
                        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                        RequestUtils.aiMonitorSuperUserCheck(userAuthority);
                        long conversationDetailCount =
                                subjectMonitorQueryService.getConversationDetailCount(detailDTO, userAuthority);
                        // The limit is inclusive. With 100000 matching rows the export goes ahead;
                        // with 100001 it throws MonitorExportDataOverflowException before any
                        // header is set.
                        if (conversationDetailCount > 100000L) {
                            throw new MonitorExportDataOverflowException();
                        }
                        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                        response.setCharacterEncoding("utf-8");
                        // The caller's language chooses the localized file name here, and the same
                        // value is passed to exportQueryRecord for the sheet content.
                        Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
                        // URLEncoder produces form encoding, where a space becomes '+'. Replacing
                        // '+' with %20 turns the value into plain percent-encoding for the
                        // filename* parameter, so "Admin Record" arrives as "Admin%20Record"
                        // rather than "Admin+Record". A literal '+' in the name was already
                        // encoded as %2B, so the replacement only touches spaces.
                        String fileName =
                                URLEncoder.encode(ProviderFactory.INSTANCE.getInternationalProvider()
                                        .getLocalText(language, "Fine-Plugin-ChatBI_File_AdminRegulationRecord"),
                                        "UTF-8").replaceAll("\\+", "%20");
                        // The filename*=utf-8'' form is the RFC 5987 extended parameter, which
                        // carries non-ASCII localized names in the header. The .xlsx suffix is
                        // appended after encoding, so it stays literal.
                        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");

                        subjectMonitorQueryService.exportQueryRecord(response.getOutputStream(), detailDTO, language);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // The workbook has already been written to the response stream, so no Response
                    // body is returned.
                    return null;
                }, "config error"));
    }

    /**
     * The method comment:获取用户偏好用户列表
     *
     * @param request
     * @param page
     * @param keyWord
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/users")
    public DeferredResult<Response> getUserPreferenceUsers(HttpServletRequest request,
                                                           @RequestParam int page,
                                                           @RequestParam String keyWord) {
        // Lists users for the preference page, paged by page and filtered by keyWord, and passes
        // the caller's authority to the service. checkActsFor is not called here.
        return DeferredResultExecutor.execute("/user/preference/users",
                () -> aiExceptionHandler.handleException(() -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    return Response.ok(userPreferenceService.findUserPreferenceUsers(userAuthority, page, keyWord));
                }, "get user preference user list error"));
    }

    /**
     * The method comment:获取用户偏好配置界面单个用户确认的主题确认记录
     *
     * @param userId
     * @param subjectId
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/config/subject/confirm/records")
    public DeferredResult<Response> getUserPreferenceConfigSubjectConfirmRecords(@RequestParam String userId,
                                                                                 @RequestParam String subjectId) {
        // The config-page variant of the subject records lookup. userId and subjectId come
        // straight from the parameters and are not compared against the caller in this method. The
        // service takes subjectId first, then userId.
        return DeferredResultExecutor.execute("/user/preference/config/subject/confirm/records",
                () -> aiExceptionHandler.handleException(() ->
                                Response.ok(userPreferenceService.getSubjectConfirmRecords(subjectId, userId)),
                        "get user preference config subject confirm records error"));
    }

    /**
     * The method comment:获取当前用户自己单个用户确认的主题确认记录
     *
     * @param request
     * @param userId
     * @param subjectId
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/subject/confirm/records")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> getUserPreferenceSubjectConfirmRecords(HttpServletRequest request,
                                                                           @RequestParam String userId,
                                                                           @RequestParam String subjectId) {
        return DeferredResultExecutor.execute("/user/preference/subject/confirm/records",
                () -> aiExceptionHandler.handleException(() -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // Unlike checkActsFor, this equality test has no exemption for administrators.
                    // Only the user whose id equals userId gets the records; anyone else gets a
                    // UserPreferenceNoAuthorityError that carries their own id.
                    if (!StringUtils.equals(userId, userAuthority.getUserId())) {
                        throw new UserPreferenceNoAuthorityError(userAuthority.getUserId());
                    }
                    return Response.ok(userPreferenceService.getSubjectConfirmRecords(subjectId, userId));
                }, "get user preference subject confirm records error"));
    }

    /**
     * The method comment:获取用户偏好配置界面单个用户确认的数据条件确认记录
     *
     * @param userId
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/config/dc/confirm/records")
    public DeferredResult<Response> getUserPreferenceConfigDCConfirmRecords(@RequestParam String userId) {
        // The config-page variant of the data-condition records lookup. It takes only a userId and
        // passes it straight to getDCConfirmRecords.
        return DeferredResultExecutor.execute("/user/preference/config/dc/confirm/records",
                () -> aiExceptionHandler.handleException(() ->
                                Response.ok(userPreferenceService.getDCConfirmRecords(userId)),
                        "get user preference config dc confirm records error"));
    }

    /**
     * The method comment:获取当前用户自己单个用户确认的数据条件确认记录
     *
     * @param userId
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/dc/confirm/records")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> getUserPreferenceDCConfirmRecords(HttpServletRequest request,
                                                                      @RequestParam String userId) {
        return DeferredResultExecutor.execute("/user/preference/dc/confirm/records",
                () -> aiExceptionHandler.handleException(() -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // Same self-only rule as the subject records endpoint: a caller with id "u1"
                    // asking for userId "u2" is refused, even if they hold config rights.
                    if (!StringUtils.equals(userId, userAuthority.getUserId())) {
                        throw new UserPreferenceNoAuthorityError(userAuthority.getUserId());
                    }
                    return Response.ok(userPreferenceService.getDCConfirmRecords(userId));
                }, "get user preference dc confirm records error"));
    }

    /**
     * The method comment:获取用户管理界面单个用户确认的标签确认记录
     *
     * @param userId
     * @param tagId
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/config/tag/confirm/records")
    public DeferredResult<Response> getUserPreferenceConfigDCConfirmRecords(@RequestParam String userId,
                                                                            @RequestParam String tagId) {
        // Shares its Java name with the data-condition method above but differs by parameters. It
        // returns tag confirm records, and the service takes tagId before userId.
        return DeferredResultExecutor.execute("/user/preference/config/tag/confirm/records",
                () -> aiExceptionHandler.handleException(() ->
                                Response.ok(userPreferenceService.getTagConfirmRecords(tagId, userId)),
                        "get user preference config tag confirm records error"));
    }

    /**
     * The method comment: 获取当前用户自己单个用户确认的标签确认记录
     *
     * @param request HttpServletRequest
     * @param userId String
     * @param tagId String
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/tag/confirm/records")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> getUserPreferenceDCConfirmRecords(HttpServletRequest request,
                                                                      @RequestParam String userId,
                                                                      @RequestParam String tagId) {
        return DeferredResultExecutor.execute("/user/preference/tag/confirm/records",
                () -> aiExceptionHandler.handleException(() -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // The same self-only check as the other non-config record lookups. tagId plays
                    // no part in deciding access.
                    if (!StringUtils.equals(userId, userAuthority.getUserId())) {
                        throw new UserPreferenceNoAuthorityError(userAuthority.getUserId());
                    }
                    return Response.ok(userPreferenceService.getTagConfirmRecords(tagId, userId));
                }, "get user preference tag confirm records error"));
    }

    /**
     * The method comment: 获取用户的带有数据条件的标签
     *
     * @param userId String
     * @return Response
     */

    @GetMapping("/user/preference/tags")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public Response getAuthorizedDataTags(@RequestParam String userId) {
        // Runs synchronously. checkActsFor lets callers read their own tags, or any user's tags if
        // they hold the config right. currentUserAuthority is used because no HttpServletRequest
        // parameter is declared. The call runs on the request thread, where RequestContextHolder
        // has the request bound.
        return aiExceptionHandler.handleException(() -> {
                    checkActsFor(userId, currentUserAuthority());
                    return Response.ok(userPreferenceService.getAuthorizedDataTags(userId));
                }
                , "get user preference data tags error");
    }

    /**
     * The method comment: 获取用户的预加载主题和已确认过的有权限的主题
     *
     * @param userId String
     * @return Response
     */

    @GetMapping("/user/preference/subjects")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public Response getDisplaySubjects(@RequestParam String userId) {
        // The authority for the target userId is built before handleException and before
        // checkActsFor runs, but it reaches the service only after the check passes. A failure
        // while building it happens outside the handler.
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        return aiExceptionHandler.handleException(() -> {
                    checkActsFor(userId, currentUserAuthority());
                    return Response.ok(userPreferenceService.getPreloadAndHasConfirmRecordsSubjects(userAuthority));
                }
                , "get user preference subjects error");
    }

    /**
     * The method comment: 获取用户的主题schema
     *
     * @param subjectId String
     * @param userId String
     * @return Response
     */

    @GetMapping("/user/preference/subject/schema/all")
    public Response getAllSubjectSchema(@RequestParam String subjectId, @RequestParam String userId) {
        // Builds the target user's authority from userId alone. The schema lookup runs through
        // ConversationAuthContextHelper.executeWithinContext, and its result becomes the response
        // body.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
            SubjectSchemaBean subjectSchemaBean =
                    ConversationAuthContextHelper.executeWithinContext(() -> userPreferenceService
                            .getAllSubjectSchema(subjectId, userAuthority));
            return Response.ok(subjectSchemaBean);
        }, "get all schema error");
    }

    /**
     * The method comment: 获取表数据库schema
     * @param subjectId String
     * @param tableId String
     * @param userId String
     * @return DeferredResult Response
     */

    @GetMapping("/user/preference/schema/table")
    public DeferredResult<Response> getUserPreferenceTableSchema(@RequestParam String subjectId,
                                                          @RequestParam String userId, @RequestParam String tableId) {
        // Uses handleExceptionDefault, whose second supplier yields Response.ok(false). The
        // service receives the raw userId string, not a UserAuthority.
        return DeferredResultExecutor.execute("/user/preference/schema/table",
                () -> aiExceptionHandler.handleExceptionDefault(() ->
                                Response.ok(userPreferenceService.getTableSchema(subjectId, tableId, userId))
                        , () -> Response.ok(false),
                        "user preference table schema error"));
    }

    /**
     * The method comment: 获取dc所有文件夹
     *
     * @param userId String
     * @return Response
     */

    @GetMapping("/user/preference/dc/packs/get/all")
    public Response getAllFolderInfo(@RequestParam String userId) {
        // Builds the target user's authority from userId and returns the SimpleFolderBean the
        // service produces for that authority.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
            SimpleFolderBean result = userPreferenceService.getAllFolderInfo(userAuthority);
            return Response.ok(result);
        }, "get dc all folder info error");
    }

    /**
     * The method comment: 保存单个用户的数据条件确认记录
     *
     * @param request HttpServletRequest
     * @return DeferredResult Response
     */

    @PostMapping("/user/preference/confirm/record/save")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> saveUserPreferenceConfirmRecord(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/user/preference/confirm/record/save",
                () -> aiExceptionHandler.handleExceptionDefault( () -> {
                    // The body is parsed by hand into the private DisambiguateBean, not bound with
                    // @RequestBody. A malformed body raises a RuntimeException naming
                    // "DisambiguateBean", which the handler then receives.
                    ConversationMonitorController.DisambiguateBean requestBean = parseRequestBody(request, ConversationMonitorController.DisambiguateBean.class);
                    // The top-level userId is the one checked here. It is also the owner passed to
                    // saveConfirmRecords, together with the subject ids and the disambiguation
                    // beans.
                    checkActsFor(requestBean.getUserId(), UserAuthorityUtil.constructUser(request));
                    userPreferenceService.saveConfirmRecords(requestBean.getUserId(), requestBean.getSubjectIds(), requestBean.getDisambiguationBeanList());
                    return Response.ok(true);
                }, () -> Response.ok(false),"save confirm record error"));
    }

    /**
     * The method comment: 删除单个用户的数据条件确认记录
     *
     * @param request HttpServletRequest
     * @return DeferredResult Response
     */

    @PostMapping("/user/preference/confirm/records/delete")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> deleteUserPreferenceConfirmRecord(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/user/preference/confirm/records/delete",
                () -> aiExceptionHandler.handleExceptionDefault( () -> {
                    ConversationMonitorController.DisambiguateBean requestBean = parseRequestBody(request, ConversationMonitorController.DisambiguateBean.class);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // Each bean's own userId is checked before any deletion. For a caller without
                    // the config right, one bean belonging to another user rejects the whole batch
                    // and nothing is deleted. An empty list passes and reaches
                    // deleteConfirmRecords as it is. A missing list is null, so forEach throws
                    // NullPointerException.
                    requestBean.getDisambiguationBeanList().forEach(bean -> checkActsFor(bean.getUserId(), userAuthority));
                    userPreferenceService.deleteConfirmRecords(requestBean.getDisambiguationBeanList());
                    return Response.ok(true);
                }, () -> Response.ok(false),"delete confirm record error"));
    }

    /**
     * The method comment: 获取用户管理界面单个用户确认的带标签的主题确认记录
     * @param userId String
     * @param tagId String
     * @return Response
     */

    @GetMapping("/user/preference/config/tag/subject/disambiguate/record")
    public Response getUserPreferenceConfigTagSubjectDisambiguateRecord(@RequestParam String userId,
                                                                        @RequestParam String tagId) {
        // Config-page lookup of tag-scoped subject disambiguation records. It passes tagId then
        // userId to the service and makes no comparison against the caller here.
        return aiExceptionHandler.handleException(() ->
                        Response.ok(userPreferenceService.getSubjectDisambiguationRecords(tagId, userId)),
                "get user preference config tag confirm records error");
    }

    /**
     * The method comment: 获取当前用户自己单个用户确认的带标签的主题确认记录
     * @param request HttpServletRequest
     * @param userId String
     * @param tagId String
     * @return Response
     */

    @GetMapping("/user/preference/tag/subject/disambiguate/record")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public Response getUserPreferenceTagSubjectDisambiguateRecord(HttpServletRequest request,
                                                                  @RequestParam String userId, @RequestParam String tagId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The same self-only equality check as the other non-config lookups, with no exemption
            // for the config right.
            if (!StringUtils.equals(userId, userAuthority.getUserId())) {
                throw new UserPreferenceNoAuthorityError(userAuthority.getUserId());
            }
            return Response.ok(userPreferenceService.getSubjectDisambiguationRecords(tagId, userId));
        }, "get user preference tag confirm records error");
    }

    /**
     * The method comment:保存单个用户的带标签的主题确认记录
     *
     * @param request
     * @return DeferredResult Response
     */

    @PostMapping("/user/preference/tag/subject/disambiguate/record/save")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> saveUserPreferenceSubjectConfirmRecord(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/user/preference/tag/subject/disambiguate/record/save",
                () -> aiExceptionHandler.handleExceptionDefault( () -> {
                    // Parsed by hand into SubjectDisambiguateBean. Once checkActsFor accepts the
                    // top-level userId, tagId and userId are passed in that order, with the
                    // sentence beans, to saveSubjectDisambiguationRecords.
                    ConversationMonitorController.SubjectDisambiguateBean requestBean = parseRequestBody(request, ConversationMonitorController.SubjectDisambiguateBean.class);
                    checkActsFor(requestBean.getUserId(), UserAuthorityUtil.constructUser(request));
                    userPreferenceService.saveSubjectDisambiguationRecords(requestBean.getTagId(), requestBean.getUserId(), requestBean.getSubjectSentenceDisambiguationBeans());
                    return Response.ok(true);
                }, () -> Response.ok(false),"save subject confirm record error"));
    }

    /**
     * The method comment: 批量删除单个用户的主题确认记录
     *
     * @param request HttpServletRequest
     * @return DeferredResult Response
     */

    @PostMapping("/user/preference/tag/subject/disambiguate/delete")

    @ConversationVisitRefer(refer = {
            "plugin-bi-intelligent-qa",
            "plugin-bi-intelligent-qa-config"
    }, strategy = VisitReferStrategy.OR)
    public DeferredResult<Response> deleteUserPreferenceSubjectConfirmRecord(HttpServletRequest request) {
        return DeferredResultExecutor.execute("/user/preference/tag/subject/disambiguate/delete",
                () -> aiExceptionHandler.handleExceptionDefault(() -> {
                    ConversationMonitorController.SubjectDisambiguateBean requestBean = parseRequestBody(request, ConversationMonitorController.SubjectDisambiguateBean.class);
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    // As in the data-condition delete, each bean's userId is checked first, so a
                    // single foreign record stops the batch before
                    // deleteSubjectDisambiguationRecords runs. The body's top-level userId and
                    // tagId are not read here.
                    requestBean.getSubjectSentenceDisambiguationBeans().forEach(bean -> checkActsFor(bean.getUserId(), userAuthority));
                    userPreferenceService.deleteSubjectDisambiguationRecords(requestBean.getSubjectSentenceDisambiguationBeans());
                    return Response.ok(true);
                }, () -> Response.ok(false),"delete subject disambiguate record error"));
    }

    /**
     * A caller acts only for themselves, unless they hold the Q&A-config right: on the
     * user-preference page an administrator manages every user.
     */
    private void checkActsFor(String userId, UserAuthority caller) {
        // The && short-circuits, so hasQaConfigAuthority is consulted only when the ids differ.
        // The error carries the caller's id, not the requested one.
        if (!StringUtils.equals(userId, caller.getUserId()) && !conversationAuthService.hasQaConfigAuthority(caller)) {
            throw new UserPreferenceNoAuthorityError(caller.getUserId());
        }
    }

    /**
     * Recovers the current request from Spring's thread-bound RequestContextHolder.
     * currentRequestAttributes throws IllegalStateException when no request is bound to the
     * thread. Both callers are synchronous endpoints running on the request thread.
     */
    private static UserAuthority currentUserAuthority() {
        HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        return UserAuthorityUtil.constructUser(request);
    }

    /**
     * Reads the raw body through RequestUtils and maps it with ModelUtils.mapper. An IOException
     * is rethrown unchecked with the target class's simple name, for example "Failed to parse
     * request body to SubjectDisambiguateBean".
     */
    private static <T> T parseRequestBody(HttpServletRequest request, Class<T> clazz) {
        try {
            String requestBody = RequestUtils.getRequestBody(request);
            return ModelUtils.mapper.readValue(requestBody, clazz);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse request body to " + clazz.getSimpleName(), e);
        }
    }

    @Data
    @NoArgsConstructor
    private static class SubjectDisambiguateBean {
        private String userId;
        private String tagId;
        private List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeans;
    }

    /**
     * Payload of the data-condition confirm save and delete endpoints. Save reads all three
     * fields; delete reads only disambiguationBeanList.
     */
    @Data
    @NoArgsConstructor
    private static class DisambiguateBean {
        private String userId;
        private List<String> subjectIds;
        private List<DisambiguationBean> disambiguationBeanList;
    }

    /**
     * Bound from the JSON body of /result/image. The image is carried as a String and passed on
     * unchanged.
     */
    @Data
    public static class ImageRequestBean {
        private String queryId;
        private String image;
    }

    /**
     * Body of /detail/remark/update: the query whose remark is replaced, and the new text.
     */
    @Data
    public static class MonitorRemarkUpdateRequestBean {
        private String queryId;
        private String remark;
    }

    /**
     * Body of /error/update. All three fields go to updateError unchanged.
     */
    @Data
    public static class MonitorErrorUpdateRequestBean {
        private String queryId;
        private String errorCode;
        private String errorMessage;
    }

    @Data
    public static class MonitorMetricRequestBean {
        /**
         * Committed by commitMonitorViewMetric together with the caller's user name.
         */
        private String viewPage;
    }

    @Data
    public static class MonitorFilterOptionsRequestBean {
        /**
         * Subject ids whose filter values /detail/filter/options returns.
         */
        private List<String> subjectIds;
    }

    /**
     * 获取会话详情列表的查询数量时，返回的对象
     */
    @Data
    @AllArgsConstructor
    public static class MonitorDetailTotalCountBean {
        /**
         * Holds the result of getConversationDetailCount, which the export also reads as a long
         * and compares against 100000L.
         */
        private long totalCount;
    }
}
