package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group O (auth/passport): Dora users, roles and seats.
 */
public class DoraAuthJobsTest {

    /**
     * J84: every platform user takes one seat of one user type; with no licensed limit each type
     * is unlimited.
     */
    @Test
    public void j84SeatsCountEveryUserOnce() throws Exception {
        int users = HostHttp.get("/dora/users").getJSONObject("data").getIntValue("total");
        JSONArray items = HostHttp.get("/dora/users/seat/availability").getJSONObject("data").getJSONArray("items");
        assertEquals(List.of("unassigned", "super_admin", "agent_developer", "agent_user"),
                items.stream().map(item -> ((JSONObject) item).getString("userType")).toList());
        int used = 0;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            assertTrue(item.getBooleanValue("unlimited"));
            used += item.getIntValue("usedSeatCount");
        }
        assertEquals(users, used);
    }
}
