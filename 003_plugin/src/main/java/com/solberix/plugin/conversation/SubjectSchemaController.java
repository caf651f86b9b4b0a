/*
 * REST endpoints under /ai/subject/schema that return subject, table and dimension schema data for
 * the conversation plugin. Every handler follows one path: it builds a UserAuthority from the
 * servlet request, hands it with the request's ids to a service bean, and wraps the service result
 * in Response.ok. Each body runs as a lambda inside ExceptionHandler.handleException, together
 * with a message string for that endpoint. The service beans are looked up from
 * ConversationContext in field initializers, so the context must be able to supply them when the
 * controller is constructed.
 */
package com.solberix.plugin.conversation;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/subject/schema")
public class SubjectSchemaController {
    // 单个字段枚举值最大条数
    public static final int DIMENSION_ENUM_SIZE = 100;
    /**
     * Both this field and conversationAISchemaService look up ConversationAISchemaService; the
     * preload schema endpoint uses this one and the dimension endpoint uses the other.
     */
    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final PreloadService preLoadService = ConversationContext.getBean(PreloadService.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationAISchemaService conversationAISchemaService = ConversationContext.getBean(ConversationAISchemaService.class);

    @GetMapping("/preload")
    public Response getPreloadSubjectSchema(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Only the subjects this user is authorized for are passed on, so the preloaded schema
            // is limited to those subjects.
            List<String> authorizedSubjects = preLoadService.getAuthorizedSubjects(userAuthority);
            // DIMENSION_ENUM_SIZE goes to the service as the enum limit, 100 entries per field.
            return Response.ok(aiSchemaService.getPreloadedSchema(authorizedSubjects, DIMENSION_ENUM_SIZE, userAuthority));
        }, "get preload subjects schema error");
    }

    @PostMapping("/preload/dimension")
    public Response getPreloadSubjectDimension(@RequestBody PreloadDimensionRequestBean preloadDimensionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The three ids are taken from the body as they arrive and are not checked here, so a
            // missing id reaches the service as null.
            List<Object> preloadDimensionEnum = conversationAISchemaService.getPreloadDimensionEnum(preloadDimensionRequestBean.getSubjectId(), preloadDimensionRequestBean.getTableId(), preloadDimensionRequestBean.getFieldId(), userAuthority);
            // emptyIfNull turns a null service result into an empty list, so the response always
            // carries a list.
            return Response.ok(ListUtils.emptyIfNull(preloadDimensionEnum));
        }, "get preload subjects dimension error");
    }

    /**
     * This endpoint and the table and plain-list endpoints add a second ConversationVisitRefer
     * refer value on top of the one on the class.
     */
    @GetMapping("/plain")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchema(@RequestParam String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, userAuthority);
            return Response.ok(subjectSchemaBean);
        }, "get plain schema error");
    }

    @PostMapping("/table/name")
    public Response getSubjectSchemaTableName(@RequestBody List<String> subjectIds, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(conversationSubjectService.getSubjectTableBeanList(subjectIds, userAuthority));
        }, "get subject table name error");
    }

    /**
     * The GET variant selects subjects by a single tag id given as a query parameter.
     */
    @GetMapping("/table/name")
    public Response getSubjectSchemaTableNameByTagId(@RequestParam String tagId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(conversationSubjectService.getSubjectTableBeanListByTagId(tagId, userAuthority));
        }, "get subject table name error");
    }

    @PostMapping("/plain/list")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchemas(@RequestBody SubjectSchemaController.PlainSubjectSchemaRequestBean requestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> subjectIds = requestBean.getSubjectIds();
            // A null or empty id list skips the service and answers with an empty list.
            if (CollectionUtils.isNotEmpty(subjectIds)) {
                List<SubjectSchemaBean> subjectSchemaBeans = new ArrayList<>();
                // One service call per id, in request order, with no de-duplication: a request for
                // ["a", "a"] returns two beans for the same subject.
                for (String subjectId : subjectIds) {
                    subjectSchemaBeans.add(conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, userAuthority));
                }
                return Response.ok(subjectSchemaBeans);
            }
            return Response.ok(Collections.emptyList());
        }, "get plain schema error");
    }

    @GetMapping("/table")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchema(@RequestParam String subjectId, @RequestParam String tableId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            TableSchemaBean tableSchemaBean = conversationSubjectService.loadTableSchemaBean(subjectId, tableId, userAuthority);
            return Response.ok(tableSchemaBean);
        }, "get table error");
    }

    @Data
    private static class PlainSubjectSchemaRequestBean {
        private List<String> subjectIds;
    }

    @Data
    private static class PreloadDimensionRequestBean {
        private String subjectId;
        private String tableId;
        private String fieldId;
    }
}
