/*
 * Drives the plug-in's skill endpoints over HTTP through HostHttp against the running host. The
 * tests cover a licensing refusal for custom imports, naming and scenario retention of added
 * skills, staging of a SKILL.md written into a chat session, report outline generation, a
 * log-in-guarded Excel download, and PPTX template parsing and archiving. Several tests take their
 * agent from DoraConfigJobsTest and upload attachments through DataCenterJobsTest, so they share
 * the host's state. Names carry numeric suffixes such as report-llm-53 and deck-54.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Skills.
 */
public class SkillJobsTest {

    /**
     * Custom skill packages need the custom-skills function point, which an unlicensed
     * platform lacks: importing one is refused by that check.
     */
    @Test
    public void customSkillImportIsRefusedWithoutItsFunctionPoint() throws Exception {
        String refusal = HostHttp.refusal("POST", "/dora/config/skills/custom/import/url",
                Map.of("url", "http://localhost/skill.zip"));
        // Both phrases are checked, so a refusal for another reason, such as an unreachable URL,
        // fails the test.
        assertTrue(refusal, refusal.contains("function point 268"));
        assertTrue(refusal, refusal.contains("is not licensed"));
    }

    /**
     * Skills added for one scenario get unique names, and an update that omits the scenario
     * keeps it.
     */
    @Test
    public void skillsGetUniqueNamesAndKeepTheirScenario() throws Exception {
        // The two adds use the same scenario, so the second must get the first name with "_1"
        // appended.
        JSONObject first = HostHttp.get("/dora/config/skills/add?skillScenario=ECHARTS_GENERATION").getJSONObject("data");
        JSONObject second = HostHttp.get("/dora/config/skills/add?skillScenario=ECHARTS_GENERATION").getJSONObject("data");
        assertEquals(first.getString("name") + "_1", second.getString("name"));
        // The update body carries id, name and description but no skillScenario, so the later
        // query shows whether the stored scenario survives an update that omits it.
        HostHttp.post("/dora/config/skills/update", Map.of("id", first.getString("id"), "name", "Sales charts",
                "description", "charts of sales"));
        JSONObject updated = HostHttp.get("/dora/config/skills/" + first.getString("id") + "/query").getJSONObject("data");
        assertEquals("Sales charts", updated.getString("name"));
        assertEquals("charts of sales", updated.getString("description"));
        assertEquals("ECHARTS_GENERATION", updated.getString("skillScenario"));
    }

    /**
     * A skill folder that a chat's session holds is listed as staged, named by its SKILL.md,
     * and its files are found by the staging id listed.
     */
    @Test
    public void skillInAChatSessionIsStaged() throws Exception {
        // The chat creates the session. Its id is then found by listing the agent's sessions and
        // matching the session name, which equals the query text "stage a skill".
        String agentId = DoraConfigJobsTest.readyDoraAgent();
        HostHttp.text("POST", "/ai/agent/chat", Map.of("agentId", agentId, "query", "stage a skill"), Map.of());
        String sessionId = HostHttp.post("/ai/agent/sessions", Map.of("agentId", agentId)).getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(item -> "stage a skill".equals(item.getString("name"))).findFirst()
                .orElseThrow().getString("id");
        // The YAML front matter between the "---" lines gives the staged skill its name and
        // description. Both the folder name and the name field read region-sales.
        HostHttp.post("/ai/agent/artifact/content/save", Map.of("sessionId", sessionId,
                "path", "/mnt/user-data/outputs/region-sales/SKILL.md",
                "content", "---\nname: region-sales\ndescription: sales by region\n---\nSum sales per region.\n"));
        JSONObject staged = HostHttp.get("/dora/config/skills/staging/session/" + sessionId)
                .getJSONObject("data").getJSONArray("skills").getJSONObject(0);
        assertEquals("region-sales", staged.getString("name"));
        assertEquals("sales by region", staged.getString("description"));
        // The staging id goes into the path URL-encoded as UTF-8, so any reserved characters it
        // holds stay within one path segment.
        String tree = HostHttp.get("/dora/config/skills/staging/"
                + URLEncoder.encode(staged.getString("id"), StandardCharsets.UTF_8) + "/tree").toJSONString();
        assertTrue(tree, tree.contains("SKILL.md"));
    }

    /**
     * A report skill is generated from the user's description of the report, with that
     * description in the skill and a one-heading outline.
     */
    @Test
    public void reportSkillOutlineIsGeneratedFromThePrompt() throws Exception {
        // The LLM config is created first, and its id, returned as the data string, is handed to
        // the outline generation.
        String llm = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "report-llm-53",
                "apiKey", "key", "endPoint", "http://localhost:1/v1", "scope", "public")).getString("data");
        JSONObject skill = HostHttp.post("/dora/report/config/outline/generate", Map.of("llmConfigId", llm,
                "userPrompt", "Quarterly sales review by region")).getJSONObject("data");
        assertEquals("REPORT_GENERATION", skill.getString("skillScenario"));
        // Only the ending is checked: the description may have text before the prompt but must end
        // with it.
        assertTrue(skill.getString("description"), skill.getString("description").endsWith("Quarterly sales review by region"));
        // "# " is a Markdown level-one heading, so the outline holds at least one.
        assertTrue(skill.getJSONObject("skillCustomConfig").getString("reportOutline").contains("# "));
    }

    /**
     * A report's Excel file is downloaded by a user who may use the agents, and refused to a
     * request without log-in.
     */
    @Test
    public void reportExcelIsDownloadedWithALogIn() throws Exception {
        // The bytes are plain CSV text under an .xlsx name; the download only has to return them
        // unchanged.
        byte[] excel = "region,amount\nNorth,10\n".getBytes(StandardCharsets.UTF_8);
        String path = "/dora/report/file/download/" + DataCenterJobsTest.attach("sales-47.xlsx", excel);
        // A logged-in agent user gets the exact bytes back, while Authorization "none" on the same
        // path must answer 401, which HostHttp.bytes surfaces as an IOException.
        assertArrayEquals(excel, HostHttp.bytes("GET", path, null, HostHttp.agentUser("report-reader")));
        IOException refused = assertThrows(IOException.class, () -> HostHttp.bytes("GET", path, null, Map.of("Authorization", "none")));
        assertTrue(refused.getMessage(), refused.getMessage().contains("answered 401"));
    }

    /**
     * An uploaded PPTX template is parsed into its slides' texts and keeps its attachment,
     * which is archived under the file's hash.
     */
    @Test
    public void pptxTemplateIsParsedIntoSlides() throws Exception {
        // The PPTX is a minimal zip with one slide entry holding a single a:t text run. Closing
        // the ZipOutputStream in try-with-resources writes the zip's directory before toByteArray
        // reads the bytes.
        ByteArrayOutputStream pptx = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pptx)) {
            zip.putNextEntry(new ZipEntry("ppt/slides/slide1.xml"));
            zip.write("<p:sld><a:t>Quarterly review</a:t></p:sld>".getBytes(StandardCharsets.UTF_8));
        }
        String attachmentId = DataCenterJobsTest.attach("deck-54.pptx", pptx.toByteArray());
        JSONObject parsed = HostHttp.post("/dora/pptx/template/parse?agentId=" + DoraConfigJobsTest.doraAgentId(),
                Map.of("attachmentId", attachmentId, "templateName", "Deck 54")).getJSONObject("data");
        assertEquals(attachmentId, parsed.getJSONObject("templateAsset").getString("attachmentId"));
        assertEquals("deck-54.pptx", parsed.getJSONObject("templateAsset").getString("fileName"));
        assertEquals("Quarterly review", parsed.getJSONObject("manifest").getJSONArray("slides").getJSONObject(0)
                .getJSONArray("components").getJSONObject(0).getString("text"));
        // Archiving takes the templateAsset from the parse result inside a pptx_template_fill
        // custom config for skill-54. The archived asset must record the source attachment and an
        // asset id ending in ":pptx:" plus the file hash the parse returned.
        JSONObject archived = HostHttp.post("/dora/pptx/template/archive?agentId=" + DoraConfigJobsTest.doraAgentId(),
                Map.of("skillId", "skill-54", "customConfig", Map.of("type", "pptx_template_fill",
                        "templateAsset", parsed.getJSONObject("templateAsset")))).getJSONObject("data").getJSONObject("templateAsset");
        assertTrue(archived.getBooleanValue("archived"));
        assertEquals(attachmentId, archived.getString("sourceAttachmentId"));
        assertTrue(archived.getString("assetId").endsWith(":pptx:" + parsed.getJSONObject("templateAsset").getString("fileHash")));
    }
}
