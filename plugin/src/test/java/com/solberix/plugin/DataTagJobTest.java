/*
 * Tests the tag configuration endpoints against a running host through HostHttp: tags are saved,
 * read back, saved again without their subject list, and read by a user with fewer rights. Each
 * save posts the whole dataTags list, with an empty semanticTags list. Each read expects only what
 * the latest save held, so a save replaces the stored tags rather than adding to them.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Data tags that group subjects are saved and listed through /ai/config/tag.
 */
public class DataTagJobTest {

    /**
     * A tag saved with two subjects is read back as the only data tag, with its name and its
     * subject ids in the order they were saved.
     */
    @Test
    public void savedTagsAreListed() throws Exception {
        Map<String, Object> tag = Map.of("tagId", "t1", "tagName", "Sales", "tagDesc", "sales subjects",
                "subjectIds", List.of("s1", "s2"));
        JSONObject saved = HostHttp.post("/ai/config/tag/save", Map.of("dataTags", List.of(tag), "semanticTags", List.of()));
        // A successful save answers with no errorCode, while a refusal carries one, as the last
        // test checks.
        assertNull(saved.getString("errorCode"));
        JSONArray tags = HostHttp.get("/ai/config/tag/all/get").getJSONObject("data").getJSONArray("dataTags");
        assertEquals(1, tags.size());
        assertEquals("Sales", tags.getJSONObject(0).getString("tagName"));
        assertEquals(List.of("s1", "s2"), tags.getJSONObject(0).getJSONArray("subjectIds").toJavaList(String.class));
    }

    /**
     * A saved tag saved again without its subject list (as a new tag may be) is kept, with
     * no subjects.
     */
    @Test
    public void savedTagIsSavedAgainWithoutSubjects() throws Exception {
        Map<String, Object> tag = Map.of("tagId", "t2", "tagName", "Stock", "subjectIds", List.of("s1"));
        HostHttp.post("/ai/config/tag/save", Map.of("dataTags", List.of(tag), "semanticTags", List.of()));
        // The second save leaves out subjectIds, so the stored tag should come back with an empty
        // list rather than null or the earlier ["s1"].
        JSONObject saved = HostHttp.post("/ai/config/tag/save", Map.of("dataTags",
                List.of(Map.of("tagId", "t2", "tagName", "Stock room")), "semanticTags", List.of()));
        assertNull(saved.getString("errorCode"));
        JSONObject stored = HostHttp.get("/ai/config/tag/all/get").getJSONObject("data").getJSONArray("dataTags").getJSONObject(0);
        assertEquals("Stock room", stored.getString("tagName"));
        assertEquals(List.of(), stored.getJSONArray("subjectIds").toJavaList(String.class));
    }

    /**
     * A user with the agent-use right alone is refused the tag configuration.
     */
    @Test
    public void agentUserIsRefusedTheTags() throws Exception {
        Map<String, String> clerk = HostHttp.agentUser("clerk-24");
        // Here the refusal arrives as an errorCode in the answer body, which the test compares.
        assertEquals("21300004", HostHttp.call("GET", "/ai/config/tag/all/get", null, clerk)
                .getString("errorCode"));
    }
}
