/*
 * Receives Teams and Telegram webhook POSTs and relays them to conversation services, returning
 * the status, body and content type those services produce. Each handler reads the raw body as
 * text. It passes the body, the bot key from the path, the relevant header value and the request
 * to its service, then copies the service's ProxyResponse into a ResponseEntity. Both service
 * beans are fetched from ConversationContext when the controller is constructed, so that context
 * must be ready before this controller is created.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.TeamsWebhookProxyService;
import com.solberix.plugin.conversation.service.TelegramWebhookProxyService;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestHeader;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping({"/ai/conversation/im"})
@LoginStatusChecker(required = false)
public class IMWebhookProxyController {
    // Telegram sends the webhook's secret token in this header; a missing header arrives as an
    // empty string.
    private static final String TELEGRAM_SECRET_HEADER = "X-Telegram-Bot-Api-Secret-Token";

    private final TelegramWebhookProxyService telegramWebhookProxyService = ConversationContext.getBean(TelegramWebhookProxyService.class);
    private final TeamsWebhookProxyService teamsWebhookProxyService = ConversationContext.getBean(TeamsWebhookProxyService.class);

    @PostMapping({"/teams/messages/{botKey}"})
    public ResponseEntity<byte[]> proxyTeamsMessage(@PathVariable String botKey,
                                                    @RequestHeader(value = "Authorization", required = false, defaultValue = "") String authorization,
                                                    HttpServletRequest request) {
        String body = getRequestBody(request);
        TeamsWebhookProxyService.ProxyResponse teamsResponse = teamsWebhookProxyService.proxyMessage(botKey, authorization, body, request);
        HttpHeaders headers = new HttpHeaders();
        // Content-Type is set only when the service supplies one.
        if (teamsResponse.getContentType() != null) {
            headers.add("Content-Type", teamsResponse.getContentType());
        }
        FineLoggerFactory.getLogger().info("Teams webhook response returned, botKey={}, statusCode={}", botKey, teamsResponse.getStatusCode());
        // The service's numeric status is mapped through HttpStatus.valueOf, which throws for
        // codes Spring does not define.
        return new ResponseEntity<>(teamsResponse.getBody(), headers, HttpStatus.valueOf(teamsResponse.getStatusCode()));
    }

    @PostMapping({"/telegram/messages/{botKey}"})
    public ResponseEntity<byte[]> proxyTelegramMessage(@PathVariable String botKey,
                                                       @RequestHeader(value = TELEGRAM_SECRET_HEADER, required = false, defaultValue = "") String secretToken,
                                                       HttpServletRequest request) {
        String body = getRequestBody(request);
        TelegramWebhookProxyService.ProxyResponse telegramResponse = telegramWebhookProxyService.proxyMessage(botKey, secretToken, body, request);
        HttpHeaders headers = new HttpHeaders();
        if (telegramResponse.getContentType() != null) {
            headers.add("Content-Type", telegramResponse.getContentType());
        }
        FineLoggerFactory.getLogger().info("Telegram webhook response returned, botKey={}, statusCode={}", botKey, telegramResponse.getStatusCode());
        return new ResponseEntity<>(telegramResponse.getBody(), headers, HttpStatus.valueOf(telegramResponse.getStatusCode()));
    }

    // Joins the body's lines with the platform line separator, so line endings are normalized and
    // a trailing newline is dropped, e.g. "a\nb\n" becomes "a" + separator + "b". Any read failure
    // is logged and yields an empty body rather than an error response.
    public static String getRequestBody(HttpServletRequest request) {
        try {
            return request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("getRequestBody error", ex);
            return "";
        }
    }
}
