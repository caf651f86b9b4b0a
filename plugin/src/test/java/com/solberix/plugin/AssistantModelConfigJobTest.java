/*
 * Checks the host's LLM configuration endpoints against a local LlmServer that the class starts
 * once and stops at the end. Both tests post the same configuration body, built by config(), with
 * only the base URL changed. One test saves a configuration and reads it back, expecting every
 * field but the API key to match. The other posts to the connection test twice: once at the
 * running server, expecting true, and once at a closed port, expecting false.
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
 * The assistant's LLM config is saved, read back with its key masked, and its connection test
 * reaches the configured OpenAI-compatible endpoint.
 */
public class AssistantModelConfigJobTest {

    private static LlmServer llm;

    @BeforeClass
    public static void startLlm() throws Exception {
        // Port 0 lets the operating system pick a free port, which llm.port() then supplies to the
        // URLs.
        llm = new LlmServer(0);
        llm.start();
    }

    @AfterClass
    public static void stopLlm() {
        llm.stop();
    }

    /**
     * Only baseUrl changes between calls; provider, key, model and context size stay fixed.
     */
    private static Map<String, Object> config(String baseUrl) {
        return Map.of("provider", "openai", "apiKey", "key-123", "baseUrl", baseUrl,
                "model", "stand-in-chat", "maxContextSize", 8192);
    }

    @Test
    public void savedConfigIsReadBackWithItsKeyMasked() throws Exception {
        String baseUrl = "http://localhost:" + llm.port() + "/v1";
        // The update endpoint reports success as the string "success" in its data field.
        assertEquals("success", HostHttp.post("/ai/model/config/update", config(baseUrl)).getString("data"));
        JSONObject saved = HostHttp.get("/ai/model/config/get").getJSONObject("data");
        assertEquals(baseUrl, saved.getString("baseUrl"));
        assertEquals("stand-in-chat", saved.getString("model"));
        assertEquals(8192, saved.getIntValue("maxContextSize"));
        // The key is masked when it is read back, so the returned value must differ from the saved
        // one; the mask's format is not checked.
        assertNotEquals("key-123", saved.getString("apiKey"));
    }

    @Test
    public void connectionTestAnswersWhetherTheEndpointAnswers() throws Exception {
        assertTrue(HostHttp.post("/ai/model/config/llm/test",
                config("http://localhost:" + llm.port() + "/v1")).getBooleanValue("data"));
        // The socket takes a free port and closes it at the end of the try block, so nothing
        // should be listening there and the connection test should answer false.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertFalse(HostHttp.post("/ai/model/config/llm/test",
                config("http://localhost:" + closed + "/v1")).getBooleanValue("data"));
    }
}
