/*
 * Serves read-only schema lookups for conversation subjects over HTTP under /ai/subject/schema.
 * Each endpoint builds a UserAuthority from the request first and passes it into a service call,
 * so every lookup is made on behalf of the caller. Each body runs inside
 * aiExceptionHandler.handleException as a lambda with an endpoint-specific error message. Services
 * are pulled from ConversationContext when the controller is built, not injected per request.
 */
package com.solberix.plugin.conversation;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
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

    /**
     * Fixed size argument passed to getPreloadedSchema by the preload endpoint; changing it
     * changes what every preload call asks the service for.
     */
    public static final int DIMENSION_ENUM_SIZE = 100;

    /**
     * These lookups run during field initialization, so ConversationContext must already be able
     * to supply each bean when the controller is instantiated.
     */
    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationAISchemaService conversationAISchemaService = ConversationContext.getBean(ConversationAISchemaService.class);

    @GetMapping("/preload")
    public Response getPreloadSubjectSchema(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The authorized subject list is computed per user, so the preloaded schema covers
            // only subjects this service reports for that user.
            List<String> authorizedSubjects = subjectPreLoadService.getAuthorizedSubjects(userAuthority);
            return Response.ok(aiSchemaService.getPreloadedSchema(authorizedSubjects, DIMENSION_ENUM_SIZE, userAuthority));
        }, "get preload subjects schema error");
    }

    @PostMapping("/preload/dimension")
    public Response getPreloadSubjectDimension(@RequestBody PreloadDimensionRequestBean preloadDimensionRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The three ids are forwarded unchanged from the request body; no null or blank check
            // happens here.
            List<Object> preloadDimensionEnum = conversationAISchemaService.getPreloadDimensionEnum(preloadDimensionRequestBean.getSubjectId()
                    , preloadDimensionRequestBean.getTableId(), preloadDimensionRequestBean.getFieldId(), userAuthority);
            // emptyIfNull turns a null result into an empty list, so the client receives an empty
            // array instead of null.
            return Response.ok(ListUtils.emptyIfNull(preloadDimensionEnum));
        }, "get preload subjects dimension error");
    }

    /**
     * 获取单个主题对应的结构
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

    /**
     * 获取多个主题对应的结构
     */
    @PostMapping("/plain/list")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchemas(@RequestBody PlainSubjectSchemaRequestBean requestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> subjectIds = requestBean.getSubjectIds();
            // A null or empty subjectIds list skips all loading and returns an empty list; for
            // example, a body of {} yields [].
            if (CollectionUtils.isNotEmpty(subjectIds)) {
                List<SubjectSchemaBean> subjectSchemaBeans = new ArrayList<>();
                // Subjects load one at a time in request order, so results line up with the ids,
                // and a repeated id is loaded and returned twice.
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
