/*
 * Renders the plugin's HTML pages for the current request and also returns a user-info map. Each
 * view method builds a DecisionInjectExtraInfoBuilder from the request, the cookie-resolved user
 * and a classpath page path. It then passes that builder to DecisionInjectNodeManager.box along
 * with a list of inject nodes whose values are injected into the page. A customInfo node carries
 * the parameters specific to each method. No state is kept between calls, and every method catches
 * Exception and rethrows it wrapped in RuntimeException.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
import com.fr.decision.authority.data.User;
import com.fr.decision.inject.DecisionInjectExtraInfoBuilder;
import com.fr.decision.inject.DefaultDecisionInjectNodes;
import com.fr.decision.inject.node.DecisionInjectNode;
import com.fr.decision.inject.node.DecisionInjectNodeManager;
import com.fr.decision.webservice.utils.WebServiceUtils;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineConversationResoucesService implements ConversationResoucesService {

    /**
     * Classpath locations of the page templates passed as pagePath; the assistant page sits under
     * a different package root than the other three.
     */
    public static final String CHAT_MOBILE_VIEW = "com/solberix/plugin/conversation/mobile/index.html";
    public static final String CHAT_WEB_VIEW = "com/solberix/plugin/conversation/web/index.html";
    public static final String CHAT_CONFIG_VIEW = "com/solberix/plugin/conversation/web/config.html";
    public static final String ASSISTANT_WEB_VIEW = "com/solberix/plugin/assistant/web/ai_assistant.html";
    /**
     * Sent as the mode custom parameter by the web chat, assistant and config views, but not by
     * the mobile view.
     */
    public static final String WEB_MODE = "page";

    public FineConversationResoucesService() {
    }

    /**
     * Identity here comes from the cell layer's UserAuthority: its user id picks the locale, and
     * its names are exposed as userName and displayName, while the builder still gets the cookie
     * user separately.
     */
    @Override
    public String getMobileChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            UserAuthority userAuthority = CellManager.getCell().userCell().construct(req);

            // Servlet base URL for client calls; for example, context path /webroot plus servlet
            // path /decision gives /webroot/decision.
            String fineServletURL = req.getContextPath() + req.getServletPath();

            Map<String, Object> map = new HashMap<>();
            map.put("userName", userAuthority.getUserName());
            map.put("displayName", userAuthority.getDisplayName());
            map.put("fineServletURL", fineServletURL);
            map.put("localeLanguage", ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
            DecisionInjectExtraInfoBuilder extraInfo = DecisionInjectExtraInfoBuilder.builder()
                    .request(req)
                    .user(UserService.getInstance().getUserByRequestCookie(req))
                    .pagePath(CHAT_MOBILE_VIEW)
                    .build();

            // Unlike the web pages, the mobile page gets no charset or title node, only system,
            // user, websocket and custom info.
            return DecisionInjectNodeManager.box(extraInfo,
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(map));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getWebChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            String fineServletURL = req.getContextPath() + req.getServletPath();
            // The cookie user feeds both the builder and, through its id, the locale lookup in
            // ConversationI18nUtils.
            User user = UserService.getInstance().getUserByRequestCookie(req);

            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);
            customerParams.put("localeLanguage", ConversationI18nUtils.getLanguage(user.getId()));
            // biVersion is a fixed string and is not read from the running system.
            customerParams.put("biVersion", "7.0");
            // Custom resource endpoints hang off the servlet base: /webroot/decision gives
            // /webroot/decision/ai/conversation/resource/custom/js, and the same base with
            // /custom/css gives the stylesheet URL.
            customerParams.put("customJsRef", String.format("%s/ai/conversation/resource/custom/js", fineServletURL));
            customerParams.put("customCssRef", String.format("%s/ai/conversation/resource/custom/css", fineServletURL));
            DecisionInjectExtraInfoBuilder extraInfo = DecisionInjectExtraInfoBuilder.builder()
                    .request(req).user(user)
                    .pagePath(CHAT_WEB_VIEW)
                    .build();

            // charsetInfo comes first, then system, user, title, websocket and custom info; the
            // assistant and config views use this same order.
            return DecisionInjectNodeManager.box(extraInfo, DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the user-info node's values without rendering a page; pagePath reuses the web chat
     * template.
     */
    @Override
    public Map<String, Object> getUserInfo(HttpServletRequest req, HttpServletResponse res) {
        try {
            DecisionInjectExtraInfoBuilder extraInfo = DecisionInjectExtraInfoBuilder.builder().request(req)
                    .user(UserService.getInstance().getUserByRequestCookie(req))
                    .pagePath(CHAT_WEB_VIEW)
                    .build();

            Map<String, Object> userInfo = DefaultDecisionInjectNodes.userInfo().toValue(extraInfo);
            // adminUser is copied from the system-info node so that callers get it in one map with
            // the user fields; if that node has no such key, the entry is stored as null.
            Object adminUser = DefaultDecisionInjectNodes.systemInfo().toValue(extraInfo).get("adminUser");
            userInfo.put("adminUser", adminUser);
            return userInfo;
        } catch (Exception e) {
            // Unlike the view methods, this one logs the error before rethrowing.
            FineLoggerFactory.getLogger().error("Get user info error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getWebAssistantView(HttpServletRequest req, HttpServletResponse res) {
        try {

            // The assistant page receives only the mode parameter, with no locale and no custom
            // resource references.
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);
            DecisionInjectExtraInfoBuilder extraInfo = DecisionInjectExtraInfoBuilder.builder().request(req)
                    .user(UserService.getInstance().getUserByRequestCookie(req))
                    .pagePath(ASSISTANT_WEB_VIEW)
                    .build();

            return DecisionInjectNodeManager.box(extraInfo, DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConfigView(HttpServletRequest req, HttpServletResponse res) {
        try {
            Map<String, Object> customerParams = new HashMap<>();
            User user = UserService.getInstance().getUserByRequestCookie(req);
            customerParams.put("mode", WEB_MODE);
            // Here the locale comes from the request through WebServiceUtils, not from the user's
            // stored language as in the chat views; the user object is only handed to the builder.
            customerParams.put("localeLanguage", WebServiceUtils.getLocale(req));
            customerParams.put("pageType", "config");
            DecisionInjectExtraInfoBuilder extraInfo = DecisionInjectExtraInfoBuilder.builder().request(req).user(user)
                    .pagePath(CHAT_CONFIG_VIEW)
                    .build();

            return DecisionInjectNodeManager.box(extraInfo, DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
