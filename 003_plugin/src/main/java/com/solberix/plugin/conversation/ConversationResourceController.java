/*
 * Serves the conversation plugin's web front end. The two HTML views and the current user's info
 * come from ConversationResoucesService, called through the shared ExceptionHandler. The custom
 * script and stylesheet are read straight off the classpath as UTF-8 text. Every route sits under
 * /ai/conversation/resource and carries the class-level cookie-token login check.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.plugin.context.PluginContexts;
import com.fr.third.springframework.util.StreamUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源加载Controller
 */
@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping("/ai/conversation/resource")
public class ConversationResourceController {

    /**
     * Classpath-relative paths with no leading slash, which is the form
     * ClassLoader.getResourceAsStream expects; the stylesheet path below uses the same form.
     */
    private static final String CUSTOM_JS_FILE_PATH = "com/solberix/plugin/conversation/web/custom.js";

    private static final String CUSTOM_CSS_FILE_PATH = "com/solberix/plugin/conversation/web/custom.css";

    /**
     * Both collaborators are fetched from ConversationContext when the controller is constructed,
     * so that context must already hold these beans by then.
     */
    private final ConversationResoucesService resoucesService = ConversationContext.getBean(ConversationResoucesService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/web/html")
    public String getWebHtml(HttpServletRequest req, HttpServletResponse res) {
        // The handler receives the view call, a supplier that yields null, and the message to
        // report; the request and response are passed through unchanged so the service can read
        // from or write to them.
        return aiExceptionHandler.handleExceptionDefault(() -> resoucesService.getWebChatView(req, res), () -> null, "get html error");

    }

    @GetMapping("/web/config")
    public String getConfigHtml(HttpServletRequest req, HttpServletResponse res) {
        return aiExceptionHandler.handleExceptionDefault(() -> resoucesService.getConfigView(req, res), () -> null, "get config html error");
    }

    @GetMapping("/user/info")
    public Map<String, Object> getUserInfo(HttpServletRequest req, HttpServletResponse res) {
        return aiExceptionHandler.handleExceptionDefault(() -> resoucesService.getUserInfo(req, res), () -> null, "get user info error");
    }

    @GetMapping(value = "/custom/js", produces = "application/javascript; charset=utf-8")
    public String getCustomJs(HttpServletRequest req, HttpServletResponse res) {
        // The lookup uses the class loader that loaded PluginContexts, not this class's own
        // loader. A missing file makes the stream null, which try-with-resources accepts without
        // trying to close it.
        try (InputStream inputStream = PluginContexts.class.getClassLoader().getResourceAsStream(CUSTOM_JS_FILE_PATH)) {
            return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, a missing file included, yields an empty script body rather than an
            // error status.
            return "";
        }
    }

    @GetMapping(value = "/custom/css", produces = "text/css; charset=utf-8")
    public String getCustomCss() {
        // Same lookup as for the script; the produces value sets the text/css content type.
        try (InputStream inputStream = PluginContexts.class.getClassLoader().getResourceAsStream(CUSTOM_CSS_FILE_PATH)) {
            return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

}
