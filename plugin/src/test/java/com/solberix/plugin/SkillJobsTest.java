package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group H (skills).
 */
public class SkillJobsTest {

    /**
     * J51: custom skill packages need the custom-skills function point, which an unlicensed
     * platform lacks: importing one is refused by that check.
     */
    @Test
    public void j51CustomSkillImportIsRefusedWithoutItsFunctionPoint() throws Exception {
        String refusal = HostHttp.refusal("POST", "/dora/config/skills/custom/import/url",
                Map.of("url", "http://localhost/skill.zip"));
        assertTrue(refusal, refusal.contains("function point 268"));
        assertTrue(refusal, refusal.contains("is not licensed"));
    }

    /**
     * J50: skills added for one scenario get unique names, and an update that omits the scenario
     * keeps it.
     */
    @Test
    public void j50SkillsGetUniqueNamesAndKeepTheirScenario() throws Exception {
        JSONObject first = HostHttp.get("/dora/config/skills/add?skillScenario=ECHARTS_GENERATION").getJSONObject("data");
        JSONObject second = HostHttp.get("/dora/config/skills/add?skillScenario=ECHARTS_GENERATION").getJSONObject("data");
        assertEquals(first.getString("name") + "_1", second.getString("name"));
        HostHttp.post("/dora/config/skills/update", Map.of("id", first.getString("id"), "name", "Sales charts",
                "description", "charts of sales"));
        JSONObject updated = HostHttp.get("/dora/config/skills/" + first.getString("id") + "/query").getJSONObject("data");
        assertEquals("Sales charts", updated.getString("name"));
        assertEquals("charts of sales", updated.getString("description"));
        assertEquals("ECHARTS_GENERATION", updated.getString("skillScenario"));
    }
}
