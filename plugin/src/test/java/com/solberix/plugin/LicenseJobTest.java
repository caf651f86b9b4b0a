package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The licence reports and limits. The platform here holds no licence, so the report
 * says unregistered and no function point is supported: the licence check stays in force.
 */
public class LicenseJobTest {

    @Test
    public void anUnlicensedPlatformSupportsNoFunctionPoint() throws Exception {
        JSONObject licence = HostHttp.get("/ai/lic/support").getJSONObject("data");
        assertEquals("UNREGISTERED", licence.getString("status"));
        JSONArray points = licence.getJSONArray("functionPoints");
        assertFalse(points.isEmpty());
        for (int i = 0; i < points.size(); i++) {
            assertTrue(points.getJSONObject(i).containsKey("supported"));
            assertFalse(points.getJSONObject(i).getBooleanValue("supported"));
        }
    }

    /**
     * The Dora function-point status, from the same platform licence.
     */
    @Test
    public void doraFunctionPointsAreUnsupportedWithoutALicence() throws Exception {
        JSONObject status = HostHttp.get("/dora/system/function/points").getJSONObject("data");
        assertEquals("UNREGISTERED", status.getString("licenseStatus"));
        assertFalse(status.getBooleanValue("basicAllSupported"));
        assertTrue(status.getJSONArray("basicSupported").isEmpty());
    }

    /**
     * The agent count is reported with the licence's agent limit, which is none here (0, read
     * by the program as no limit).
     */
    @Test
    public void agentCountIsReportedWithTheLicensedLimit() throws Exception {
        int before = HostHttp.get("/dora/config/limit/agent/count").getJSONObject("data").getIntValue("currentCount");
        HostHttp.post("/dora/config/agents/create", Map.of());
        JSONObject count = HostHttp.get("/dora/config/limit/agent/count").getJSONObject("data");
        assertEquals(before + 1, count.getIntValue("currentCount"));
        assertEquals(0, count.getIntValue("maxLimit"));
    }
}
