/*
 * Serves schema data for the question-answering panel and its config page under
 * /ai/subject/schema. The preload path first asks SubjectPreloadService which subject ids the
 * caller may see, then has ConversationAISchemaService build the preloaded schema for those ids
 * with a fixed dimension size. A separate endpoint fetches the values of one dimension field and
 * returns an empty list in place of null. The plain endpoints load one subject's schema, several
 * subjects' schemas, or one table's schema through ConversationSubjectService using the caller's
 * authority. Each handler runs its body inside ExceptionHandler.handleException with its own
 * message label.
 */
package com.solberix.plugin.conversation;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;

/**
 * <pre>
 * 智能问数面板预加载接口
 * </pre>
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/subject/schema")
public class SubjectSchemaController {

    /**
     * Both aiSchemaService and conversationAISchemaService are fetched for
     * ConversationAISchemaService; the first serves getPreloadedSchema and the second serves
     * getPreloadDimensionEnum.
     */
    private final ConversationAISchemaService aiSchemaService =
            ConversationContext.getBean(ConversationAISchemaService.class);
    private final SubjectPreloadService subjectPreLoadService
            = ConversationContext.getBean(SubjectPreloadService.class);
    private final ConversationSubjectService conversationSubjectService =
            ConversationContext.getBean(ConversationSubjectService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationAISchemaService conversationAISchemaService =
            ConversationContext.getBean(ConversationAISchemaService.class);
    /**
     * Passed unchanged as the size argument of getPreloadedSchema on every preload call, so
     * changing it changes the preload response for all users.
     */
    public static final int DIMENSION_ENUM_SIZE = 100;


    @GetMapping("/preload")
    public Response getPreloadSubjectSchema(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // 获取有权限的主题id列表
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Only the subject ids this user is authorized for are passed on, so the schema covers
            // just those, and the same authority is sent along with them.
            List<String> authorizedSubjects = subjectPreLoadService.getAuthorizedSubjects(userAuthority);
            return Response.ok(aiSchemaService.getPreloadedSchema(
                    authorizedSubjects,
                    DIMENSION_ENUM_SIZE,
                    userAuthority
            ));
        }, "get preload subjects schema error");
    }

    @PostMapping("/preload/dimension")
    public Response getPreloadSubjectDimension(@RequestBody PreloadDimensionRequestBean preloadDimensionRequestBean,
                                               HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The subject, table and field ids come straight from the request body; any of them is
            // null if the client leaves it out.
            List<Object> preloadDimensionEnum = conversationAISchemaService.getPreloadDimensionEnum(
                    preloadDimensionRequestBean.getSubjectId(),
                    preloadDimensionRequestBean.getTableId(),
                    preloadDimensionRequestBean.getFieldId(),
                    userAuthority);
            // A null result from the service becomes an empty list, so the client always receives
            // a list.
            return Response.ok(ListUtils.emptyIfNull(preloadDimensionEnum));
        }, "get preload subjects dimension error");
    }

    @Data
    private static class PreloadDimensionRequestBean {
        private String subjectId;
        private String tableId;
        private String fieldId;
    }

    @GetMapping("/plain")
    @VisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchema(@RequestParam String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // 查询主题
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Loads the whole subject schema for one subjectId with the calling user's authority;
            // this method carries the config page's refer value rather than the class-level one.
            SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean(
                    subjectId, userAuthority);
            return Response.ok(subjectSchemaBean);
        }, "get plain schema error");
    }

    @PostMapping("/plain/list")
    @VisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchemas(@RequestBody PlainSubjectSchemaRequestBean requestBean,
                                           HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // 查询主题
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> subjectIds = requestBean.getSubjectIds();
            // A null or empty subjectIds list skips the loop and yields an empty list rather than
            // an error.
            if (CollectionUtils.isNotEmpty(subjectIds)) {
                List<SubjectSchemaBean> subjectSchemaBeans = new ArrayList<>();
                // Subjects load one at a time in request order, so the result matches subjectIds
                // index for index and a repeated id is loaded twice. For example, ids [a, b, a]
                // give three beans. An exception for any id leaves the loop before Response.ok, so
                // no partial list is returned.
                for (String subjectId : subjectIds) {
                    subjectSchemaBeans.add(
                            conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, userAuthority));
                }
                return Response.ok(subjectSchemaBeans);
            }
            return Response.ok(Collections.emptyList());
        }, "get plain schema error");
    }

    /**
     * Only subjectIds is read from the body, and it is null when the client omits it.
     */
    @Data
    private static class PlainSubjectSchemaRequestBean {
        private List<String> subjectIds;
    }

    /**
     * Overloads the name getPlainSubjectSchema with an extra tableId parameter, but maps to /table
     * and returns the schema of one table rather than the whole subject.
     */
    @GetMapping("/table")
    @VisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response getPlainSubjectSchema(@RequestParam String subjectId, @RequestParam String tableId,
                                          HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // 查询主题下的表
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Both ids are required request parameters; the service receives them together with
            // the caller's authority.
            TableSchemaBean tableSchemaBean = conversationSubjectService.loadTableSchemaBean(
                    subjectId, tableId, userAuthority);
            return Response.ok(tableSchemaBean);
        }, "get table error");
    }
}
