/*
 * Holds Feishu card JSON templates that take a quote text and an output text. The asset-retrieval
 * card has three markdown elements with fixed element ids and is set up for streaming display.
 */
package com.solberix.plugin.ai.base.im.feishu;

/**
 * 飞书卡片模板
 */
public enum FeiShuCardTemplate {
    /**
     * The first %s fills the markdown_quote element and the second fills markdown_output, while
     * markdown_content starts empty. Values go into JSON string literals verbatim, so quotes or
     * backslashes in them must already be escaped.
     */
    ASSET_RETRIEVAL_CARD("{\"body\":{\"elements\":[{\"content\":\"%s\",\"element_id\":\"markdown_quote\",\"tag\":\"markdown\"}, {\"content\":\"\",\"element_id\":\"markdown_content\",\"tag\":\"markdown\"}, {\"icon\":{\"tag\":\"standard_icon\",\"token\":\"robot_outlined\"},\"content\":\"%s\",\"element_id\":\"markdown_output\",\"tag\":\"markdown\"}]},\"config\":{\"streaming_config\":{\"print_frequency_ms\":{\"android\":20,\"default\":20,\"ios\":20,\"pc\":20},\"print_step\":{\"android\":1,\"default\":1,\"ios\":1,\"pc\":1},\"print_strategy\":\"delay\"},\"streaming_mode\":true,\"summary\":{\"content\":\"\"}},\"header\":{\"title\":{\"content\":\"\",\"tag\":\"plain_text\"}},\"schema\":\"2.0\"}");

    private final String template;

    FeiShuCardTemplate(String template) {
        this.template = template;
    }

    public String format(String quoteContent, String outputContent) {
        // Exactly two arguments are expected, matching the template's two %s placeholders.
        return String.format(template, quoteContent, outputContent);
    }
}
