/*
 * Builds and removes the text labels that wrap content blocks. The generic start, end and wrap
 * helpers hand off directly to FdaBlockBuilder. The report helpers fix the block type to report
 * and add newlines around each label. stripReportLabels removes, by regular expression, lines that
 * hold report start labels and any end labels.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.dora.agent.service.skill.support.FdaBlockBuilder;

public final class ReportBlockLabelBuilder {

    private static final String REPORT_BLOCK_TYPE = "report";
    /**
     * In multiline mode this matches a line that starts with optional whitespace followed by a
     * report start marker with a non-empty id, and also takes one trailing newline if there is
     * one.
     */
    private static final String REPORT_START_LABEL_PATTERN =
            "(?m)^\\s*<<<FDA_BLOCK_START:report\\?id=[^>]+>>>\\n?";
    /**
     * Matches end markers for any id, so stripping also removes the end labels of blocks that are
     * not reports.
     */
    private static final String REPORT_END_LABEL_PATTERN =
            "(?m)^\\s*<<<FDA_BLOCK_END:[^>]+>>>\\n?";

    private ReportBlockLabelBuilder() {
    }

    public static String buildStartLabel(String blockType, String id, String name) {
        return FdaBlockBuilder.buildStartLabel(blockType, id, name);
    }

    public static String buildEndLabel(String id) {
        return FdaBlockBuilder.buildEndLabel(id);
    }

    public static String buildWrappedBlock(String blockType, String id, String name, String payload) {
        return FdaBlockBuilder.buildWrappedBlock(blockType, id, name, payload);
    }

    public static String extractPayload(String wrappedBlock) {
        return FdaBlockBuilder.extractPayload(wrappedBlock);
    }

    public static String stripReportLabels(String content) {
        if (content == null) {
            return null;
        }
        // Null input gives null back. Start labels are removed first and end labels second; each
        // pass removes every match.
        return content.replaceAll(REPORT_START_LABEL_PATTERN, "")
                .replaceAll(REPORT_END_LABEL_PATTERN, "");
    }

    public static String buildReportStartLabel(String reportId, String reportName) {
        // The leading newline puts the label at the start of a line, where the ^-anchored strip
        // patterns look for it.
        return "\n" + buildStartLabel(REPORT_BLOCK_TYPE, reportId, reportName) + "\n";
    }

    public static String buildReportEndLabel(String reportId) {
        return "\n" + buildEndLabel(reportId) + "\n";
    }
}
