/*
 * Lets a logged-in user sign in to an FR connection and check whether that sign-in is still
 * usable. The login endpoint passes the user id from the request, together with the connection id
 * and FR credentials, to FineFRLoginService.loginAndBind. It then returns the connection id, FR
 * username and expiry of the resulting binding. The status endpoint reads the stored binding
 * straight from FRUserBindingRepo by user and connection, and reports it as bound only when it
 * exists and has not expired. Both handlers run inside ExceptionHandler.handleException.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFRLoginService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.dto.FRBindingStatusResponse;
import com.solberix.plugin.dora.controller.dto.FRLoginRequest;
import com.solberix.plugin.dora.controller.dto.FRLoginResponse;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

/**
 * FR 系统登录控制器 —— 登录 / 查询绑定状态.
 */
@RestController
@RequestMapping("/dora/fr")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class FRLoginController {

    private final ExceptionHandler aiExceptionHandler;
    private final FineFRLoginService loginService;
    private final FRUserBindingRepo bindingRepo;

    /**
     * The service and repository are looked up once here; the status check reads the repository
     * directly without going through the login service.
     */
    public FRLoginController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.loginService = ConversationContext.getBean(FineFRLoginService.class);
        this.bindingRepo = ConversationContext.getBean(FRUserBindingRepo.class);
    }

    /**
     * 登录 FR 并写入 Dora 侧绑定.
     */
    @PostMapping("/login")
    public Response login(@Valid @RequestBody FRLoginRequest request,
                          HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("request cannot be null");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The Dora-side user id keys the binding, so each user gets a separate binding per FR
            // connection.
            String doraUserId = userAuthority.getUserId();

            FRUserBindingEntity binding = loginService.loginAndBind(
                    doraUserId,
                    request.getFrConnId(),
                    request.getUsername(),
                    request.getPassword()
            );

            // Only the connection id, FR username and expiry are copied into the response, so the
            // submitted password is not sent back.
            FRLoginResponse resp = new FRLoginResponse();
            resp.setFrConnId(binding.getFrConnId());
            resp.setFrUsername(binding.getFrUsername());
            resp.setExpiresAt(binding.getExpiresAt());
            return Response.ok(resp);
        }, "FR login error");
    }

    /**
     * 查询当前用户对指定 FR 连接的绑定状态.
     */
    @GetMapping("/binding/status")
    public Response bindingStatus(@RequestParam("frConnId") String frConnId,
                                  HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            String doraUserId = userAuthority.getUserId();

            // frConnId is passed exactly as received, with no blank check or trimming.
            Optional<FRUserBindingEntity> binding = bindingRepo.findByUserAndConn(doraUserId, frConnId);
            if (!binding.isPresent()) {
                return Response.ok(FRBindingStatusResponse.notBound());
            }
            FRUserBindingEntity entity = binding.get();
            // A null expiry counts as never expiring; otherwise it is compared with the current
            // epoch milliseconds, e.g. expiresAt 1000 at time 2000 gives expired = true. Because
            // the comparison is strict, an expiry equal to the current time still counts as bound.
            boolean expired = entity.getExpiresAt() != null
                    && entity.getExpiresAt() < System.currentTimeMillis();
            if (expired) {
                // An expired binding is reported exactly like a missing one, so this response does
                // not tell the two apart.
                return Response.ok(FRBindingStatusResponse.notBound());
            }
            // The expiry is passed through unchanged and can be null for a binding without one.
            return Response.ok(FRBindingStatusResponse.bound(
                    entity.getFrUsername(),
                    entity.getExpiresAt()
            ));
        }, "check FR binding status error");
    }
}
