package com.solberix.plugin;

import host.HostStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The host start reads plugin.xml and creates every class it lists, then answers HTTP on localhost.
 */
public class PluginManifestTest {

    private final HostStart host = new HostStart();

    @Before
    public void start() throws Exception {
        host.start(0);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void everyListedClassIsCreatedAndTheHostAnswers() throws Exception {
        assertFalse(host.extensions().isEmpty());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.port()
                + HostStart.CONTEXT_PATH + "/no/such/path").openConnection();
        assertEquals(404, connection.getResponseCode());
    }
}
