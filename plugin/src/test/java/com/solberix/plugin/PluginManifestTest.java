package com.solberix.plugin;

import host.HostStart;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start reads plugin.xml, creates the classes it lists (among them the controller register and
 * the DB access provider) and answers HTTP on localhost.
 */
public class PluginManifestTest {

    @Test
    public void listedClassesAreCreatedAndTheHostAnswers() throws Exception {
        HostStart host = HostHttp.host();
        assertTrue(host.extensions().stream().anyMatch(e -> e.getClass().getSimpleName().equals("ControllerRegister")));
        assertTrue(host.extensions().stream().anyMatch(e -> e.getClass().getSimpleName().equals("ConversationDBBridge")));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.port()
                + HostStart.CONTEXT_PATH + "/no/such/path").openConnection();
        assertEquals(404, connection.getResponseCode());
    }
}
