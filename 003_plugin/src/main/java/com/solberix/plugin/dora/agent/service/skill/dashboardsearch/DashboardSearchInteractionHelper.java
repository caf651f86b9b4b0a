/*
 * Turns the rerank stage's "similar" matches into a reply that guides the user when no dashboard
 * could be picked. buildSimilarInteractionResult checks the search data and returns one of two
 * results. If there are no similar matches, it returns a plain failure message. Otherwise it
 * returns a question: a numbered text listing plus a metadata map with the same options, each
 * holding its term and examples. InteractionResult keeps both shapes in one immutable type.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class DashboardSearchInteractionHelper {

    /**
     * At most 5 options are listed. Each option keeps up to 3 examples in its metadata, and only
     * the first 2 of those appear in its display line.
     */
    private static final int MAX_SIMILAR_OPTIONS = 5;
    private static final int MAX_EXAMPLES_PER_OPTION = 3;
    private static final int MAX_INLINE_EXAMPLES = 2;

    private DashboardSearchInteractionHelper() {
    }

    /**
     * Builds a structured interaction result from retrieval output.
     */
    public static InteractionResult buildSimilarInteractionResult(DashboardSearchData retrieveData) {
        // A null search data object is handled the same way as missing rerank output.
        RerankResult rerankResult = retrieveData == null ? null : retrieveData.getRerankResult();
        if (rerankResult == null || CollectionUtils.isEmpty(rerankResult.getSimilar())) {
            return buildRefuseRecognizeResult();
        }
        return buildSimilarSuggestionResult(rerankResult.getSimilar());
    }

    /**
     * Builds a failure result when retrieval returned no usable suggestions.
     */
    public static InteractionResult buildRefuseRecognizeResult() {
        return InteractionResult.failure("未能识别出相关仪表板，请尝试提供更明确的仪表板名称、主题或指标");
    }

    /**
     * Writes the text and the metadata options in the same pass, so option N in the text always
     * has index "N" in the metadata.
     */
    private static InteractionResult buildSimilarSuggestionResult(List<RerankResult.SimilarResult> similarResults) {
        StringBuilder sb = new StringBuilder();
        sb.append("我暂时没法直接确认目标仪表板，你可以参考以下相关方向后补充说明：\n\n");

        List<Map<String, Object>> options = new ArrayList<>();
        int optionIndex = 1;

        for (RerankResult.SimilarResult similarResult : similarResults) {
            // optionIndex goes up only for entries that are kept. Null entries are skipped without
            // using a slot, so for [null, A, B] the first listed option is "1. A".
            if (optionIndex > MAX_SIMILAR_OPTIONS) {
                break;
            }
            if (similarResult == null) {
                continue;
            }

            SimilarSuggestion suggestion = toSuggestion(optionIndex, similarResult);
            sb.append(suggestion.getDisplayLine()).append("\n");

            Map<String, Object> option = new LinkedHashMap<>();
            // The index is stored as a string, not a number.
            option.put("index", String.valueOf(optionIndex));
            option.put("term", suggestion.getTerm());
            option.put("examples", suggestion.getExamples());
            options.add(option);

            optionIndex++;
        }

        sb.append("\n请回复更具体的仪表板名称、分析主题，或直接选择其中一个方向继续描述。");

        // questionType and mode tell consumers of the metadata that this is a dashboard choice
        // built from similar matches.
        Map<String, Object> meta = new HashMap<>();
        meta.put("questionType", "DASHBOARD_SELECTION");
        meta.put("mode", "similar");
        meta.put("options", options);

        return InteractionResult.question(sb.toString(), meta);
    }

    private static SimilarSuggestion toSuggestion(int optionIndex,
                                                  RerankResult.SimilarResult similarResult) {
        // An empty or null text gets a fixed placeholder term, so no option line is ever blank.
        String term = StringUtils.isEmpty(similarResult.getText())
                ? "未命名方向"
                : similarResult.getText();

        // limit(3) comes before the filter. If any of the first three items format to empty, the
        // option ends up with fewer than three examples, and later items are not pulled in to fill
        // the gap.
        List<String> examples = CollectionUtils.isEmpty(similarResult.getSimilarList())
                ? Collections.emptyList()
                : similarResult.getSimilarList().stream()
                .limit(MAX_EXAMPLES_PER_OPTION)
                .map(DashboardSearchInteractionHelper::formatSimilarItem)
                .filter(text -> !StringUtils.isEmpty(text))
                .collect(Collectors.toList());

        StringBuilder line = new StringBuilder();
        line.append(optionIndex).append(". ").append(term);
        // With examples, the line reads like "2. Sales：DashA / Revenue；DashB". Without examples,
        // the line is just "2. Sales".
        if (CollectionUtils.isNotEmpty(examples)) {
            line.append("：").append(examples.stream().limit(MAX_INLINE_EXAMPLES).collect(Collectors.joining("；")));
        }

        return new SimilarSuggestion(term, examples, line.toString());
    }

    /**
     * Joins dashboard and field with " / " when both are present and returns whichever one is
     * non-empty otherwise. When both are empty, it returns the field value as is, and the caller's
     * empty-text filter drops it.
     */
    private static String formatSimilarItem(RerankResult.SimilarItem similarItem) {
        if (similarItem == null) {
            return null;
        }
        String dashboard = similarItem.getDashboard();
        String field = similarItem.getField();
        if (StringUtils.isEmpty(dashboard)) {
            return field;
        }
        if (StringUtils.isEmpty(field)) {
            return dashboard;
        }
        return dashboard + " / " + field;
    }

    /**
     * Holds one option's term, its examples and its formatted text line, so the text and the
     * metadata come from the same values.
     */
    private static class SimilarSuggestion {
        private final String term;
        private final List<String> examples;
        private final String displayLine;

        private SimilarSuggestion(String term, List<String> examples, String displayLine) {
            this.term = term;
            this.examples = examples;
            this.displayLine = displayLine;
        }

        private String getTerm() {
            return term;
        }

        private List<String> getExamples() {
            return examples;
        }

        private String getDisplayLine() {
            return displayLine;
        }
    }

    /**
     * Structured interaction result for retrieval-stage guidance.
     */
    public static final class InteractionResult {
        private final boolean question;
        private final String message;
        private final Map<String, Object> metadata;

        private InteractionResult(boolean question, String message, Map<String, Object> metadata) {
            this.question = question;
            this.message = message;
            // A null metadata map is replaced with an empty one, so getMetadata never returns
            // null.
            this.metadata = metadata == null ? Collections.emptyMap() : metadata;
        }

        public static InteractionResult question(String message, Map<String, Object> metadata) {
            return new InteractionResult(true, message, metadata);
        }

        public static InteractionResult failure(String message) {
            return new InteractionResult(false, message, Collections.emptyMap());
        }

        public boolean isQuestion() {
            return question;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, Object> getMetadata() {
            return metadata;
        }
    }

}
