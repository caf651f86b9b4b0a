package com.solberix.plugin;

import com.solberix.plugin.conversation.schedule.DailyLongTableCleanJob;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/**
 * Group T (scheduled/background jobs), each run as its scheduler fires it.
 */
public class BackgroundJobsTest {

    /**
     * J106: the long-table clean, on unless switched off, counts each of its tables against the
     * clean threshold (the platform's log shows the count of each table).
     */
    @Test
    public void j106LongTableCleanCountsItsTables() throws Exception {
        HostHttp.host();
        PrintStream platformLog = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            new DailyLongTableCleanJob().run(null, null);
        } finally {
            System.setErr(platformLog);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        for (String table : new String[]{"fine_ai_query_record", "fine_ai_subject_disam", "fine_ai_subject_word", "fine_ai_subjectuser_count"}) {
            assertTrue(text, text.contains("The rows of table " + table + " is under threshold"));
        }
    }
}
