/*
 * Renders the Dora HTML pages (management platform, chat, explore and shared chat) by passing a
 * classpath page template plus a map of custom parameters to the decision platform's inject-node
 * boxing. Each view derives the servlet prefix from context path plus servlet path and fills URL
 * keys through injectBaseUrls. It then adds the session id and merges path parameters from
 * DoraResourceHelper. The management and chat views also add the user's language, roles and
 * departments, the last two as JSON array strings. The share entry checks the login cookie and
 * either reuses the logged-in chat view or renders the same chat template anonymously.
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
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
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
     * Classpath location of the management page template. The chat and explore templates below sit
     * in the same web folder.
     */
    private static final String DORA_PLATFORM_VIEW = "com/solberix/plugin/dora/web/dora-dev.prod.html";

    /**
     * The three base paths are suffixes that injectBaseUrls appends to the servlet prefix, not
     * full URLs.
     */
    private static final String DORA_PLATFORM_BASE_URL = "/dora/management";

    private static final String DORA_CHAT_BASE_URL = "/dora/chat";

    private static final String DORA_EXPLORE_BASE_URL = "/dora/explore";

    private static final String DORA_CHAT_VIEW = "com/solberix/plugin/dora/web/dora-chat.prod.html";

    private static final String DORA_EXPLORE_VIEW = "com/solberix/plugin/dora/web/dora-explore.prod.html";

    /**
     * An empty JSON object, sent as the "personal" value so the anonymous chat page gets a
     * well-formed value instead of a missing key.
     */
    private static final String ANONYMOUS_PERSONAL_INFO = "{}";

    /**
     * Resolved once at construction and shared by every call. The logged-in views use it to look
     * up the user's language by id.
     */
    private final UserLanguageConfigService languageService;

    public FineDoraPlatformResourceService() {
        // The bean must already be registered in ConversationContext when this service is created.
        this.languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    }

    @Override
    public String getPlatformView(HttpServletRequest request, HttpServletResponse response) {
        // Collects the custom parameters for the management page, including "mode" and
        // "biVersion", which the chat views do not set.
        try {
            // 获取当前用户
            User user = UserService.getInstance().getUserByRequestCookie(request);
            // For example, context path "/webroot" and servlet path "/decision" give
            // "/webroot/decision", the prefix for every injected URL.
            String fineServletURL = request.getContextPath() + request.getServletPath();
            // 注入用户语言
            String locale = languageService.getUserLanguagePreference(user.getId());
            // 构建自定义参数
            final Map<String, Object> customerParams = new HashMap<>();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

            List<String> roles = userAuthority.getInfo().getCustomRoleNames();
            // Each post entry becomes "department-jobTitle", or just the department when jobTitle
            // is empty. For example, {departments: "Sales", jobTitle: "Lead"} gives "Sales-Lead".
            List<String> departments = userAuthority.getInfo().getDepartmentPosts().stream().map(d -> {
                if (StringUtils.isNotEmpty(d.get("jobTitle"))) {
                    return d.get("departments") + "-" + d.get("jobTitle");
                }
                return d.get("departments");
            }).collect(Collectors.toList());
            // 注入语言
            customerParams.put("mode", "page");
            // The locale comes from the user's stored preference, not from the request headers as
            // in the anonymous view.
            customerParams.put("localeLanguage", locale);
            // 注入基础URL
            injectBaseUrls(fineServletURL, customerParams);
            // 注入BI版本号
            customerParams.put("biVersion", "6.1");
            // getSession() with no argument creates a session when none exists, so sessionId is
            // always present.
            customerParams.put("sessionId", request.getSession().getId());
            // Stored as a JSON text string such as ["admin","dev"], not as a List.
            customerParams.put("roles", toJsonArray(roles));
            customerParams.put("departments", toJsonArray(departments));
            // 生成动态路径参数
            customerParams.putAll(DoraResourceHelper.buildInjectParams(fineServletURL));
            // 包装用户信息
            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder().request(request).user(user).pagePath(DORA_PLATFORM_VIEW)
                            .build()
                    , DefaultDecisionInjectNodes.charsetInfo()
                    , DefaultDecisionInjectNodes.systemInfo()
                    , DefaultDecisionInjectNodes.userInfo()
                    , DefaultDecisionInjectNodes.titleInfo()
                    , DefaultDecisionInjectNodes.websocketInfo()
                    , DefaultDecisionInjectNodes.customInfo(customerParams)
            );
        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller as a RuntimeException that keeps the
            // original as its cause.
            throw new RuntimeException(e);
        }
    }


    /**
     * Writes four URL keys. For example, prefix "/webroot/decision" gives chatURL
     * "/webroot/decision/dora/chat" and resourceURL
     * "/webroot/decision/resources?path=/com/solberix/plugin/dora/web".
     */
    public void injectBaseUrls(String fineServletURL, Map<String, Object> customerParams) {

        // 注入聊天基础URL
        customerParams.put("chatURL", fineServletURL + DORA_CHAT_BASE_URL);
        // 注入分析管理基础URL
        customerParams.put("managementURL", fineServletURL + DORA_PLATFORM_BASE_URL);
        // 注入探索基础URL
        customerParams.put("exploreURL", fineServletURL + DORA_EXPLORE_BASE_URL);
        // 资源URL
        String resourceURL = fineServletURL + "/resources?path=/com/solberix/plugin/dora/web";
        // The resource path is fixed here and not derived from the template constants. Moving the
        // templates means updating both.
        customerParams.put("resourceURL", resourceURL);
    }

    /**
     * Builds a JSON string array by hand. Backslashes are escaped before quotes, so the
     * backslashes added for quotes are not doubled again: a"b becomes "a\"b". A null element
     * becomes the string "null", and an empty list gives "[]".
     */
    private static String toJsonArray(List<String> values) {
        return "[" + values.stream()
                .map(v -> "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * 获取分析问答视图页面内容
     *
     * @param request  HTTP请求对象
     * @param response HTTP响应对象
     * @return 问答页面的HTML内容
     */
    @Override
    public String getChatView(HttpServletRequest request, HttpServletResponse response) {
        // Same user-derived data as the management page, but without "mode" or "biVersion". It
        // uses the chat variant of the helper's path parameters and the chat template.
        try {
            // 获取当前用户
            User user = UserService.getInstance().getUserByRequestCookie(request);

            // 获取用户部门和角色
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<String> roles = userAuthority.getInfo().getCustomRoleNames();
            // Same department-jobTitle joining rule as in getPlatformView.
            List<String> departments = userAuthority.getInfo().getDepartmentPosts().stream().map(d -> {
                if (StringUtils.isNotEmpty(d.get("jobTitle"))) {
                    return d.get("departments") + "-" + d.get("jobTitle");
                }
                return d.get("departments");
            }).collect(Collectors.toList());
            // Computed after the authority lookup, unlike in getPlatformView. The order does not
            // matter because neither step uses the other's result.
            String fineServletURL = request.getContextPath() + request.getServletPath();

            // 注入语言
            String locale = languageService.getUserLanguagePreference(user.getId());
            // 构建自定义参数
            final Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("localeLanguage", locale);

            // 注入基础URL
            injectBaseUrls(fineServletURL, customerParams);
            // The parameters put after this line come from the request's authority. The helper's
            // keys are merged last, so on a name clash they replace these.
            customerParams.put("sessionId", request.getSession().getId());
            customerParams.put("roles", toJsonArray(roles));
            customerParams.put("departments", toJsonArray(departments));
            // 生成动态路径参数
            customerParams.putAll(DoraResourceHelper.buildChatInjectParams(fineServletURL));

            // 包装用户信息
            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder()
                            .request(request)
                            .user(user)
                            .pagePath(DORA_CHAT_VIEW)
                            .build(),
                    DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.userInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.websocketInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams)
            );
        } catch (Exception e) {
            // Wraps every failure the same way as the other views.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取探索视图页面内容
     *
     * @param request  HTTP请求对象
     * @param response HTTP响应对象
     * @return 探索页面的HTML内容
     */
    @Override
    public String getExploreView(HttpServletRequest request, HttpServletResponse response) {
        // Needs no user: no user lookup, language, roles or departments. Only the custom-info node
        // is boxed, with no user on the extra info.
        try {
            String fineServletURL = request.getContextPath() + request.getServletPath();
            // 构建自定义参数
            final Map<String, Object> customerParams = new HashMap<>();

            // 注入基础URL
            injectBaseUrls(fineServletURL, customerParams);
            // As in the other views, this call creates a session if the request has none.
            customerParams.put("sessionId", request.getSession().getId());
            // 生成动态路径参数
            customerParams.putAll(DoraResourceHelper.buildChatInjectParams(fineServletURL));

            // 包装页面注入信息
            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder()
                            .request(request)
                            .pagePath(DORA_EXPLORE_VIEW)
                            .build(),
                    DefaultDecisionInjectNodes.customInfo(customerParams)
            );
        } catch (Exception e) {
            // Same wrapping as the other views.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取分享聊天页面内容。
     * <p>
     * 请求者已登录时复用现有登录渲染；未登录时按匿名身份渲染。
     */
    @Override
    public String getShareChatView(HttpServletRequest request, HttpServletResponse response) {
        // A logged-in requester gets exactly the normal chat page, including their roles and
        // departments.
        if (isLoggedIn(request)) {
            return getChatView(request, response);
        }
        // Also reached when the login check itself fails, because isLoggedIn then returns false.
        return getAnonymousChatView(request);
    }

    /**
     * 构建匿名分享聊天页面内容，复用聊天页面参数注入逻辑但不依赖登录用户。
     */
    private String getAnonymousChatView(HttpServletRequest request) {
        // Mirrors getChatView's keys so the chat page sees the same parameter names, but fills the
        // identity values with empty placeholders.
        try {
            String fineServletURL = request.getContextPath() + request.getServletPath();
            final Map<String, Object> customerParams = new HashMap<>();
            // 匿名场景语言以请求语言解析为准
            customerParams.put("localeLanguage", resolveAnonymousLocale(request));
            // 注入基础URL
            injectBaseUrls(fineServletURL, customerParams);
            // A session is still created for anonymous visitors.
            customerParams.put("sessionId", request.getSession().getId());
            // 匿名身份下不携带角色/部门/个人信息
            customerParams.put("roles", "[]");
            customerParams.put("departments", "[]");
            // "personal" is set only in this anonymous path. The logged-in views never put this
            // key.
            customerParams.put("personal", ANONYMOUS_PERSONAL_INFO);
            // 生成动态路径参数
            customerParams.putAll(DoraResourceHelper.buildChatInjectParams(fineServletURL));
            // 匿名身份下不注入用户信息节点
            return DecisionInjectNodeManager.box(
                    DecisionInjectExtraInfoBuilder.builder()
                            .request(request)
                            .pagePath(DORA_CHAT_VIEW)
                            .build(),
                    DefaultDecisionInjectNodes.charsetInfo(),
                    DefaultDecisionInjectNodes.systemInfo(),
                    DefaultDecisionInjectNodes.titleInfo(),
                    DefaultDecisionInjectNodes.customInfo(customerParams)
            );
        } catch (Exception e) {
            // Same wrapping as the other views.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据请求 cookie 判定是否存在已登录用户。
     */
    private boolean isLoggedIn(HttpServletRequest request) {
        // Any failure while finding or calling the login service is logged and treated as not
        // logged in, so the anonymous page is shown instead of an error.
        try {
            DecisionLoginServiceProvider loginService =
                    (DecisionLoginServiceProvider) DecisionServiceManager.getInstance()
                            .getService(DecisionLoginServiceProvider.class);
            // Only a non-empty user name from the cookie counts as logged in. A null or empty name
            // means anonymous.
            return StringUtils.isNotEmpty(loginService.getUserNameFromRequestCookie(request));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Resolve login user from cookie failed when building share chat view", e);
            return false;
        }
    }

    /**
     * 解析匿名访问场景的语言，取请求 locale。
     */
    private String resolveAnonymousLocale(HttpServletRequest request) {
        // Per the servlet API, getLocale() falls back to the server default when the request has
        // no Accept-Language header. The tag has a form like "zh-CN" or "en-US".
        return request.getLocale().toLanguageTag();
    }
}
