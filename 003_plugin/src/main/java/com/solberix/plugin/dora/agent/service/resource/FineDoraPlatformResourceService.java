/*
 * Builds the HTML for three Dora pages. Each view passes a packaged HTML template and a map of
 * placeholder values to DecisionInjectNodeManager.box. The platform and chat views take the
 * signed-in user from the request cookie and look up that user's preferred language, custom roles
 * and department posts. They write the two lists as JSON array text, then add base URLs and the
 * style and script tags from DoraResourceHelper. The explore view uses no user data and supplies
 * only URLs, the session id and tags. The languageService bean is looked up once, when the service
 * is constructed.
 */
package com.solberix.plugin.dora.agent.service.resource;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.resource.helper.DoraResourceHelper;
import com.fr.decision.authority.data.User;
import com.fr.decision.inject.DecisionInjectExtraInfoBuilder;
import com.fr.decision.inject.DefaultDecisionInjectNodes;
import com.fr.decision.inject.node.DecisionInjectNode;
import com.fr.decision.inject.node.DecisionInjectNodeManager;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineDoraPlatformResourceService implements DoraPlatformResourceService {

    /**
     * Classpath location of the template that getPlatformView passes as pagePath.
     */
    private static final String DORA_PLATFORM_VIEW="com/solberix/plugin/dora/web/dora-dev.prod.html";
    /**
     * Paths that injectBaseUrls appends to the servlet URL, so a servlet URL of
     * "/webroot/decision" gives "/webroot/decision/dora/management" for the management URL.
     */
    private static final String DORA_PLATFORM_BASE_URL="/dora/management";
    private static final String DORA_CHAT_BASE_URL="/dora/chat";
    private static final String DORA_EXPLORE_BASE_URL="/dora/explore";
    /**
     * Classpath template locations for the chat and explore views.
     */
    private static final String DORA_CHAT_VIEW="com/solberix/plugin/dora/web/dora-chat.prod.html";
    private static final String DORA_EXPLORE_VIEW="com/solberix/plugin/dora/web/dora-explore.prod.html";
    /**
     * Fetched once per instance at construction, so ConversationContext must already hold a
     * UserLanguageConfigService bean when this service is created.
     */
    private final UserLanguageConfigService languageService= ConversationContext.getBean(UserLanguageConfigService.class);

    @Override
    public String getPlatformView(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The user read from the request cookie supplies the id for the language lookup below
            // and is also given to the injector.
            User user = UserService.getInstance().getUserByRequestCookie(request);
            // Base for every URL on the page; context path "/webroot" and servlet path "/decision"
            // give "/webroot/decision".
            String fineServletURL = request.getContextPath()+request.getServletPath();
            String locale = languageService.getUserLanguagePreference(user.getId());
            Map<String, Object> customerParams = new HashMap<String, Object>();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> roles = userAuthority.getInfo().getCustomRoleNames();
            // Each department post becomes "department-jobTitle" when the job title is non-empty,
            // otherwise just the department. For example, {departments: Sales, jobTitle: Lead}
            // gives "Sales-Lead", and a post with no title gives "Sales".
            List<String> departments = userAuthority.getInfo().getDepartmentPosts().stream()
                    .map(d -> {
                        if (StringUtils.isNotEmpty(d.get("jobTitle"))) {
                            return d.get("departments") + "-" + d.get("jobTitle");
                        } else {
                            return d.get("departments");
                        }
                    })
                    .collect(Collectors.toList());
            // These two entries are set only by this view; the chat and explore views set neither
            // mode nor biVersion.
            customerParams.put("mode", "page");
            customerParams.put("localeLanguage", locale);
            injectBaseUrls(fineServletURL,customerParams);
            customerParams.put("biVersion", "6.1");
            customerParams.put("sessionId", request.getSession().getId());
            // Values are injected as text, so the list is written by hand as a JSON array string.
            // Roles admin and a"b become ["admin","a\"b"], and an empty list gives [].
            customerParams.put("roles", "[" + roles.stream().map(r -> "\"" + escapeJsonString(r) + "\"").collect(Collectors.joining(",")) + "]");
            customerParams.put("departments", "[" + departments.stream().map(d -> "\"" + escapeJsonString(d) + "\"").collect(Collectors.joining(",")) + "]");
            // Added last, so the helper's styleTag and scriptTag, built from
            // manifest-dora-dev.json, replace any earlier entry with the same key.
            customerParams.putAll(DoraResourceHelper.buildInjectParams(fineServletURL));

            // Passes the template path, the request and the user, along with the charset, system,
            // user, title, websocket and custom inject nodes, to DecisionInjectNodeManager.box and
            // returns its result.
            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder().request(request).user(user).pagePath(
                                    DORA_PLATFORM_VIEW
                            )
                            .build(),
                    new DecisionInjectNode[]{
                            DefaultDecisionInjectNodes.charsetInfo(),
                            DefaultDecisionInjectNodes.systemInfo(),
                            DefaultDecisionInjectNodes.userInfo(),
                            DefaultDecisionInjectNodes.titleInfo(),
                            DefaultDecisionInjectNodes.websocketInfo(),
                            DefaultDecisionInjectNodes.customInfo(customerParams)
                    }
            );
        } catch (Exception e) {
            // Every exception in the block, including the helper's IllegalStateException for an
            // unreadable manifest, reaches the caller as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inject base URLs into customerParams for the page placeholders:
     * <ul>
     * <li>{@code chatURL} - base URL for chat interface, resolved from DORA_CHAT_BASE_URL</li>
     * <li>{@code managementURL} - base URL for management console, resolved from DORA_PLATFORM_BASE_URL</li>
     * <li>{@code exploreURL} - base URL for explore interface, resolved from DORA_EXPLORE_BASE_URL</li>
     * <li>{@code resourceURL} - static resource base URL, resolved from DORA_WEB_RESOURCE_PATH</li>
     * </ul>
     * All URLs are derived from fineServletURL (i.e., request.getContextPath() + request.getServletPath())
     * and prepended to their respective path constants.
     */
    public void injectBaseUrls(String fineServletURL, Map<String, Object> customerParams) {
        // Plain concatenation with no separator added, so each path constant must start with "/"
        // to give a well-formed URL.
        customerParams.put("chatURL", fineServletURL + DORA_CHAT_BASE_URL);
        customerParams.put("managementURL", fineServletURL + DORA_PLATFORM_BASE_URL);
        customerParams.put("exploreURL", fineServletURL + DORA_EXPLORE_BASE_URL);
        // For example, "/webroot/decision/resources?path=/com/solberix/plugin/dora/web". The helper
        // builds its own resourceURL the same way.
        String resourceURL = fineServletURL + DoraResourceHelper.DORA_WEB_RESOURCE_PATH;
        customerParams.put("resourceURL", resourceURL);
    }

    /**
     * Backslashes are escaped before quotes. In the other order, the backslash added in front of
     * each quote would be doubled, so a"b would end up as a\\"b instead of a\"b. A null argument
     * becomes the text "null" through String.valueOf.
     */
    private static String escapeJsonString(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Same flow as getPlatformView, except that mode and biVersion are not set and the tags come
     * from manifest-dora-chat.json through buildChatInjectParams.
     */
    @Override
    public String getChatView(HttpServletRequest request, HttpServletResponse response) {
        try {
            User user = UserService.getInstance().getUserByRequestCookie(request);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> roles = userAuthority.getInfo().getCustomRoleNames();
            List<String> departments = userAuthority.getInfo().getDepartmentPosts().stream()
                    .map(d -> {
                        if (StringUtils.isNotEmpty(d.get("jobTitle"))) {
                            return d.get("departments") + "-" + d.get("jobTitle");
                        } else {
                            return d.get("departments");
                        }
                    })
                    .collect(Collectors.toList());
            String fineServletURL = request.getContextPath()+request.getServletPath();
            String locale = languageService.getUserLanguagePreference(user.getId());
            Map<String, Object> customerParams = new HashMap<String, Object>();
            customerParams.put("localeLanguage", locale);
            injectBaseUrls(fineServletURL,customerParams);
            customerParams.put("sessionId", request.getSession().getId());
            customerParams.put("roles", "[" + roles.stream().map(r -> "\"" + escapeJsonString(r) + "\"").collect(Collectors.joining(",")) + "]");
            customerParams.put("departments", "[" + departments.stream().map(d -> "\"" + escapeJsonString(d) + "\"").collect(Collectors.joining(",")) + "]");
            customerParams.putAll(DoraResourceHelper.buildChatInjectParams(fineServletURL));

            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder().request(request).user(user).pagePath(
                                    DORA_CHAT_VIEW
                            )
                            .build(),
                    new DecisionInjectNode[]{
                            DefaultDecisionInjectNodes.charsetInfo(),
                            DefaultDecisionInjectNodes.systemInfo(),
                            DefaultDecisionInjectNodes.userInfo(),
                            DefaultDecisionInjectNodes.titleInfo(),
                            DefaultDecisionInjectNodes.websocketInfo(),
                            DefaultDecisionInjectNodes.customInfo(customerParams)
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No user lookup, language, roles or departments. Only the URLs, the session id and the chat
     * manifest's tags are injected, no user is set on the extra info, and the custom-info node is
     * the only inject node.
     */
    @Override
    public String getExploreView(HttpServletRequest request, HttpServletResponse response) {
        try {
            String fineServletURL = request.getContextPath()+request.getServletPath();
            Map<String, Object> customerParams = new HashMap<String, Object>();
            injectBaseUrls(fineServletURL,customerParams);
            customerParams.put("sessionId", request.getSession().getId());
            // Uses the chat manifest, so this page loads the same entry module and stylesheets as
            // the chat view.
            customerParams.putAll(DoraResourceHelper.buildChatInjectParams(fineServletURL));

            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder().request(request).pagePath(
                                    DORA_EXPLORE_VIEW
                            )
                            .build(),
                    new DecisionInjectNode[]{
                            DefaultDecisionInjectNodes.customInfo(customerParams)
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
