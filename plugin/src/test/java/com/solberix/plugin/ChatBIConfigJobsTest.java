package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Group C (subject/schema config) of ChatBI, under /ai/config.
 */
public class ChatBIConfigJobsTest {

    /**
     * J27: a subject's trending words and domain questions are kept, and the forecast switch is
     * turned off and on.
     */
    @Test
    public void j27TrendingDomainQuestionsAndForecastSwitchAreKept() throws Exception {
        String subjectId = "sample_sales_subject";
        HostHttp.post("/ai/config/trending", Map.of("subjectId", subjectId, "wordsList", List.of("sales by month", "top region")));
        assertEquals(List.of("sales by month", "top region"), HostHttp.get("/ai/config/trending?subjectId=" + subjectId)
                .getJSONObject("data").getJSONArray("wordsList").toJavaList(String.class));
        HostHttp.post("/ai/config/domain/questions", Map.of("subjectId", subjectId, "domainQuestionList",
                List.of(Map.of("domainQuestion", "Revenue", "specificQuestions", List.of("revenue by region")))));
        JSONArray questions = HostHttp.get("/ai/config/domain/questions?subjectId=" + subjectId).getJSONArray("data");
        assertEquals(1, questions.size());
        assertEquals("Revenue", questions.getJSONObject(0).getString("domainQuestion"));
        assertEquals(List.of("revenue by region"), questions.getJSONObject(0).getJSONArray("specificQuestions")
                .toJavaList(String.class));
        HostHttp.post("/ai/config/predict/enable?enable=false", null);
        assertFalse(HostHttp.get("/ai/config/predict/enable").getBooleanValue("data"));
        HostHttp.post("/ai/config/predict/enable?enable=true", null);
        assertTrue(HostHttp.get("/ai/config/predict/enable").getBooleanValue("data"));
    }
}
