package com.solberix.plugin;

import org.junit.Test;

import java.util.Map;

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
}
