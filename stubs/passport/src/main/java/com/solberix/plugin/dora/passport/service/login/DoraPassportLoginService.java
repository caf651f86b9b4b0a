package com.solberix.plugin.dora.passport.service.login;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.passport.model.DoraPassportLoginRequest;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportIdentityMappingException;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportUserDisabledException;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceProvider;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceResolver;
import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.bean.authentication.LoginClientBean;
import com.fr.decision.webservice.utils.DecisionStatusService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.CodeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the outside passport module's ticket login (a sign-in service, so a plain
 * stand-in). The ticket is checked at the sign-in server of the request's workspace
 * (GET {ssoUrl}/login/validate?app=…&amp;ticket=…, answering {"user": name}); the platform user it
 * names is then logged in on the platform, and the login is kept under the ticket for the sign-in
 * server's log-out. A ticket the server refuses, or a name that is no platform user, is refused
 * (DoraPassportIdentityMappingException), as is a disabled user (DoraPassportUserDisabledException).
 */
public final class DoraPassportLoginService {

    private static final DoraPassportLoginService INSTANCE = new DoraPassportLoginService();

    private DoraPassportLoginService() {
    }

    public static DoraPassportLoginService getInstance() {
        return INSTANCE;
    }

    public void login(HttpServletRequest req, HttpServletResponse res, DoraPassportLoginRequest loginRequest) throws Exception {
        DoraPassportWorkspaceProvider workspace = DoraPassportWorkspaceResolver.resolve(req);
        String userName = validate(workspace, loginRequest.getTicket());
        User user = DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).getUserByUserName(userName);
        if (user == null) {
            throw new DoraPassportIdentityMappingException("passport user " + userName + " is no platform user");
        }
        if (!user.isEnable()) {
            throw new DoraPassportUserDisabledException("platform user " + userName + " is disabled");
        }
        String token = DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class).login(req, res, userName);
        DecisionStatusService.loginStatusService().put(loginRequest.getTicket(), new LoginClientBean(token, userName));
        FineLoggerFactory.getLogger().info("dora passport login of {} by ticket {}", userName, loginRequest.getTicket());
    }

    /**
     * Ends the platform login that the ticket opened.
     */
    public void logout(String ticket, LoginClientBean clientBean) {
        DecisionStatusService.loginStatusService().remove(ticket);
        if (clientBean != null) {
            DecisionStatusService.loginStatusService().remove(clientBean.getToken());
        }
        FineLoggerFactory.getLogger().info("dora passport logout of ticket {}", ticket);
    }

    /**
     * The user name the sign-in server gives for the ticket; refused when it does not know it.
     */
    private static String validate(DoraPassportWorkspaceProvider workspace, String ticket) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(workspace.getSsoUrl() + "/login/validate?app="
                + CodeUtils.encodeURIComponent(workspace.getCasAppName()) + "&ticket=" + CodeUtils.encodeURIComponent(ticket)).openConnection();
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject answer = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (status != 200 || answer == null || answer.getString("user") == null) {
                throw new DoraPassportIdentityMappingException("ticket refused by the passport sign-in server: "
                        + (answer == null ? status : answer.getString("error")));
            }
            return answer.getString("user");
        }
    }
}
