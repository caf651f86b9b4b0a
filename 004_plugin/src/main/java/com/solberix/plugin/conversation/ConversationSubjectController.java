/*
 * Lets the intelligent-QA module rename subject folders, widgets and reports by delegating to
 * platform subject services, which are looked up from StableManager's context on every call. The
 * widget and report renames run inside a subject edit session named by the subjectEditSessionId
 * header. That id is registered, then validated and entered, before the rename, and thread-local
 * state is cleared afterwards. Each endpoint turns the service's boolean into FineRespond success
 * or fail, and exceptions propagate out of the method as declared.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineReportIndexService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.api.service.user.FineUserAuthorityService;
import com.solberix.common.etl.api.helper.SubjectEditSessionManager;
import com.solberix.common.impl.service.conf.SubjectEditSessionHelper;
import com.solberix.foundation.api.reponse.FineRespond;
import com.solberix.foundation.impl.session.SubjectEditSessionConstructor;
import com.solberix.foundation.session.api.aspect.Session;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.service.StableManager;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping(value = "/ai/conversation/subject")
public class ConversationSubjectController {

    @PostMapping(value = "/subjects/folders/{folderId}/rename")
    public FineRespond updateFolderInfo(@FinePathVariable(value = "folderId") String folderId,
                                        @RequestBody ResourceNameUpdateRequestBean requestBean,
                                        HttpServletRequest request) throws Exception {
        // Objects.requireNonNull turns a missing service bean into an immediate
        // NullPointerException instead of a failure further into the call.
        UserAuthority authorityUser = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        boolean result = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectModifyService.class))
                .updateGroupName(folderId, requestBean.getNewName(), authorityUser);
        // A false result from updateGroupName yields a fail response, not an exception.
        return result ? FineRespond.success() : FineRespond.fail();
    }

    @PostMapping(value = "/cache/widgets/{widgetId}/rename")
    public FineRespond renameWidget(@FinePathVariable(value = "widgetId") String widgetId,
                                    @RequestBody ResourceNameUpdateRequestBean requestBean,
                                    @Session(construct = SubjectEditSessionConstructor.class) HttpServletRequest request) throws Exception {
        // The session id comes from a request header, not the path or body; the @Session
        // annotation on the request names SubjectEditSessionConstructor.
        String sessionId = request.getHeader("subjectEditSessionId");
        // Registration and the authority lookup sit before the try block, so the cleanup in
        // finally covers only the steps from validation onward.
        SubjectEditSessionManager.registerSessionId(sessionId);
        UserAuthority userAuthority = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        try {
            // Validation and session entry happen inside the try, so the finally cleanup runs
            // whether they or the rename succeed or throw.
            SubjectEditSessionHelper.checkValidAndEnterSession(sessionId);
            return Objects.requireNonNull(StableManager.getContext().getBean(FineWidgetIndexService.class))
                    .renameWidgetInSubjectEdit(widgetId, requestBean, userAuthority) ? FineRespond.success() : FineRespond.fail();
        } finally {
            // Servlet threads are pooled, so thread-local state left by this request would
            // otherwise be visible to the next request served on the same thread.
            BIThreadLocalCleaner.clean();
        }
    }

    @PostMapping(value = "/cache/reports/{reportId}/rename")
    public FineRespond renameReport(@FinePathVariable(value = "reportId") String reportId,
                                    @RequestBody ResourceNameUpdateRequestBean requestBean,
                                    @Session(construct = SubjectEditSessionConstructor.class) HttpServletRequest request) throws Exception {
        // Mirrors renameWidget step for step, differing only in the service and method that
        // perform the rename.
        String sessionId = request.getHeader("subjectEditSessionId");
        SubjectEditSessionManager.registerSessionId(sessionId);
        UserAuthority userAuthority = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        try {
            SubjectEditSessionHelper.checkValidAndEnterSession(sessionId);
            return Objects.requireNonNull(StableManager.getContext().getBean(FineReportIndexService.class))
                    .renameReportInSubject(reportId, requestBean, userAuthority) ? FineRespond.success() : FineRespond.fail();
        } finally {
            BIThreadLocalCleaner.clean();
        }
    }
}
