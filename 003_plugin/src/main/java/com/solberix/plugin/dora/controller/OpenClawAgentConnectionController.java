/*
 * Serves three endpoints for an agent connection: install information with a skill package URL and
 * a localized prompt, preparing a connection, and reading the caller's connection status. Each
 * builds the caller's authority from the request and runs its body through the exception handler
 * with its own error message. The install-info and prepare endpoints also resolve the caller's
 * locale, and prepare passes the service a base URL rebuilt from the incoming request.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.connection.OpenClawAgentConnectionInstallInfoDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAgentConnectionService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * OpenClaw 接入控制器。
 */
@RestController
@RequestMapping("/dora/config/openclaw/agent/connection")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class OpenClawAgentConnectionController {

    /**
     * Used only when neither the system property nor the environment variable gives a non-blank
     * value.
     */
    private static final String DEFAULT_SKILL_ZIP_URL =
            "https://artifacts.example/plugins/skill-package.zip";
    private static final String SKILL_ZIP_URL_ENV = "FINE_DORA_SKILL_ZIP_URL";
    private static final String SKILL_ZIP_URL_PROPERTY = "fine.dora.skill.zip.url";

    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final OpenClawAgentConnectionService openClawAgentConnectionService =
            ConversationContext.getBean(OpenClawAgentConnectionService.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);

    @GetMapping("/install/info")
    public Response installInfo(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Locale locale = languageService.resolveLocale(userAuthority, request);
            // Resolved once, so the URL returned to the client and the one placed in the prompt
            // are the same string.
            String skillZipUrl = resolveSkillZipUrl();
            return Response.ok(OpenClawAgentConnectionInstallInfoDTO.builder()
                    .skillZipUrl(skillZipUrl)
                    .installPrompt(openClawAgentConnectionService.buildInstallPrompt(skillZipUrl, locale))
                    .build());
        }, "query openclaw install info error");
    }

    @PostMapping("/prepare")
    public Response prepare(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Locale locale = languageService.resolveLocale(userAuthority, request);
            return Response.ok(openClawAgentConnectionService.prepareConnection(
                    userAuthority, buildDecisionBaseUrl(request), locale));
        }, "prepare openclaw agent connection error");
    }

    @GetMapping("/status")
    public Response status(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(openClawAgentConnectionService.getConnectionStatus(userAuthority));
        }, "query openclaw agent connection status error");
    }

    /**
     * Precedence is system property, then environment variable, then the built-in default. A blank
     * property, such as spaces only, falls through to the variable, and whichever configured value
     * is chosen is trimmed.
     */
    private String resolveSkillZipUrl() {
        String configuredUrl = System.getProperty(SKILL_ZIP_URL_PROPERTY);
        if (StringUtils.isBlank(configuredUrl)) {
            configuredUrl = System.getenv(SKILL_ZIP_URL_ENV);
        }
        return StringUtils.isBlank(configuredUrl) ? DEFAULT_SKILL_ZIP_URL : configuredUrl.trim();
    }

    private String buildDecisionBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String requestUri = request.getRequestURI() == null ? "" : request.getRequestURI();
        // An empty context path matches every URI, so in that case the whole URI is kept.
        String pathAfterContext = requestUri.startsWith(contextPath)
                ? requestUri.substring(contextPath.length())
                : requestUri;
        int doraIndex = pathAfterContext.indexOf("/dora/");
        String prefixPath = doraIndex > 0 ? pathAfterContext.substring(0, doraIndex) : "";
        // The port is always written out, even when it is the scheme's default, and no trailing
        // slash is added.
        return scheme + "://" + host + ":" + port + contextPath + prefixPath;
    }
}
