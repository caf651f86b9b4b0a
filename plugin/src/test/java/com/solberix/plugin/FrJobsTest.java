/*
 * Runs the FR connection, log-in binding, proxy, embed URL and token refresh endpoints against a
 * ReportServer that is started once for the class and stopped after all tests. Every connection is
 * created with baseUrl(), so it points at that server's port. boundConnection also logs a report
 * user in, giving the platform user a binding that the proxy, embed and refresh calls then use.
 * Connection names differ per test because all tests share one host.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.FRTokenRefreshScheduleService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import servers.ReportServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * FR proxy/embed, against the report server stand-in.
 */
public class FrJobsTest {

    /**
     * This field is set in startReportServer before any test runs, and baseUrl depends on it.
     */
    private static ReportServer report;

    @BeforeClass
    public static void startReportServer() throws Exception {
        // Port 0 lets the server take a free port, which baseUrl reads back.
        report = new ReportServer(0);
        report.start();
    }

    @AfterClass
    public static void stopReportServer() {
        report.stop();
    }

    private static String baseUrl() {
        return "http://localhost:" + report.port();
    }

    private static String connection(String name) throws Exception {
        return HostHttp.post("/dora/fr/connection/create", Map.of("name", name, "baseUrl", baseUrl()))
                .getJSONObject("data").getString("id");
    }

    private static String boundConnection(String name, String frUser) throws Exception {
        String id = connection(name);
        // The log-in binds the report user to HostHttp's caller; the password is the same for
        // every user here.
        HostHttp.post("/dora/fr/login", Map.of("frConnId", id, "username", frUser, "password", "secret"));
        return id;
    }

    /**
     * A created connection is listed.
     */
    @Test
    public void connectionIsListed() throws Exception {
        String id = connection("reports-79");
        JSONObject listed = HostHttp.get("/dora/fr/connection/list").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(connection -> id.equals(connection.getString("id"))).findFirst()
                .orElseThrow();
        assertEquals("reports-79", listed.getString("name"));
        assertEquals(baseUrl(), listed.getString("baseUrl"));
    }

    /**
     * A connection cannot be renamed to the name of another connection.
     */
    @Test
    public void connectionIsNotRenamedToAnotherConnectionsName() throws Exception {
        connection("reports-dup-a");
        String id = connection("reports-dup-b");
        // The response is not checked; the test only requires that afterwards exactly one listed
        // connection has the name.
        HostHttp.call("PUT", "/dora/fr/connection/update/" + id, Map.of("name", "reports-dup-a", "baseUrl", baseUrl()));
        long named = HostHttp.get("/dora/fr/connection/list").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(connection -> "reports-dup-a".equals(connection.getString("name"))).count();
        assertEquals(1, named);
    }

    /**
     * A log-in to the report server binds its user to the platform user.
     */
    @Test
    public void loginBindsTheReportUser() throws Exception {
        String id = connection("reports-80");
        JSONObject login = HostHttp.post("/dora/fr/login", Map.of("frConnId", id, "username", "carol", "password", "secret"))
                .getJSONObject("data");
        assertEquals("carol", login.getString("frUsername"));
        JSONObject status = HostHttp.get("/dora/fr/binding/status?frConnId=" + id).getJSONObject("data");
        assertTrue(status.getBooleanValue("bound"));
        assertEquals("carol", status.getString("frUsername"));
        // The status must report the same expiry that the log-in returned.
        assertEquals(login.getLongValue("expiresAt"), status.getLongValue("expiresAt"));
    }

    /**
     * A request to the proxy reaches the report server as the bound report user.
     */
    @Test
    public void proxyForwardsAsTheBoundUser() throws Exception {
        String id = boundConnection("reports-81", "dave");
        // Everything after the connection id is forwarded; the server echoes the path, query and
        // user it received.
        JSONObject forwarded = HostHttp.get("/api/fr/proxy/" + id + "/webroot/decision/view/report?viewlet=a.cpt")
                .getJSONObject("data");
        assertEquals("/webroot/decision/view/report", forwarded.getString("path"));
        assertEquals("viewlet=a.cpt", forwarded.getString("query"));
        assertEquals("dave", forwarded.getString("user"));
    }

    /**
     * The embed URL points at the report server with the template and its parameters.
     */
    @Test
    public void embedUrlNamesTheTemplateAndItsParameters() throws Exception {
        String id = boundConnection("reports-82", "erin");
        String url = HostHttp.post("/api/fr/embed/url", Map.of("frConnId", id, "templatePath", "sales/region.cpt",
                "parameters", Map.of("region", "North"))).getJSONObject("data").getString("embedUrl");
        assertTrue(url, url.startsWith(baseUrl() + "/"));
        // The redirect value is the text after "redirect=" (9 characters), so it must be the last
        // parameter. After one decode the template still reads sales%2Fregion.cpt, so the template
        // is encoded once more inside the redirect value.
        String redirect = URLDecoder.decode(url.substring(url.indexOf("redirect=") + 9), StandardCharsets.UTF_8);
        assertEquals("/view/report?viewlet=sales%2Fregion.cpt&region=North", redirect);
    }

    /**
     * The token refresh swaps a binding's token that expires within ten minutes for a new one
     * at the report server, with a new expiry.
     */
    @Test
    public void expiringTokenIsRefreshed() throws Exception {
        String id = boundConnection("reports-109", "fay");
        FRUserBindingRepo bindings = ConversationContext.getBean(FRUserBindingRepo.class);
        // The binding belongs to the user named admin, whom the HostHttp calls in boundConnection
        // act as.
        FRUserBindingEntity binding = bindings.findByUserAndConn(UserAuthorityUtil.constructUserByUserName("admin").getUserId(), id)
                .orElseThrow();
        // An expiry one minute ahead falls inside the refresh window: now + 60 000 ms is less than
        // now + 600 000 ms.
        binding.setExpiresAt(System.currentTimeMillis() + 60_000L);
        bindings.upsert(binding);
        // The job runs directly with null arguments instead of waiting for its schedule.
        new FRTokenRefreshScheduleService.FRTokenRefreshJob().run(null, null);
        JSONObject status = HostHttp.get("/dora/fr/binding/status?frConnId=" + id).getJSONObject("data");
        assertTrue(status.getBooleanValue("bound"));
        // The new expiry must lie past the ten-minute window, beyond now + 600 000 ms.
        assertTrue(status.getLongValue("expiresAt") > System.currentTimeMillis() + 600_000L);
    }
}
