/*
 * REST endpoints under /dora/config/user that read and store the calling user's language
 * preference. Both handlers build the user from the servlet request. Each runs its work as a
 * lambda inside the shared exception handler, together with a fallback message. The read path asks
 * the language service to resolve a Locale and returns it as a language tag with a
 * passport-support flag. The write path hands the requested language to the service and reports
 * success.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.PassportDTO;
import com.solberix.plugin.dora.agent.service.dto.UserLanguageDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.UserLanguageRequest;
import com.solberix.plugin.dora.passport.DoraPassportExtensionSupport;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/user")
@DoraPermission
public class UserLanguageController {
    /**
     * Both beans are fetched from ConversationContext once, when the controller is constructed,
     * not on every request.
     */
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/language")
    public Response getUserLanguage(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // toLanguageTag gives a hyphenated tag, for example a Locale of language zh and
            // country CN becomes "zh-CN". The passport flag is the negation of
            // usingDefaultPassport, so it is true only when a non-default passport is in use.
            Locale locale = languageService.resolveLocale(userAuthority, request);
            UserLanguageDTO dto = UserLanguageDTO.builder()
                    .language(locale.toLanguageTag())
                    .passport(PassportDTO.builder()
                            .support(!DoraPassportExtensionSupport.usingDefaultPassport())
                            .build())
                    .build();
            return Response.ok(dto);
        }, "get user language error");
    }

    @PostMapping("/language")
    public Response setUserLanguage(
            HttpServletRequest request,
            @RequestBody UserLanguageRequest languageRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Any checking of the language value is left to setUserLanguage. Success is returned
            // only when that call finishes without throwing.
            languageService.setUserLanguage(userAuthority, languageRequest.getLanguage());
            return Response.success();
        }, "set user language error");
    }
}
