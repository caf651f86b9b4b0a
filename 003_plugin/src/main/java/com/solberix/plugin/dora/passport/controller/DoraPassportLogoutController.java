/*
 * Handles the logout callback POSTed to /dora/cas/logout, which carries an XML logout request in
 * the logoutRequest parameter. When passport is enabled, it URL-decodes and parses that XML and
 * takes the first samlp:SessionIndex text as the ticket. It then logs that ticket out through
 * DoraPassportLoginService, using the login status stored for it. If that step throws, it falls
 * back to the platform's decision login service, using the stored status as the auth token. Any
 * other failure is logged and answered through Response.ok with a failure message.
 */
package com.solberix.plugin.dora.passport.controller;

import com.solberix.plugin.dora.passport.config.DoraPassportConfig;
import com.solberix.plugin.dora.passport.service.login.DoraPassportLoginService;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.bean.authentication.LoginClientBean;
import com.fr.decision.webservice.utils.DecisionStatusService;
import com.fr.log.FineLoggerFactory;
import com.fr.record.analyzer.EnableMetrics;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMethod;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.ResponseBody;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.StringReader;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@EnableMetrics
@RestController
@RequestMapping("/dora/cas")
public class DoraPassportLogoutController {

    @RequestMapping(path = "/logout", method = RequestMethod.POST)
    @LoginStatusChecker(required = false)
    @ResponseBody
    public Response logoutClient(HttpServletRequest req, HttpServletResponse res, @RequestParam("logoutRequest") String logoutRequestPara) {
        // When passport is off, the request is acknowledged without parsing anything.
        if (!DoraPassportConfig.getInstance().getEnable()) {
            return Response.ok("passport disabled");
        }
        try {
            // The parameter is URL-decoded as UTF-8 before it is parsed as XML.
            String decodedlogoutRequest = URLDecoder.decode(logoutRequestPara, "UTF-8");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the logout request comes from outside, so DTDs and external entities are refused
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            StringReader sr = new StringReader(decodedlogoutRequest);
            InputSource is = new InputSource(sr);
            Document document = db.parse(is);

            Element root = document.getDocumentElement();

            // The tag is matched by its literal prefixed name. If no such node exists, item(0) is
            // null, and the exception that follows lands in the outer catch.
            NodeList nodeList = root.getElementsByTagName("samlp:SessionIndex");
            String ticket = nodeList.item(0).getTextContent();

            try {
                // The stored login status is cast to LoginClientBean. If the cast or the logout
                // throws, the catch below retries through the platform logout.
                LoginClientBean clientBean = (LoginClientBean) DecisionStatusService.loginStatusService().get(ticket);
                DoraPassportLoginService.getInstance().logout(ticket, clientBean);
            } catch (Exception e) {
                // The fallback uses the string form of the stored status as the auth token and
                // hands it to the platform logout through the fine_auth_token request attribute.
                String token = DecisionStatusService.loginStatusService().get(ticket).toString();

                req.setAttribute("fine_auth_token", token);
                ((DecisionLoginServiceProvider) DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class)).logout(req, res);
            }
            return Response.ok("logout success");
        } catch (Exception ex) {
            // Errors are logged and reported in the message text rather than as an error response.
            FineLoggerFactory.getLogger().error("dora passport cas logout callback failed", ex);
            return Response.ok("logout failed:" + ex.getMessage());
        }
    }
}
