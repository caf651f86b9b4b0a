package com.solberix.plugin.conversation.service.benchmark;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkEvaluationDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExpectedDataDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkQueryDTO;
import com.solberix.plugin.conversation.dto.benchmark.EvaluationContext;
import com.solberix.plugin.conversation.dto.benchmark.SuggestionDTO;
import com.solberix.plugin.conversation.dto.benchmark.SuggestionType;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评测结果的自动评估：
 * 1. 与确认过的期望数据逐行对齐，得到数据对齐得分（命中的期望行数 / 期望行数）；
 * 2. 由大模型从语义、字段、数据三方面打分（0 到 1）并给出理由和建议；
 * 最终得分为参与评估的各项得分的平均，不低于 0.8 为 PASS，不低于 0.5 为 PARTIAL，否则为 FAIL；执行失败为 ERROR。
 */
public class BenchmarkEvaluator {

    static final double PASS_SCORE = 0.8;
    static final double PARTIAL_SCORE = 0.5;
    private static final int PROMPT_ROW_LIMIT = 20;

    private BenchmarkLLMService llmService;

    public BenchmarkEvaluationDTO evaluate(BenchmarkQueryDTO query, List<String> actualHeaders, List<List<Object>> actualRows,
                                           boolean evaluateWithExpectedData, boolean evaluateWithLLM, EvaluationContext context,
                                           String conclusionQuery, String intentionInfo) {
        BenchmarkEvaluationDTO evaluation = new BenchmarkEvaluationDTO();
        evaluation.setQueryId(query.getId());
        evaluation.setActualHeaders(actualHeaders);
        evaluation.setActualRows(actualRows);
        evaluation.setExecutionSuccess(actualRows != null);
        evaluation.setActualRowCount(actualRows == null ? 0 : actualRows.size());
        if (actualRows == null) {
            evaluation.setErrorMessage("no result data");
            evaluation.setEvaluationResult("ERROR");
            return evaluation;
        }

        List<Double> scores = new ArrayList<>();
        BenchmarkExpectedDataDTO expectedData = query.getExpectedData();
        if (evaluateWithExpectedData && expectedData != null && expectedData.getRows() != null) {
            matchExpectedData(expectedData, actualHeaders, actualRows, evaluation);
            scores.add(evaluation.getDataMatchScore());
        }
        if (evaluateWithLLM) {
            try {
                evaluateWithLLM(query, actualHeaders, actualRows, context, conclusionQuery, intentionInfo, evaluation);
                scores.add(evaluation.getLlmScore());
            } catch (Exception e) {
                // The LLM part is left out of the score when the model can not be reached or
                // answers in another form.
                FineLoggerFactory.getLogger().error("Benchmark LLM evaluation failed: " + e.getMessage(), e);
                evaluation.setLlmReason("LLM evaluation failed: " + e.getMessage());
                if (scores.isEmpty()) {
                    evaluation.setErrorMessage("LLM evaluation failed: " + e.getMessage());
                    evaluation.setEvaluationResult("ERROR");
                    return evaluation;
                }
            }
        }
        double finalScore = scores.isEmpty() ? 1.0 : scores.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        evaluation.setFinalScore(finalScore);
        evaluation.setEvaluationResult(finalScore >= PASS_SCORE ? "PASS" : finalScore >= PARTIAL_SCORE ? "PARTIAL" : "FAIL");
        return evaluation;
    }

    /**
     * Each expected row counts as matched when an unused actual row has equal values in the
     * expected columns. Columns are matched by header name, or by position when a name is not
     * found among the actual headers. Numbers compare by value, so 1 and 1.0 are equal.
     */
    static void matchExpectedData(BenchmarkExpectedDataDTO expectedData, List<String> actualHeaders,
                                  List<List<Object>> actualRows, BenchmarkEvaluationDTO evaluation) {
        List<List<Object>> expectedRows = expectedData.getRows();
        List<String> expectedHeaders = expectedData.getHeaders();
        int columnCount = expectedRows.isEmpty() ? 0 : expectedRows.get(0).size();
        int[] columnIndexes = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            int index = -1;
            if (expectedHeaders != null && i < expectedHeaders.size() && actualHeaders != null) {
                index = actualHeaders.indexOf(expectedHeaders.get(i));
            }
            columnIndexes[i] = index >= 0 ? index : i;
        }
        Map<String, Integer> actualKeys = new HashMap<>();
        for (List<Object> row : actualRows) {
            actualKeys.merge(rowKey(row, columnIndexes), 1, Integer::sum);
        }
        int[] identity = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            identity[i] = i;
        }
        int matched = 0;
        for (List<Object> expectedRow : expectedRows) {
            String key = rowKey(expectedRow, identity);
            Integer count = actualKeys.get(key);
            if (count != null && count > 0) {
                matched++;
                actualKeys.put(key, count - 1);
            }
        }
        evaluation.setExpectedRowCount(expectedRows.size());
        evaluation.setMatchedRowCount(matched);
        if (expectedRows.isEmpty()) {
            evaluation.setDataMatchScore(actualRows.isEmpty() ? 1.0 : 0.0);
        } else {
            evaluation.setDataMatchScore((double) matched / expectedRows.size());
        }
    }

    private static String rowKey(List<Object> row, int[] columnIndexes) {
        StringBuilder key = new StringBuilder();
        for (int index : columnIndexes) {
            Object value = row != null && index < row.size() ? row.get(index) : null;
            key.append(normalize(value)).append('\u0001');
        }
        return key.toString();
    }

    private static String normalize(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString().trim();
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private void evaluateWithLLM(BenchmarkQueryDTO query, List<String> actualHeaders, List<List<Object>> actualRows,
                                 EvaluationContext context, String conclusionQuery, String intentionInfo,
                                 BenchmarkEvaluationDTO evaluation) {
        String prompt = buildPrompt(query, actualHeaders, actualRows, context, conclusionQuery, intentionInfo);
        String answer = getLlmService().chat(prompt);
        int start = answer.indexOf('{');
        int end = answer.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new IllegalStateException("no JSON object in the model answer");
        }
        JSONObject json = JSONObject.parseObject(answer.substring(start, end + 1));
        Double semanticScore = json.getDouble("semanticScore");
        Double fieldScore = json.getDouble("fieldScore");
        Double dataScore = json.getDouble("dataScore");
        evaluation.setSemanticScore(semanticScore);
        evaluation.setFieldScore(fieldScore);
        evaluation.setDataScore(dataScore);
        evaluation.setSemanticReason(json.getString("semanticReason"));
        evaluation.setFieldReason(json.getString("fieldReason"));
        evaluation.setDataReason(json.getString("dataReason"));
        evaluation.setExplanation(json.getString("explanation"));
        evaluation.setLlmReason(json.getString("explanation"));
        List<SuggestionDTO> suggestions = new ArrayList<>();
        JSONArray suggestionArray = json.getJSONArray("suggestions");
        if (suggestionArray != null) {
            for (int i = 0; i < suggestionArray.size(); i++) {
                JSONObject item = suggestionArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                SuggestionDTO suggestion = new SuggestionDTO();
                String type = item.getString("type");
                for (SuggestionType suggestionType : SuggestionType.values()) {
                    if (suggestionType.name().equals(type)) {
                        suggestion.setType(suggestionType);
                    }
                }
                suggestion.setContent(item.getString("content"));
                suggestions.add(suggestion);
            }
        }
        evaluation.setSuggestions(suggestions);
        List<Double> scores = new ArrayList<>();
        for (Double score : new Double[]{semanticScore, fieldScore, dataScore}) {
            if (score != null) {
                scores.add(Math.max(0, Math.min(1, score)));
            }
        }
        if (scores.isEmpty()) {
            throw new IllegalStateException("no score in the model answer");
        }
        evaluation.setLlmScore(scores.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    }

    private static String buildPrompt(BenchmarkQueryDTO query, List<String> actualHeaders, List<List<Object>> actualRows,
                                      EvaluationContext context, String conclusionQuery, String intentionInfo) {
        String question = StringUtils.isNotEmpty(query.getManualCorrectedQuery()) ? query.getManualCorrectedQuery() : query.getOriginalQuery();
        String expected = StringUtils.isNotEmpty(query.getManualExpectedDescription()) ? query.getManualExpectedDescription()
                : StringUtils.isNotEmpty(query.getExpectedDescription()) ? query.getExpectedDescription()
                : context == null ? null : context.getExpectedDescription();
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据问答结果的评审。请评估下面问答的结果是否正确回答了用户的问题。\n");
        prompt.append("用户问题：").append(question).append('\n');
        if (context != null && StringUtils.isNotEmpty(context.getSubjectName())) {
            prompt.append("数据主题：").append(context.getSubjectName()).append('\n');
        }
        if (context != null && context.getBusinessRuleDescriptions() != null && !context.getBusinessRuleDescriptions().isEmpty()) {
            prompt.append("业务规则：\n");
            context.getBusinessRuleDescriptions().forEach(rule -> prompt.append("- ").append(rule).append('\n'));
        }
        if (StringUtils.isNotEmpty(expected)) {
            prompt.append("预期结果说明：").append(expected).append('\n');
        }
        if (StringUtils.isNotEmpty(intentionInfo)) {
            prompt.append("识别出的意图：").append(intentionInfo).append('\n');
        }
        if (StringUtils.isNotEmpty(conclusionQuery)) {
            prompt.append("结论：").append(conclusionQuery).append('\n');
        }
        prompt.append("结果表头：").append(actualHeaders).append('\n');
        prompt.append("结果数据（共 ").append(actualRows.size()).append(" 行，最多列出 ").append(PROMPT_ROW_LIMIT).append(" 行）：\n");
        actualRows.stream().limit(PROMPT_ROW_LIMIT).forEach(row -> prompt.append(row).append('\n'));
        prompt.append("请只返回一个 JSON 对象，字段为：semanticScore、fieldScore、dataScore（0 到 1 的数字，分别评价语义理解、字段选择、数据正确性），")
                .append("semanticReason、fieldReason、dataReason（各项理由），explanation（综合说明），")
                .append("suggestions（数组，每项含 type：DATA_INTEGRITY 或 KNOWLEDGE_ACCURACY，以及 content：改进建议）。");
        return prompt.toString();
    }

    private BenchmarkLLMService getLlmService() {
        if (llmService == null) {
            llmService = new BenchmarkLLMService();
        }
        return llmService;
    }
}
