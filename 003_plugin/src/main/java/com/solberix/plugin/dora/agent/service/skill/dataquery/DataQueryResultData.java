/*
 * Holds the outcome of one data query and renders it two ways: toLlmData builds an ordered map for
 * a model prompt, and toSummary builds readable text. Both use the same knowledge list, taken from
 * each KnowledgeBean's description query, and delegate table text to LlmParseUtil. toLlmData
 * passes both limits, ten tables and 150 rows per table. toSummary passes only the row limit and
 * lists every table.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.dora.agent.core.session.SkillResultData;
import com.solberix.plugin.dora.agent.service.skill.dataquery.tool.LlmParseUtil;
import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Data
@Builder
public class DataQueryResultData implements SkillResultData {
    private String query;
    private String subjectId;
    private String subjectName;
    private QuerySentence curSentence;
    private List<AIIntentionBean> intentions;
    private List<AIResolvedChartDTO> resolvedCharts;
    private List<KnowledgeBean> knowledgeBeans;
    /**
     * Each entry is read by key: an optional "title", and a "table" value that is summarised only
     * when it is itself a Map.
     */
    private List<Map<String, Object>> tables;

    private static final int MAX_TABLES_FOR_LLM = 10;
    private static final int MAX_ROWS_PER_TABLE_FOR_LLM = 150;

    public Map<String, Object> toLlmData() {
        // LinkedHashMap keeps insertion order, so keys come out as query, then subject, then the
        // optional knowledge and result entries.
        Map<String, Object> llmData = new LinkedHashMap<>();
        llmData.put("query", query);
        llmData.put("subject", subjectName);

        List<String> knowledgeSummary = buildKnowledgeSummary();
        // The instruction and the knowledge list are added together, and only when at least one
        // description text exists; appendKnowledgeSummary repeats the same instruction sentence in
        // the text form.
        if (!knowledgeSummary.isEmpty()) {
            llmData.put("businessKnowledgeInstruction", "以下业务知识优先于模型常识，如与通用理解冲突，以这些业务知识为准。");
            llmData.put("businessKnowledge", knowledgeSummary);
        }

        String tablesSummary = LlmParseUtil.buildTablesSummary(tables, MAX_TABLES_FOR_LLM, MAX_ROWS_PER_TABLE_FOR_LLM);
        // When the summary string is empty the resultSummary key is left out rather than stored
        // empty.
        if (!tablesSummary.isEmpty()) {
            llmData.put("resultSummary", tablesSummary);
        }

        return llmData;
    }

    @Override
    public String toSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("查询: ").append(query).append("\n");
        sb.append("主题: ").append(subjectName).append("\n");
        appendKnowledgeSummary(sb);
        // A null list prints only the query, the subject and the knowledge; an empty list prints a
        // count of 0.
        if (tables != null) {
            sb.append("共 ").append(tables.size()).append(" 个结果\n");
            for (int i = 0; i < tables.size(); i++) {
                Map<String, Object> table = tables.get(i);
                Object title = table.get("title");
                // Results are numbered from 1, so the third table is headed "### 结果 3", followed
                // by ": " and its title when a title is present.
                sb.append("\n### 结果 ").append(i + 1);
                if (title != null) {
                    sb.append(": ").append(title);
                }
                sb.append("\n");

                Object t = table.get("table");
                // A table value that is not a Map leaves only the heading for that result.
                if (t instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> tableMap = (Map<String, Object>) t;
                    sb.append(LlmParseUtil.buildTableSummary(tableMap, MAX_ROWS_PER_TABLE_FOR_LLM));
                }
            }
        }
        return sb.toString();
    }

    private void appendKnowledgeSummary(StringBuilder sb) {
        List<String> summaries = buildKnowledgeSummary();
        if (summaries.isEmpty()) {
            return;
        }
        sb.append("相关业务知识:\n");
        sb.append("以下业务知识优先于模型常识，如与通用理解冲突，以这些业务知识为准。\n");
        for (String summary : summaries) {
            sb.append("- ").append(summary).append("\n");
        }
    }

    private List<String> buildKnowledgeSummary() {
        List<String> summaries = new ArrayList<>();
        if (knowledgeBeans == null || knowledgeBeans.isEmpty()) {
            return summaries;
        }
        for (KnowledgeBean knowledgeBean : knowledgeBeans) {
            // Null beans, beans without a description and empty description queries are skipped.
            // The returned list is never null but may be empty even when knowledgeBeans is not.
            if (knowledgeBean == null || knowledgeBean.getDescription() == null) {
                continue;
            }
            String text = knowledgeBean.getDescription().getQuery();
            if (text != null && !text.isEmpty()) {
                summaries.add(text);
            }
        }
        return summaries;
    }
}
