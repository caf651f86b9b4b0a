/*
 * Renders the conversation plugin's HTML pages for a request. The mobile and web views go through
 * DecisionInjectNodeManager.box, which receives the request, the user found from the request
 * cookie, the page path and a list of inject nodes. Each view adds its own values through a
 * customInfo node. The cbb page is rendered by WebServiceUtils with only the servlet URL as its
 * value. Every method rethrows any exception as an unchecked RuntimeException with the original as
 * cause.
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

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineConversationResoucesService implements ConversationResoucesService {

    /**
     * Resource paths handed to pagePath or WebServiceUtils; moving the HTML files means changing
     * these strings.
     */
    public static final String CHAT_MOBILE_VIEW = "com/solberix/plugin/conversation/mobile/index.html";

    public static final String CHAT_WEB_VIEW = "com/solberix/plugin/conversation/web/index.html";

    public static final String CBB_HTML = "com/solberix/plugin/conversation/cbb/cbb.html";

    /**
     * Value placed under the "mode" key of the web view's custom info.
     */
    public static final String WEB_MODE = "page";

    @Override
    public String getMobileChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // This authority is built from the request only to supply the user name and display
            // name below; the user passed to the builder is looked up separately from the request
            // cookie.
            UserAuthority userAuthority = CellManager.getCell().userCell().construct(req);
            // The URL is the context path joined with the servlet path, for example "/webroot"
            // plus "/decision" gives "/webroot/decision".
            final String fineServletURL = req.getContextPath() + req.getServletPath();
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("userName", userAuthority.getUserName());
            map.put("displayName", userAuthority.getDisplayName());
            map.put("fineServletURL", fineServletURL);

            // The mobile view gets system, user, websocket and custom nodes, with the custom node
            // carrying the user name, display name and servlet URL.
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(CHAT_MOBILE_VIEW)
                            .build(),
                    new DecisionInjectNode[]{
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(map)}
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getWebChatView(HttpServletRequest req, HttpServletResponse res) {
        try {
            // Unlike the mobile view, the custom info here holds only the mode and no user names
            // or servlet URL.
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("mode", WEB_MODE);

            // The web view adds charset and title nodes to the system, user, websocket and custom
            // nodes used by the mobile view.
            return DecisionInjectNodeManager.box(DecisionInjectExtraInfoBuilder.builder()
                            .request(req)
                            .user(UserService.getInstance().getUserByRequestCookie(req))
                            .pagePath(CHAT_WEB_VIEW)
                            .build(),
                    new DecisionInjectNode[]{
                    DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams)}
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getCbbHtml(HttpServletRequest req, HttpServletResponse res) {
        try {
            final String fineServletURL = req.getContextPath() + req.getServletPath();
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("fineServletURL", fineServletURL);
            // The map is the only data given to the cbb page, so it receives fineServletURL and
            // nothing about the user.
            return WebServiceUtils.parseWebPageResourceSafe(CBB_HTML, map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
