package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Group B (open API v1).
 */
public class OpenApiJobsTest {

    /**
     * J18: an external caller opens a session on a subject and closes it.
     */
    @Test
    public void j18ExternalSessionIsOpenedAndClosed() throws Exception {
        JSONObject session = HostHttp.post("/v1/ai/conversation/api/v5/cache/open/session",
                Map.of("subjectId", "sample_sales_subject")).getJSONObject("data");
        assertEquals("sample_sales_subject", session.getJSONArray("subjectInfoList").getJSONObject(0).getString("subjectId"));
        assertEquals("success", HostHttp.call("POST", "/v1/ai/conversation/api/close/session", null,
                Map.of("chatSessionId", session.getString("chatSessionId"))).getString("data"));
    }

    /**
     * J19: the subjects the caller may read are listed with their tables.
     */
    @Test
    public void j19AuthorizedSubjectsAreListedWithTheirTables() throws Exception {
        JSONObject subject = HostHttp.get("/v1/ai/conversation/api/auth/subject/info").getJSONArray("data").getJSONObject(0);
        assertEquals("Sales sample", subject.getString("subjectName"));
        assertEquals("sample_sales", subject.getJSONArray("tables").getJSONObject(0).getString("name"));
    }
}
