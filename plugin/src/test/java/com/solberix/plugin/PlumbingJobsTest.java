package com.solberix.plugin;

import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group S (start-up, shutdown and plumbing).
 */
public class PlumbingJobsTest {

    /**
     * J101: every script and style sheet that the plug-in's web resource providers inject into the
     * platform's pages is served.
     */
    @Test
    public void j101InjectedFilesAreServed() throws Exception {
        List<String> paths = new ArrayList<>();
        for (Object extension : HostHttp.host().extensions()) {
            if (extension instanceof AbstractWebResourceProvider) {
                for (Atom client : ((AbstractWebResourceProvider) extension).clients()) {
                    paths.add(((Component) client).script(new RequestClient()).getPath());
                    paths.add(((Component) client).style(new RequestClient()).getPath());
                }
            }
        }
        paths.removeIf(String::isEmpty);
        assertEquals(13, paths.size());
        for (String path : paths) {
            assertTrue(path, HostHttp.text("GET", "/file?path=/" + path + "&type=plain", null, Map.of()).startsWith("/*"));
        }
    }

    /**
     * J102: the program's texts come from the bundle that its locale finder names (here an error
     * message of a Q&A session that does not exist).
     */
    @Test
    public void j102TextsComeFromTheBundle() throws Exception {
        assertEquals("The session does not exist or has expired.", HostHttp.post("/ai/conversation/session/close",
                Map.of("sessionId", "no-such-session")).getString("errorMsg"));
    }
}
