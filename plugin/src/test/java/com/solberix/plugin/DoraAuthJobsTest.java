/*
 * Drives the Dora user, role, seat, request pre-handling and passport sign-in endpoints of one
 * running host over HTTP. Most calls go through HostHttp's default caller, while open and read
 * send raw requests that carry only a cookie and never follow redirects, so each redirect's
 * Location can be checked. All tests share the host's users, roles, passport switch and the
 * passport.sso.url system property. Each passport test turns the switch off, clears the property
 * and stops its sign-in server in finally, so later tests are not redirected to sign-in.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import host.HostStart;
import org.junit.Test;
import servers.PassportServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Auth/passport: Dora users, roles and seats; the passport sign-in.
 */
public class DoraAuthJobsTest {

    /**
     * Returns the first availability item whose userType matches; orElseThrow fails the test if
     * the type is absent, and calling equals on the argument keeps items with a null userType from
     * throwing.
     */
    private static JSONObject seat(String userType) throws Exception {
        return HostHttp.get("/dora/users/seat/availability").getJSONObject("data").getJSONArray("items").stream()
                .map(JSONObject.class::cast).filter(item -> userType.equals(item.getString("userType"))).findFirst()
                .orElseThrow();
    }

    /**
     * Every user gets the fixed password "Secret#123", which the Basic log-in in
     * agentDeveloperIsRefusedTheUserList relies on. Map.of rejects nulls, so name and userType
     * must be non-null.
     */
    private static JSONObject createUser(String name, String userType) throws Exception {
        return HostHttp.post("/dora/users", Map.of("username", name, "realName", name, "password", "Secret#123",
                "userType", userType, "enabled", true)).getJSONObject("data");
    }

    /**
     * A user created as an agent user takes one agent-user seat; with no licensed limit the
     * seats are unlimited.
     */
    @Test
    public void createdUserTakesASeatOfItsType() throws Exception {
        // Only the change is checked, because earlier tests may already hold seats in the shared
        // host; for example, 3 used seats before creation must become 4.
        int before = seat("agent_user").getIntValue("usedSeatCount");
        createUser("seat-user", "agent_user");
        JSONObject after = seat("agent_user");
        assertEquals(before + 1, after.getIntValue("usedSeatCount"));
        assertTrue(after.getBooleanValue("unlimited"));
        // Exactly one match is expected, so this username must stay unique among the host's users.
        JSONArray found = HostHttp.get("/dora/users?keyword=seat-user").getJSONObject("data").getJSONArray("items");
        assertEquals(1, found.size());
        assertEquals("agent_user", found.getJSONObject(0).getString("userType"));
    }

    /**
     * A request is gatekept once: of the pre-handle providers that the platform calls, one
     * takes each gated path, and it runs the MCP, Dora, OpenClaw and ChatBI checks that apply.
     */
    @Test
    public void eachRequestIsPreHandledOnce() throws Exception {
        // The path doubles as the assertion message, so a failure names the path that was taken by
        // zero or several providers.
        for (String path : List.of("/ai/mcp", "/dora/config/agents", "/external/api/openclaw/agents", "/ai/conversation/authority")) {
            // The proxy answers getPathInfo with the path and null for every other method, so
            // accept sees only the path info; a provider calling a method with a primitive return
            // type would get a NullPointerException from unboxing.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                    (proxy, method, args) -> "getPathInfo".equals(method.getName()) ? path : null);
            // Counts the host's extensions that are pre-handle providers and accept the request;
            // both zero and two fail.
            assertEquals(path, 1, HostHttp.host().extensions().stream()
                    .filter(extension -> extension instanceof AbstractRequestPreHandleProvider
                            && ((AbstractRequestPreHandleProvider) extension).accept(request)).count());
        }
    }

    /**
     * Replacing a user's roles with the built-in developer role makes the user a developer.
     */
    @Test
    public void userRolesAreReplaced() throws Exception {
        String userId = createUser("role-user", "agent_user").getString("id");
        // The developer role's id is not fixed, so it is read from the role list by its roleCode.
        String developerRole = HostHttp.get("/dora/config/auth/roles").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(role -> "agent_developer".equals(role.getString("roleCode")))
                .findFirst().orElseThrow().getString("id");
        // The posted list replaces the user's roles, so the agent_developer userType read back
        // below comes from this role alone.
        HostHttp.post("/dora/config/auth/user/roles", Map.of("userId", userId, "roleIds", List.of(developerRole)));
        assertEquals("agent_developer", HostHttp.get("/dora/users?keyword=role-user").getJSONObject("data")
                .getJSONArray("items").getJSONObject(0).getString("userType"));
    }

    /**
     * The user list is for those who may read users: an agent developer, who edits agents, is
     * refused it.
     */
    @Test
    public void agentDeveloperIsRefusedTheUserList() throws Exception {
        createUser("list-dev", "agent_developer");
        // The Basic credentials are the name and password that createUser set, UTF-8 bytes encoded
        // with Base64.
        String auth = "Basic " + Base64.getEncoder().encodeToString("list-dev:Secret#123".getBytes(StandardCharsets.UTF_8));
        try {
            // HostHttp.call must throw here: a success reaches fail, and any status other than 403
            // fails the message check below.
            HostHttp.call("GET", "/dora/users", null, Map.of("Authorization", auth));
            fail("the user list was given to an agent developer");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("answered 403"));
        }
    }

    /**
     * The passport SSO switch is turned on and off.
     */
    @Test
    public void passportSwitchIsKept() throws Exception {
        HostHttp.post("/dora/config/passport", Map.of("enabled", true));
        assertTrue(HostHttp.get("/dora/config/passport").getJSONObject("data").getBooleanValue("enabled"));
        HostHttp.post("/dora/config/passport", Map.of("enabled", false));
        assertFalse(HostHttp.get("/dora/config/passport").getJSONObject("data").getBooleanValue("enabled"));
    }

    /**
     * With passport on, a Dora request without log-in is sent to the sign-in server; the ticket
     * it issues logs the platform user in, a made-up ticket gets the log-in error page, and the
     * log-out runs the plug-in's log-out event, which names the sign-in server's log-out.
     */
    @Test
    public void passportTicketLogsInAndLogOutSignsOut() throws Exception {
        // Port 0 lets the server take a free port, which port() reads back.
        PassportServer passport = new PassportServer(0);
        passport.start();
        String ssoUrl = "http://localhost:" + passport.port();
        System.setProperty("passport.sso.url", ssoUrl);
        HostHttp.post("/dora/config/passport", Map.of("enabled", true));
        String page = "http://localhost:" + HostHttp.host().port() + HostStart.CONTEXT_PATH + "/dora/config/passport";
        try {
            // Because open does not follow redirects, the Location of the request without log-in
            // is read directly.
            String signIn = open("GET", page, null).getHeaderField("Location");
            assertTrue(signIn, signIn.startsWith(ssoUrl + "/login/signin?app=dora&referrer="));
            // Adding username=admin to the sign-in URL makes the sign-in server redirect back to
            // the platform with a ticket.
            String back = open("GET", signIn + "&username=admin", null).getHeaderField("Location");
            HttpURLConnection login = open("GET", back, null);
            assertEquals(page, login.getHeaderField("Location"));
            // Only the name=value part before the first ';' is kept, which is the form a Cookie
            // header takes.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            assertTrue(read(open("GET", page, cookie)).contains("\"enabled\":true"));

            // The ticket comes with no cookie, so the only way to log in is the ticket itself; a
            // refused one yields the error page and no cookie.
            HttpURLConnection wrong = open("GET", page + "?ticket=ST-made-up", null);
            assertTrue(read(wrong).contains("ticket refused"));
            assertNull(wrong.getHeaderField("Set-Cookie"));

            // The log-out URL comes from swapping the page path for /logout; the JSON data field
            // holds the sign-in server's log-out URL.
            String logout = JSON.parseObject(read(open("POST", page.replace("/dora/config/passport", "/logout"), cookie)))
                    .getString("data");
            assertTrue(logout, logout.startsWith(ssoUrl + "/login/token/logout?app=dora&referrer="));
            // After log-out the same cookie no longer logs in and is sent back to sign-in.
            assertTrue(open("GET", page, cookie).getHeaderField("Location").startsWith(ssoUrl + "/login/signin"));
        } finally {
            HostHttp.post("/dora/config/passport", Map.of("enabled", false));
            System.clearProperty("passport.sso.url");
            passport.stop();
        }
    }

    /**
     * With passport on, the sign-in server's log-out call for a ticket, made without log-in,
     * ends the log-in that the ticket gave.
     */
    @Test
    public void casLogoutEndsTheTicketsLogIn() throws Exception {
        PassportServer passport = new PassportServer(0);
        passport.start();
        System.setProperty("passport.sso.url", "http://localhost:" + passport.port());
        HostHttp.post("/dora/config/passport", Map.of("enabled", true));
        String page = "http://localhost:" + HostHttp.host().port() + HostStart.CONTEXT_PATH + "/dora/config/passport";
        try {
            // The inner request returns the sign-in URL; following it with username=admin returns
            // the way back, which carries the ticket.
            String back = open("GET", open("GET", page, null).getHeaderField("Location") + "&username=admin", null)
                    .getHeaderField("Location");
            String cookie = open("GET", back, null).getHeaderField("Set-Cookie").split(";")[0];
            // The SessionIndex is everything after "ticket=" (7 characters) to the end of the URL,
            // so the ticket must be the last parameter.
            String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><samlp:SessionIndex>"
                    + back.substring(back.indexOf("ticket=") + 7) + "</samlp:SessionIndex></samlp:LogoutRequest>";
            // Sent with no cookie, the URL-encoded LogoutRequest travels in the query string.
            HttpURLConnection logout = open("POST", page.replace("/dora/config/passport", "/dora/cas/logout?logoutRequest=")
                    + URLEncoder.encode(logoutRequest, StandardCharsets.UTF_8), null);
            assertEquals("logout success", JSON.parseObject(read(logout)).getString("data"));
            // The cookie that the ticket gave now redirects to the sign-in server again.
            assertTrue(open("GET", page, cookie).getHeaderField("Location").startsWith("http://localhost:" + passport.port()));
        } finally {
            HostHttp.post("/dora/config/passport", Map.of("enabled", false));
            System.clearProperty("passport.sso.url");
            passport.stop();
        }
    }

    /**
     * A deleted user's Dora role bindings are removed with the user.
     */
    @Test
    public void deletedUsersRolesAreRemoved() throws Exception {
        String userId = createUser("deleted-user", "agent_developer").getString("id");
        // The bindings are read from the repository bean, since the checks here go past the HTTP
        // API.
        DoraPrincipalRoleBindingRepo bindings = ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class);
        // Creating an agent_developer user gives it exactly one enabled role binding.
        assertEquals(1, bindings.listEnabledByPrincipal(DoraPrincipalType.USER, userId).size());
        HostHttp.call("DELETE", "/dora/users/delete?userId=" + userId, null);
        assertTrue(bindings.listEnabledByPrincipal(DoraPrincipalType.USER, userId).isEmpty());
    }

    /**
     * A request without HTTP Basic log-in, with the cookie if given, not following redirects.
     */
    private static HttpURLConnection open(String method, String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /**
     * A status of 400 or higher is read from the error stream, so error pages such as the
     * refused-ticket page can still be checked.
     */
    private static String read(HttpURLConnection connection) throws Exception {
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
