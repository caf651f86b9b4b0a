/*
 * Serves subject data for the conversation feature: subject items, table fields, table previews,
 * subject search, and the subject names the caller is authorized to preload. Each handler builds a
 * UserAuthority from the request through UserAuthorityUtil and delegates to a service. It wraps
 * the result in Response.ok, all inside aiExceptionHandler.handleException with a per-endpoint
 * message. The subject, preload and exception-handler collaborators are resolved once from
 * ConversationContext in the constructor and shared by all handlers. The table preview service is
 * instead looked up from StableManager on every preview call.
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
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/subject")
public class SubjectController {
    private final ConversationSubjectService subjectService;
    private final ExceptionHandler aiExceptionHandler;
    private final SubjectPreloadService subjectPreLoadService;

    /**
     * Resolves all three collaborators from ConversationContext at construction time, so that
     * context must already hold these beans when the controller is created.
     */
    public SubjectController() {
        this.subjectService = ConversationContext.getBean(ConversationSubjectService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    }

    /**
     * Carries both refer values joined by the OR strategy, whereas the table fields, search and
     * preload endpoints rely only on the single class-level refer.
     */
    @GetMapping("/items/{subjectId}")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getSubjectItems(@FinePathVariable("subjectId") String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() ->
        {
            SubjectItemResponseBean subjectItems = subjectService.getSubjectItem(subjectId, UserAuthorityUtil.constructUser(request));
            return Response.ok(subjectItems);
        }, "getSubjectItems error");
    }

    @PostMapping("/table/fields")
    public Response getAITableFields(@RequestBody TableFieldsRequestBean tableFieldsRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Subject id and table ids both come from the JSON body, and the nested list from the
            // service is returned unchanged. A body that omits tableIds or subjectId leaves that
            // field null, and the null is passed straight to the service.
            List<List<BusinessFieldBean>> aiTableFields = subjectService.getAITableFields(tableFieldsRequestBean.getTableIds()
                    , tableFieldsRequestBean.getSubjectId(), UserAuthorityUtil.constructUser(request));
            return Response.ok(aiTableFields);
        }, "getSubjectItems error");
    }

    /**
     * Uses the same two-refer OR rule as the items endpoint rather than the class-level refer
     * alone.
     */
    @PostMapping("/preview")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getPreviewData(@RequestBody TableConfigPreviewRequestBean requestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            try {
                // The preview service comes from StableManager on each call, not from
                // ConversationContext. If no bean is found, requireNonNull throws a
                // NullPointerException; the FineEngineException catch below does not intercept it,
                // so it leaves the lambda unwrapped.
                FineTableService fineTableService = StableManager.getContext().getBean(FineTableService.class);
                TablePagePreviewInfoResponseBean responseBean = Objects.requireNonNull(fineTableService)
                        .getTablePagePreviewInfoResponseBean(requestBean, authorityUser);
                return Response.ok(responseBean);
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }, "get preview data error");
    }

    @PostMapping("/groups/search")
    public Response searchSubject(@RequestBody SearchRequestBean searchInfo,
                                  HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            try {
                // The surrounding catch takes every exception from the search, so even an
                // unchecked one reaches the handler wrapped one level deeper in a
                // RuntimeException.
                SearchResultBean searchResultBean = subjectService.searchSubject(searchInfo, authorityUser);
                return Response.ok(searchResultBean);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "search subject error");
    }

    @GetMapping("/preload")
    public Response getPreloadSubject(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The list holds only the subject names the preload service returns for this user. No
            // paging or filtering is applied at this layer.
            List<SubjectNameBean> authorizedSubjectNames = subjectPreLoadService.getAuthorizedSubjectNames(userAuthority);
            return Response.ok(authorizedSubjectNames);
        }, "preload error");
    }

    /**
     * Binding target for the table fields POST body: the subject id and the list of table ids
     * whose fields are requested. Fields missing from the JSON stay null.
     */
    @Data
    private static class TableFieldsRequestBean {
        private String subjectId;
        private List<String> tableIds;
    }
}
