/*
 * Renders the conversation plugin's HTML pages (mobile chat, web chat, AI assistant, config) and
 * returns user details for the current request. Each view method follows the same pattern. It
 * builds a DecisionInjectExtraInfoBuilder from the request, the user resolved from the request
 * cookie and a page template path. Then DecisionInjectNodeManager.box fills that template from a
 * list of inject nodes, ending with a custom-parameter map. The views differ only in template
 * path, node set and custom parameters. getUserInfo reuses the user-info and system-info nodes to
 * return a map instead of a page. The class holds no state beyond its constants.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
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
     * Page template paths handed to pagePath; box resolves the page to render from these.
     */
    public static final String CHAT_MOBILE_VIEW = "com/solberix/plugin/conversation/mobile/index.html";
    public static final String CHAT_WEB_VIEW = "com/solberix/plugin/conversation/web/index.html";
    public static final String CHAT_CONFIG_VIEW = "com/solberix/plugin/conversation/web/config.html";
    public static final String ASSISTANT_WEB_VIEW = "com/solberix/plugin/assistant/web/ai_assistant.html";
    /**
     * Value of the "mode" custom parameter sent to the web chat, assistant and config pages; the
     * mobile page does not receive it.
     */
    public static final String WEB_MODE = "page";

    @Override
    public String getMobileChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The user is resolved twice. The CellManager authority supplies the names put in the
            // custom map, while the builder below gets the cookie user from UserService.
            UserAuthority userAuthority = CellManager.getCell().userCell().construct(req);
            // 获取fineServletURL，需要拼上servletPath
            String fineServletURL = req.getContextPath() + req.getServletPath();
            // Keys in this map are injected through customInfo, so renaming one changes what the
            // mobile page receives.
            Map<String, Object> map = new HashMap<>();
            map.put("userName", userAuthority.getUserName());
            map.put("displayName", userAuthority.getDisplayName());
            map.put("fineServletURL", fineServletURL);
            map.put("localeLanguage", WebServiceUtils.getLocale(req));
            // Unlike the web views, the mobile page gets no charsetInfo or titleInfo node, only
            // system, user, websocket and custom data.
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(CHAT_MOBILE_VIEW)
                            .build()
                    , DefaultDecisionInjectNodes.systemInfo(), DefaultDecisionInjectNodes.userInfo(), DefaultDecisionInjectNodes.websocketInfo(), DefaultDecisionInjectNodes.customInfo((map)));

        } catch (Exception e) {
            // Any failure, including authority construction, reaches the caller as an unchecked
            // exception with the cause attached.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getWebChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The web chat page receives mode, the request locale and a fixed biVersion string.
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);
            customerParams.put("localeLanguage", WebServiceUtils.getLocale(req));
            customerParams.put("biVersion", "7.0");
            // Node order: charset, system, user, title, websocket, then the custom map. The
            // assistant and config views use the same list.
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(CHAT_WEB_VIEW)
                            .build()
                    , DefaultDecisionInjectNodes.charsetInfo(), DefaultDecisionInjectNodes.systemInfo(), DefaultDecisionInjectNodes.userInfo(), DefaultDecisionInjectNodes.titleInfo(), DefaultDecisionInjectNodes.websocketInfo(), DefaultDecisionInjectNodes.customInfo((customerParams)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Object> getUserInfo(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The builder only gives the nodes their request and user context; no page is
            // rendered, and CHAT_WEB_VIEW serves merely as the path the context carries.
            DecisionInjectExtraInfoBuilder decisionInjectExtraInfo = DecisionInjectExtraInfoBuilder.builder()
                    .request(req)
                    .user(UserService.getInstance().getUserByRequestCookie(req))
                    .pagePath(CHAT_WEB_VIEW)
                    .build();
            // Starts from the user-info node's values, then copies the single adminUser entry from
            // the system-info node into it. The caller gets both in one map.
            Map<String, Object> map = DefaultDecisionInjectNodes.userInfo().toValue(decisionInjectExtraInfo);
            Object adminUser = DefaultDecisionInjectNodes.systemInfo().toValue(decisionInjectExtraInfo).get("adminUser");
            map.put("adminUser", adminUser);
            return map;
        } catch (Exception e) {
            // Only this method logs before rethrowing; the view methods rethrow without logging.
            FineLoggerFactory.getLogger().error("Get user info error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getWebAssistantView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The assistant page gets only the mode parameter, with no locale.
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(ASSISTANT_WEB_VIEW)
                            .build()
                    , DefaultDecisionInjectNodes.charsetInfo(), DefaultDecisionInjectNodes.systemInfo(), DefaultDecisionInjectNodes.userInfo(), DefaultDecisionInjectNodes.titleInfo(), DefaultDecisionInjectNodes.websocketInfo(), DefaultDecisionInjectNodes.customInfo((customerParams)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConfigView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // The config page shares the web node set and adds pageType "config" to the mode and
            // locale parameters.
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);
            customerParams.put("localeLanguage", WebServiceUtils.getLocale(req));
            customerParams.put("pageType", "config");
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(CHAT_CONFIG_VIEW)
                            .build()
                    , DefaultDecisionInjectNodes.charsetInfo(), DefaultDecisionInjectNodes.systemInfo(), DefaultDecisionInjectNodes.userInfo(), DefaultDecisionInjectNodes.titleInfo(), DefaultDecisionInjectNodes.websocketInfo(), DefaultDecisionInjectNodes.customInfo((customerParams)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
