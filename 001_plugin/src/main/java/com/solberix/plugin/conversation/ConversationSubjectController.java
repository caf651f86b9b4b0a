/*
 * Renames a subject folder, a widget and a report on behalf of the conversation plugin. Each
 * handler looks up a service bean from StableManager's context and turns its boolean result into
 * FineRespond success or fail. The caller's UserAuthority is constructed from the request every
 * time and handed to that service. The widget and report renames also run inside a subject edit
 * session: the session id header is registered, then checked and entered before the service call,
 * and BIThreadLocalCleaner.clean runs in a finally block afterwards.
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
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.service.StableManager;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/subject")
public class ConversationSubjectController {

    /**
     * 重命名主题文件夹名字
     *
     * @param requestBean 重命名请求
     * @return 返回结果
     */
    @PostMapping("/subjects/folders/{folderId}/rename")
    public FineRespond updateFolderInfo(@FinePathVariable("folderId") String folderId,
                                        @RequestBody ResourceNameUpdateRequestBean requestBean,
                                        HttpServletRequest request) throws Exception {
        // requireNonNull makes a missing bean fail here at once with a NullPointerException
        // instead of at the chained call.
        UserAuthority authorityUser = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        boolean result = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectModifyService.class)).updateGroupName(folderId, requestBean.getNewName(), authorityUser);
        return result ? FineRespond.success() : FineRespond.fail();
    }


    @PostMapping("/cache/widgets/{widgetId}/rename")
    public FineRespond renameWidget(@FinePathVariable("widgetId") String widgetId,
                                    @RequestBody ResourceNameUpdateRequestBean requestBean,
                                    @Session(construct = SubjectEditSessionConstructor.class)HttpServletRequest request) throws Exception {

        // When the header is absent, getHeader returns null, and that null is what gets registered
        // and checked.
        String sessionId = request.getHeader("subjectEditSessionId");
        // Registration and user construction happen before the try, so the cleanup in finally runs
        // only once the session check has been reached.
        SubjectEditSessionManager.registerSessionId(sessionId);
        UserAuthority userAuthority = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        try {
            // The session must be valid and entered before the rename, because the rename is done
            // in subject edit mode.
            SubjectEditSessionHelper.checkValidAndEnterSession(sessionId);
            return Objects.requireNonNull(StableManager.getContext().getBean(FineWidgetIndexService.class)).renameWidgetInSubjectEdit(widgetId, requestBean, userAuthority) ? FineRespond.success() : FineRespond.fail();
        } finally {
            // Clears the thread-local state on every exit from the try, including a failed session
            // check or a thrown rename, so the thread does not carry it over.
            BIThreadLocalCleaner.clean();
        }
    }


    @PostMapping("/cache/reports/{reportId}/rename")
    public FineRespond renameReport(@FinePathVariable("reportId") String reportId,
                                    @RequestBody ResourceNameUpdateRequestBean requestBean,
                                    @Session(construct = SubjectEditSessionConstructor.class)HttpServletRequest request) throws Exception{
        // Follows the same session sequence as renameWidget, but the rename goes to
        // FineReportIndexService.
        String sessionId = request.getHeader("subjectEditSessionId");
        SubjectEditSessionManager.registerSessionId(sessionId);
        UserAuthority userAuthority = Objects.requireNonNull(StableManager.getContext().getBean(FineUserAuthorityService.class)).construct(request);
        try {
            SubjectEditSessionHelper.checkValidAndEnterSession(sessionId);
            return Objects.requireNonNull(StableManager.getContext().getBean(FineReportIndexService.class)).renameReportInSubject(reportId, requestBean, userAuthority)? FineRespond.success() : FineRespond.fail();
        } finally {
            BIThreadLocalCleaner.clean();
        }
    }
}
