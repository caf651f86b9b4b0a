package com.solberix.plugin.dora.passport.service.login;

import com.solberix.plugin.dora.passport.model.DoraPassportLoginRequest;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportIdentityMappingException;
import com.fr.decision.webservice.bean.authentication.LoginClientBean;
import com.fr.log.FineLoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the external passport module's ticket login. Validating an SSO ticket needs the
 * passport sign-in server, which is not part of this program, so every ticket is refused and no
 * platform session is ever opened here.
 */
public final class DoraPassportLoginService {

    private static final DoraPassportLoginService INSTANCE = new DoraPassportLoginService();

    private DoraPassportLoginService() {
    }

    public static DoraPassportLoginService getInstance() {
        return INSTANCE;
    }

    /**
     * Always refuses: the ticket cannot be validated without the passport sign-in server.
     */
    public void login(HttpServletRequest req, HttpServletResponse res, DoraPassportLoginRequest loginRequest) throws Exception {
        throw new DoraPassportIdentityMappingException("passport sign-in server is not available, ticket cannot be validated");
    }

    /**
     * Nothing to close: login never opens a session for a ticket.
     */
    public void logout(String ticket, LoginClientBean clientBean) {
        FineLoggerFactory.getLogger().info("dora passport logout ignored, no passport session for the ticket");
    }
}
