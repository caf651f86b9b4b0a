/*
 * REST endpoints under /ai/subject serve subject items, AI table fields, table preview rows, field
 * search, preloaded subject names and subject schema data. Every handler builds a UserAuthority
 * from the servlet request with UserAuthorityUtil and passes it to ConversationSubjectService or
 * PreloadService. Each handler's work runs inside ExceptionHandler.handleException, together with
 * a label for the failure case. The services are fetched from ConversationContext once and shared
 * by all requests. The data list endpoint runs asynchronously through DeferredResultExecutor and
 * clears thread-local state when it finishes.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.request.configuration.table.TableConfigPreviewRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.plugin.ai.base.schema.SubjectDataBean;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;
import lombok.Data;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * @description 主题相关接口
 */
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/subject")
public class SubjectController {

    /**
     * Resolved once when the controller instance is created and then reused by every request, so
     * these lookups are not repeated per call.
     */
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final PreloadService preLoadService = ConversationContext.getBean(PreloadService.class);

    /**
     * 获取主题信息(体验人)
     *
     * @param subjectId subjectId
     * @param request   request
     * @return res
     */
    @GetMapping(value = "/items/{subjectId}")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getSubjectItems(@FinePathVariable(value = "subjectId")
                                    String subjectId, HttpServletRequest request) {
        // The lambda produces the Response on success, and the trailing string is the label the
        // handler receives if the lambda throws.
        return aiExceptionHandler.handleException(() -> {
            SubjectItemResponseBean subjectItems = subjectService.getSubjectItem(subjectId, UserAuthorityUtil.constructUser(request));
            return Response.ok(subjectItems);
        }, "getSubjectItems error");
    }

    /**
     * 获取当前主题可用的AI表
     *
     * @return res
     */
    @PostMapping(value = "/table/fields")
    public Response getAITableFields(@RequestBody TableFieldsRequestBean tableFieldsRequestBean,
                                     HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Table ids and subject id come straight from the body and the nested field lists are
            // returned unchanged, so a missing body field reaches the service as null.
            List<List<BusinessFieldBean>> aiTableFields = subjectService.getAITableFields(tableFieldsRequestBean.getTableIds(), tableFieldsRequestBean.getSubjectId(), UserAuthorityUtil.constructUser(request));
            return Response.ok(aiTableFields);
        }, "getSubjectItems error");
    }

    /**
     * 预览数据
     *
     * @param tableConfigPreviewDTO request body
     * @param request               request
     * @return res
     */
    @PostMapping(value = "/preview")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getPreviewData(@RequestBody TableConfigPreviewDTO tableConfigPreviewDTO,
                                   HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            // The try lets checked exceptions from the context call escape the lambda as
            // RuntimeException, so handleException still sees them.
            try {
                // Starts from an empty bean so that for the public_fields table the response still
                // exists and carries only the field list set below.
                TablePagePreviewInfoResponseBean responseBean = new TablePagePreviewInfoResponseBean();
                //特殊处理下传过来的是public_fields的情况，这是我们自己后台虚拟出来的表，需要单独处理下
                if (!StringUtils.equals(tableConfigPreviewDTO.getTableName(), "public_fields")) {
                    // For any table other than public_fields, the platform preview is built inside
                    // the auth context helper. The DTO is converted with toBean, which leaves out
                    // subjectId.
                    responseBean = ConversationAuthContextHelper.executeWithinContext(() -> {
                        // The table service is looked up per request from StableManager, and
                        // requireNonNull turns a missing bean into a NullPointerException that is
                        // wrapped below.
                        FineTableService fineTableService = (FineTableService) StableManager.getContext().getBean(FineTableService.class);
                        return Objects.requireNonNull(fineTableService).getTablePagePreviewInfoResponseBean(tableConfigPreviewDTO.toBean(),
                                authorityUser);
                    });
                }
                //返回主题涉及到的表所有字段
                List<BusinessFieldBean> businessFieldBeans = subjectService.loadSubjectTableBusinessFields(tableConfigPreviewDTO.subjectId, tableConfigPreviewDTO.tableName, authorityUser);
                // Set on both paths, so the response always lists the subject's fields for the
                // requested table, even when no preview rows were loaded.
                responseBean.setAllFields(businessFieldBeans);
                return Response.ok(responseBean);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "get preview data error");
    }

    /**
     * 搜索指标、维度、字段
     *
     * @param request request
     * @return res
     */
    @PostMapping(value = "/groups/search")
    public Response searchSubject(@RequestBody SearchRequestBean searchInfo,
                                  HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            // Same wrapping as the preview endpoint, so checked exceptions from searchSubject
            // reach the exception handler as RuntimeException.
            try {
                SearchResultBean searchResultBean = subjectService.searchSubject(searchInfo, authorityUser);
                return Response.ok(searchResultBean);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "search subject error");
    }

    /**
     * Returns the names of the subjects the calling user is authorized for, as computed by
     * PreloadService.
     */
    @GetMapping(value = "/preload")
    public Response getPreloadSubject(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<SubjectNameBean> authorizedSubjectNames = preLoadService.getAuthorizedSubjectNames(userAuthority);
            return Response.ok(authorizedSubjectNames);
        }, "preload error");
    }

    /**
     * The user authority is built inside the deferred task from the same request object, so the
     * request must still be readable when the task runs.
     */
    @PostMapping(value = "/data/list")
    public DeferredResult<Response> getSubjectData(HttpServletRequest request, @RequestBody SubjectDataListRequestDTO subjectDataListRequestDTO) {
        // The path string is the label handed to the executor, and the inner handler supplies the
        // error label for failures while loading.
        return DeferredResultExecutor.execute("/data/list", () -> aiExceptionHandler.handleException(() -> {
            try {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                List<SubjectDataBean> subjectDataBeans = subjectService.getPlainSubjectSchemaAndReportPool(subjectDataListRequestDTO.getSubjectIds(), userAuthority);
                SubjectDataListResponseDTO responseBean = new SubjectDataListResponseDTO(subjectDataBeans);
                return Response.ok(responseBean);
            } finally {
                // Runs whether loading succeeds or throws, so thread-local state set while loading
                // does not stay on the executing thread.
                BIThreadLocalCleaner.clean();
            }
        }, "get subject data error"));
    }

    /**
     * Body of /data/list, holding the ids of the subjects whose schema and report pool are loaded.
     */
    @Data
    private static class SubjectDataListRequestDTO {
        private List<String> subjectIds;
    }

    /**
     * Wraps the loaded list in an object so the response carries it under its own field rather
     * than as a bare array.
     */
    @Data
    private static class SubjectDataListResponseDTO {
        private List<SubjectDataBean> subjectDataList;

        public SubjectDataListResponseDTO(List<SubjectDataBean> subjectDataList) {
            this.subjectDataList = subjectDataList;
        }
    }

    /**
     * Body of /preview: the four table fields map onto the platform request bean, and subjectId is
     * used only for loading the subject's fields.
     */
    @Data
    public static class TableConfigPreviewDTO {

        // 原始FineTable包含的信息
        private String tableName;
        private String keyword;
        private int pageIndex;
        private int limit;

        // 扩展的subjectId
        private String subjectId;

        /**
         * Copies only the table fields. For example, a DTO with tableName "orders", pageIndex 1
         * and limit 20 yields a bean with the same three values and the keyword, without
         * subjectId.
         */
        public TableConfigPreviewRequestBean toBean() {
            TableConfigPreviewRequestBean bean = new TableConfigPreviewRequestBean();
            bean.setTableName(this.tableName);
            bean.setKeyword(this.keyword);
            bean.setPageIndex(this.pageIndex);
            bean.setLimit(this.limit);
            return bean;
        }
    }

    /**
     * Body of /table/fields, pairing one subject id with the table ids whose fields are requested.
     */
    @Data
    private static class TableFieldsRequestBean {
        private String subjectId;
        private List<String> tableIds;
    }

}
