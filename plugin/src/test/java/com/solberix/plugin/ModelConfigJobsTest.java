/*
 * Exercises the LLM config and AI server address endpoints against a local LLM server that the
 * class starts once before its tests and stops after them. Each config test creates a config aimed
 * at that server's /v1 endpoint and then finds it again in the full config list by its generated
 * id, so the tests don't depend on each other's configs. The address test saves the AI server's
 * host and port, reads them back, and probes liveness once against that port and once against a
 * port with no listener.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import servers.LlmServer;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * LLM/model config.
 */
public class ModelConfigJobsTest {

    /**
     * Shared by every test in the class; it is set before any test runs, so llm.port() is valid in
     * each of them.
     */
    private static LlmServer llm;

    @BeforeClass
    public static void startLlm() throws Exception {
        // Port 0 lets the server bind any free port, and the tests build their endpoint URLs from
        // llm.port() rather than from a fixed number.
        llm = new LlmServer(0);
        llm.start();
    }

    @AfterClass
    public static void stopLlm() {
        llm.stop();
    }

    /**
     * A created LLM config is listed with its key masked, and its endpoint's models are
     * fetched.
     */
    @Test
    public void llmConfigIsListedAndItsModelsFetched() throws Exception {
        // Points the config at the local server, so the models fetch below reaches a server this
        // class controls.
        String endPoint = "http://localhost:" + llm.port() + "/v1";
        String id = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "stand-in",
                "apiKey", "key-31", "endPoint", endPoint, "contextWindowTokens", 8192, "scope", "public")).getString("data");
        JSONObject listed = HostHttp.get("/dora/config/llm/query").getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(config -> id.equals(config.getString("id"))).findFirst().orElseThrow();
        assertEquals("OPENAI", listed.getString("protocol"));
        assertEquals(endPoint, listed.getString("endPoint"));
        assertEquals("PUBLIC", listed.getString("scope"));
        // The list never hands back the stored key, only a masked form that differs from "key-31".
        assertNotEquals("key-31", listed.getString("apiKey"));
        assertTrue(HostHttp.post("/dora/config/llm/models", Map.of("id", id, "protocol", "OPENAI",
                "apiKey", listed.getString("apiKey"), "endPoint", endPoint)).getJSONArray("data").contains("stand-in-chat"));
    }

    /**
     * An update that keeps the masked key keeps the stored key while the endpoint stays; one that
     * moves the endpoint must give the key again, and the config keeps its endpoint.
     */
    @Test
    public void maskedKeyIsKeptOnlyForTheSameEndpoint() throws Exception {
        String endPoint = "http://localhost:" + llm.port() + "/v1";
        String id = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "kept-key",
                "apiKey", "key-47", "endPoint", endPoint, "contextWindowTokens", 8192, "scope", "public")).getString("data");
        // This masked form is what an update sends when the key is left untouched.
        String masked = listed(id).getString("apiKey");
        // With the endpoint unchanged, the masked key is accepted as "keep the stored key" and the
        // new name is saved.
        assertEquals("success", HostHttp.post("/dora/config/llm/update", Map.of("id", id, "protocol", "OPENAI",
                "name", "kept-key-2", "apiKey", masked, "endPoint", endPoint, "contextWindowTokens", 8192)).getString("data"));
        // Moving the endpoint while sending only the masked key is refused with error code
        // 81200002 instead of "success".
        assertEquals("81200002", HostHttp.post("/dora/config/llm/update", Map.of("id", id, "protocol", "OPENAI",
                "name", "kept-key-2", "apiKey", masked, "endPoint", "http://localhost:1/v1", "contextWindowTokens", 8192))
                .getString("errorCode"));
        // Reading back shows the name from the first update and the original endpoint, so the
        // refused update left the config unchanged.
        JSONObject config = listed(id);
        assertEquals("kept-key-2", config.getString("name"));
        assertEquals(endPoint, config.getString("endPoint"));
    }

    /**
     * Fetches the whole list and picks the config by id; orElseThrow fails the test if the id is
     * not listed.
     */
    private static JSONObject listed(String id) throws Exception {
        return HostHttp.get("/dora/config/llm/query").getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(config -> id.equals(config.getString("id"))).findFirst().orElseThrow();
    }

    /**
     * The AI server address is saved and read back, and the liveness test answers whether an
     * address answers.
     */
    @Test
    public void aiServerAddressIsSavedAndTested() throws Exception {
        HostHttp.host();
        // Integer.parseInt throws if the FINE_DORA_AI_PORT property is unset, which fails the test
        // before anything is saved.
        int port = Integer.parseInt(System.getProperty("FINE_DORA_AI_PORT"));
        HostHttp.post("/ai/config/model", Map.of("host", "http://localhost", "port", port));
        JSONObject address = HostHttp.get("/ai/config/model").getJSONObject("data");
        assertEquals("http://localhost", address.getString("host"));
        assertEquals(port, address.getIntValue("port"));
        assertTrue(HostHttp.post("/ai/config/test/alive", Map.of("host", "http://localhost", "port", port))
                .getBooleanValue("data"));
        // The socket is closed when the try block ends, so this port was free a moment ago and is
        // expected to have no listener when it is probed.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertFalse(HostHttp.post("/ai/config/test/alive", Map.of("host", "http://localhost", "port", closed))
                .getBooleanValue("data"));
    }
}
