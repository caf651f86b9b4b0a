/*
 * On session close, first checks that the subject edit session is still valid and enters it,
 * logging but ignoring any failure. It then deletes the measures, reports and widgets the
 * session's resource tracker recorded, and finally exits the edit session without forcing it. Each
 * deletion runs in its own try block, so one failing kind does not stop the next. Opening a
 * session does nothing.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.api.service.conf.FineSubjectEditSessionService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.impl.service.conf.SubjectEditSessionHelper;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.foundation.session.api.exception.SessionInvalidException;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * @function 实现SessionListener，当问答session被清理时，同时清理问答操作引起的主题配置资源变更
 */
public class SubjectEditSessionListener implements ConversationSubjectSession.SessionListener{
    @Override
    public void onOpened(ConversationSubjectSession session) {
    }

    @Override
    public void onClose(ConversationSubjectSession session) {
        FineLoggerFactory.getLogger().info("SubjectEditSession on close sessionId: "+session.getChatSessionId());
        // A failed check only logs, so the cleanup below is still attempted even for an invalid
        // edit session.
        try {
            SubjectEditSessionHelper.checkValidAndEnterSession(session.getSubjectId(), session.getEditSession().getEditSessionId());
        }catch (SessionInvalidException sie){
            FineLoggerFactory.getLogger().warn("session invalid", sie);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("check session exception", e);
        }
        // Removal precedes exit; an exception escaping removeConversationResourceInSubject, such
        // as one from building the user authority, skips closeEditSession.
        try {
            removeConversationResourceInSubject(session);
            closeEditSession(session);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("close session exception", e);
        }
    }

    /**
     * 清理会话相关资源
     */
    private static void removeConversationResourceInSubject(ConversationSubjectSession session){
        FineLoggerFactory.getLogger().info("removeConversationResourceInSubject sessionId: "+session.getChatSessionId());
        // Built once outside the try blocks and shared by both delete calls.
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(session.getUserId());

        try {
            MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
            measureModifyRequestBean.setSubjectId(session.getSubjectId());
            // Passes the tracker's live list of measure ids.
            measureModifyRequestBean.setMeasureIdsToRemove(session.getResourceTracker().getMeasureIds());
            // requireNonNull turns a missing service bean into a NullPointerException, which is
            // caught and logged below.
            Objects.requireNonNull(StableManager.getContext()
                            .getBean(FineMeasureService.class))
                    .modifyMeasure(measureModifyRequestBean, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("remove measure exception", e);
        }

        try {
            List<String> reportIds = session.getResourceTracker().getReportIds();
            List<String> widgetIds = session.getResourceTracker().getWidgetIds();
            // Only the second and third id lists, widgets and reports, are filled; all other item
            // kinds are passed empty.
            ItemIdsBean itemIdsBean = ItemIdsBean.create(Collections.emptyList(), widgetIds, reportIds, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
            Objects.requireNonNull(StableManager.getContext()
                            .getBean(FineSubjectModifyService.class))
                    .deleteSubjectItems(itemIdsBean, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("remove reports/widgets exception", e);
        }
    }

    private static void closeEditSession(ConversationSubjectSession session) {
        SubjectExitRequestBean subjectExitRequestBean = new SubjectExitRequestBean();
        EditSession editSession = session.getEditSession();
        subjectExitRequestBean.setSubjectEditSessionId(editSession.getEditSessionId());
        // Non-forced exit; the edit key id and user id are sent along with the edit session id.
        subjectExitRequestBean.setForceClose(false);
        subjectExitRequestBean.setEditKeyId(editSession.getEditKeyId());
        subjectExitRequestBean.setUserId(session.getUserId());
        // Any exception here propagates to onClose, which logs it.
        Objects.requireNonNull(StableManager.getContext()
                        .getBean(FineSubjectEditSessionService.class))
                .exit(subjectExitRequestBean, CellManager.getCell().userCell().construct(session.getUserId()));
    }
}
