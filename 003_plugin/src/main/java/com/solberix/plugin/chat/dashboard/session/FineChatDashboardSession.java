/*
 * Holds the state of one dashboard chat session and notifies the dashboard session listeners when
 * it opens and closes. Every field but the title is set once in the constructor, and setTitle can
 * replace the title later. The listener list comes from the shared listener manager when the
 * object is built. The constructor ends by calling each listener's onOpened, so listeners see a
 * fully filled session. close calls onClose on the same list. The session keeps no closed flag, so
 * every call to close notifies the listeners again.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.session.SessionContext;
import com.solberix.plugin.ai.base.session.SessionProfiler;
import com.solberix.plugin.ai.base.session.SessionType;
import com.solberix.plugin.chat.dashboard.api.searching.user.SearchingUserProfile;
import com.solberix.plugin.chat.dashboard.session.listener.FineDashboardSessionListenerManager;
import com.solberix.plugin.conversation.session.listener.SessionListener;

import java.util.List;

public class FineChatDashboardSession implements ChatDashboardSession {

    private final String sessionId;

    private final SessionProfiler sessionProfiler;

    private final SessionContext sessionContext;

    private final String userId;

    private String title;

    private final SessionType sessionType;

    private final DashboardSessionHistory dashboardSessionHistory;

    private final SearchingUserProfile searchingUserProfile;

    private final DashboardPreloadData dashboardPreloadData;

    /**
     * Read once as a field initializer, so it is set before the constructor body and open() run.
     */
    private final List<SessionListener> sessionListeners = FineDashboardSessionListenerManager.getListenerManager().getListeners();

    public FineChatDashboardSession(String sessionId, SessionProfiler sessionProfiler, SessionContext sessionContext,
                                    String userId, SessionType type, DashboardSessionHistory dashboardSessionHistory, String title,
                                    SearchingUserProfile searchingUserProfile, DashboardPreloadData dashboardPreloadData) {
        this.sessionId = sessionId;
        this.sessionProfiler = sessionProfiler;
        this.sessionContext = sessionContext;
        this.userId = userId;
        this.sessionType = type;
        this.dashboardSessionHistory = dashboardSessionHistory;
        this.title = title;
        this.searchingUserProfile = searchingUserProfile;
        this.dashboardPreloadData = dashboardPreloadData;
        // Runs last so listeners receive the session with every field already assigned; calling it
        // earlier would hand them unset fields.
        open();
    }

    private void open() {
        sessionListeners.forEach(sessionListener -> sessionListener.onOpened(this));
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public SessionType getType() {
        return sessionType;
    }

    @Override
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    public SessionProfiler getSessionProfiler() {
        return sessionProfiler;
    }

    @Override
    public DashboardSessionHistory getSessionHistory() {
        return dashboardSessionHistory;
    }

    @Override
    public SearchingUserProfile getUserProfile() {
        return searchingUserProfile;
    }

    @Override
    public DashboardPreloadData getDashboardPreloadData() {
        return dashboardPreloadData;
    }

    @Override
    public void close() {
        sessionListeners.forEach(sessionListener -> sessionListener.onClose(this));
    }
}
