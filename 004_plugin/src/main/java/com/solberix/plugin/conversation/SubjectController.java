/*
 * Exposes three read endpoints under /ai/subject: the items of one subject, the business fields of
 * chosen tables within a subject, and the names of subjects a user may preload. Each handler
 * builds the caller's authority from the request and passes it to a service fetched from
 * ConversationContext. It returns the service result through Response.ok. The whole body is handed
 * as a lambda to ExceptionHandler.handleException together with a message label.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

/**
 * 获取主题下的数据表接口
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/subject")
public class SubjectController {

    /**
     * Service beans are looked up once, when the controller instance is constructed, so
     * ConversationContext must already be able to supply them at that point; every request served
     * by this instance then shares these same references.
     */
    private final ConversationSubjectService subjectService =
            ConversationContext.getBean(ConversationSubjectService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final SubjectPreloadService subjectPreLoadService =
            ConversationContext.getBean(SubjectPreloadService.class);

    /**
     * subjectId is taken from the path and sent along with the authority built from the request,
     * so the items returned depend on who is calling.
     */
    @GetMapping("/items/{subjectId}")
    public Response getSubjectItems(@FinePathVariable("subjectId") String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            SubjectItemResponseBean subjectItems = subjectService.getSubjectItem(subjectId,
                    UserAuthorityUtil.constructUser(request));
            return Response.ok(subjectItems);
        }, "getSubjectItems error");
    }

    @PostMapping("/table/fields")
    public Response getAITableFields(@RequestBody TableFieldsRequestBean tableFieldsRequestBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // tableIds and subjectId are passed straight from the request body, so a field the
            // client leaves out reaches the service as null; the fields come back grouped as a
            // list of lists rather than one flat list.
            List<List<BusinessFieldBean>> aiTableFields = subjectService.getAITableFields(tableFieldsRequestBean.getTableIds(), tableFieldsRequestBean.getSubjectId(),
                    UserAuthorityUtil.constructUser(request));
            return Response.ok(aiTableFields);
        }, "getSubjectItems error");
    }

    @Data
    private static class TableFieldsRequestBean {
        private String subjectId;
        private List<String> tableIds;
    }

    /**
     * Returns subject names from getAuthorizedSubjectNames, whereas the preload endpoint in
     * SubjectSchemaController works from subject ids.
     */
    @GetMapping("/preload")
    public Response getPreloadSubject(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // 获取有权限的主题名称列表
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<SubjectNameBean> authorizedSubjectNames = subjectPreLoadService.getAuthorizedSubjectNames(userAuthority);
            return Response.ok(authorizedSubjectNames);
        }, "preload error");
    }
}
