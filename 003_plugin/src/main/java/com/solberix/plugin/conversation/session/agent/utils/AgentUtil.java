/*
 * Static helpers for an agent's query workflow. They find and fill ${...} placeholders in query
 * text, normalize numbers and strings for display, trim chart columns, sort task results by task
 * type, and strip Markdown code fences or surrounding prose before JSON parsing. hasPlaceholder,
 * extractFirstPlaceholder and updateQuery work as a chain: updateQuery fills the first placeholder
 * from the current round held in the task context's agent memory. The class holds no mutable
 * state, and its only field is a constant instruction text whose templates use the same ${...}
 * form.
 */
package com.solberix.plugin.conversation.session.agent.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.bean.QueryResultGroup;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.util.ConversationMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AgentUtil {


    /**
     * 提取查询语句中的第一个占位符名称
     *
     * @param query 查询语句
     * @return 第一个占位符名称，如果不存在则返回null
     */
    public static String extractFirstPlaceholder(String query) {
        if (query == null || query.isEmpty()) {
            return null;
        }

        // Group 1 needs at least one character that is not '}', so "${}" is skipped; e.g. "name is
        // ${XX} and ${YY}" yields "XX". The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)}");
        Matcher matcher = pattern.matcher(query);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public static String formatNumber(Object input) {
        if (input == null) {
            return null;
        }

        try {
            if (input instanceof Number) {
                // Building the BigDecimal from toString keeps the value's printed digits rather
                // than its binary expansion, so 2.005 rounds HALF_UP to 2.01. A NaN or infinite
                // double throws NumberFormatException here and falls through to the plain toString
                // below.
                BigDecimal decimal = new BigDecimal(input.toString());
                decimal = decimal.setScale(2, RoundingMode.HALF_UP);
                // stripTrailingZeros can give exponent form (100.00 becomes 1E+2), which
                // toPlainString turns back into "100"; 3.10 prints as "3.1".
                return decimal.stripTrailingZeros().toPlainString();
            } else if (input instanceof String) {
                String str = (String) input;
                // 尝试解析为数值
                BigDecimal decimal = new BigDecimal(str);
                // Strings are only normalized, not rounded: "1E+3" becomes "1000" and "1.500"
                // keeps its three decimals.
                return decimal.toPlainString();
            }
        } catch (NumberFormatException e) {
            // 不是有效的数值，继续原样返回
        }

        // Reached for non-numeric strings and for any type other than Number or String.
        return input.toString();
    }

    /**
     * 去除字符串中的公司名称前缀
     *
     * @param input 输入字符串
     * @return 去除前缀后的字符串
     */
    public static String removeFanruanPrefix(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // The longer prefix is tested first because it begins with the shorter one; in the reverse
        // order only the short prefix would be stripped and the rest of the longer one would stay.
        if (input.startsWith("星辰软件")) {
            return input.substring("星辰软件".length());
        } else if (input.startsWith("星辰")) {
            return input.substring("星辰".length());
        }

        return input;
    }

    /**
     * 限制ChartDataBean中fieldData的列长度为指定的行数
     *
     * @param chartDataBean ChartDataBean实例
     * @param limit         限制长度
     */
    public static void limitChartDataRows(ChartDataBean chartDataBean, int limit) {
        // Each inner list is treated as one column and cut to its first limit entries. A null bean
        // throws, and a negative limit throws IndexOutOfBoundsException from subList on any
        // non-null column.
        List<List<Object>> fieldData = chartDataBean.getFieldData();
        if (fieldData == null) {
            return;
        }

        List<List<Object>> limitedFieldData = new ArrayList<>();
        for (List<Object> column : fieldData) {
            if (column != null && column.size() > limit) {
                // subList is a view backed by the original column, so it is copied into its own
                // ArrayList; shorter or null columns are kept as the same list objects.
                limitedFieldData.add(new ArrayList<>(column.subList(0, limit)));
            } else {
                limitedFieldData.add(column);
            }
        }

        // The outer list is replaced, not edited in place, so the list earlier returned by
        // getFieldData is left unchanged.
        chartDataBean.setFieldData(limitedFieldData);
    }

    public static QueryResultGroup getQueryResultGroup(List<AgentTaskResult<?>> allTaskResults, PlanType planType) {
        List<String> knowledgeQueryResultList = new ArrayList<>();
        List<String> dataQueryResultList = new ArrayList<>();
        List<String> onlineQueryResultList = new ArrayList<>();
        // The map routes each result to one of the three lists by its type, and results keep their
        // input order within a list. Only these three task types have a target list.
        Map<AgentTaskType, List<String>> taskResultListMap = new HashMap<>();
        taskResultListMap.put(AgentTaskType.DataQuery, dataQueryResultList);
        taskResultListMap.put(AgentTaskType.KnowledgeQuery, knowledgeQueryResultList);
        taskResultListMap.put(AgentTaskType.OnlineQuery, onlineQueryResultList);
        for (AgentTaskResult<?> taskResult : allTaskResults) {
            AgentTaskType taskType = taskResult.getType();
            // Under the DATA_KNOWLEDGE plan, a data query contributes its contract know-how text,
            // and the cast requires that result to be a DataQueryResult. Every other case
            // contributes its data serialized by ConversationMapper.
            if (taskResult.getType().equals(AgentTaskType.DataQuery) && planType.equals(PlanType.DATA_KNOWLEDGE)) {
                taskResultListMap.get(taskType).add(((DataQueryResult) taskResult).getContractKnowHowResult());
            } else {
                Object data = taskResult.getData();
                taskResultListMap.get(taskType).add(ConversationMapper.write(data));
            }
        }
        // The constructor takes the knowledge, data and online lists in that order, which differs
        // from the order the map was filled.
        return new QueryResultGroup(knowledgeQueryResultList, dataQueryResultList, onlineQueryResultList);
    }

    /**
     * 从可能包含 ```json 包裹且两端有额外文字的字符串中，
     * 提取第一个 '[' 到最后一个 ']' 之间的内容，并反序列化为 List<String>
     *
     * @param rawText 可能包含 JSON 数组但夹杂 ```json、说明文字等
     * @return 解析后的字符串列表
     * @throws IllegalArgumentException 如果找不到合法的 JSON 数组
     */
    public static List<String> extractQuestionList(String rawText) {
        // 1. 找到第一个 '[' 和 最后一个 ']'
        int start = rawText.indexOf("[");
        // Taking the last ']' keeps nested arrays inside the span; e.g.
        // "Here:\n```json\n[\"a\",\"b\"]\n```" yields ["a","b"]. A null rawText throws
        // NullPointerException before this check.
        int end = rawText.lastIndexOf("]");
        // end < start covers text such as "] then [" where both brackets exist but in the wrong
        // order.
        if (start == -1 || end == -1 || end < start) {
            throw new IllegalArgumentException("No JSON array found");
        }
        // 2. 提取这段内容，包含两端的中括号
        String jsonArray = rawText.substring(start, end + 1);
        // 3. 用 Jackson 反序列化
        return ConversationMapper.readList(jsonArray, new TypeReference<List<String>>() {
        });
    }


    /**
     * 检查查询语句中是否包含占位符
     *
     * @param query 查询语句
     * @return 是否包含占位符
     */
    public static boolean hasPlaceholder(String query) {
        // Only the opening "${" is checked, so a query with an unclosed placeholder still counts
        // as having one.
        return query != null && query.contains("${");
    }

    /**
     * 用当前轮次中占位符对应的实际数据替换查询语句中的第一个占位符
     */
    public static String updateQuery(String query, AgentTaskContext context) {
        if (!hasPlaceholder(query)) {
            return query;
        }
        // Only the first placeholder name is resolved per call, and later distinct placeholders
        // stay in the query for another call.
        String placeholder = AgentUtil.extractFirstPlaceholder(query);
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            // Null and empty values are dropped before joining. If none remain, the query is
            // returned unchanged and keeps its placeholder.
            List<String> realData = executorRound.getRealDataByPlaceholder(placeholder).stream()
                    .filter(s -> s != null && !s.isEmpty())
                    .collect(Collectors.toList());
            if (realData.isEmpty()) {
                return query;
            }
            String placeholderPattern = "${" + placeholder + "}";
            String realDataString = String.join(", ", realData);
            // String.replace substitutes every occurrence of this placeholder; e.g. "${XX} and
            // ${XX}" with values A and B becomes "A, B and A, B".
            return query.replace(placeholderPattern, realDataString);
        } else {
            // A missing round raises an error only when the query actually has a placeholder,
            // since queries without one return earlier.
            throw new IllegalStateException("No current round found in agent memory.");
        }
    }

    public static String cleanJsonWrapper(String input) {
        if (input == null) return null;

        String result = input.trim();

        // 移除开头的 ```json 或 ```
        if (result.startsWith("```json")) {
            // The "```json" fence is checked before the bare "```" fence, because in the other
            // order "json" would be left at the start. 7 and 3 are the lengths of the two fences.
            result = result.substring(7).trim();
        } else if (result.startsWith("```")) {
            result = result.substring(3).trim();
        }

        // 移除结尾的 ```
        if (result.endsWith("```")) {
            // E.g. "```json\n{\"a\":1}\n```" ends as "{\"a\":1}". Whitespace is trimmed after each
            // cut, so the fences can sit on their own lines.
            result = result.substring(0, result.length() - 3).trim();
        }

        return result.trim();
    }


    /**
     * Instruction text addressed to an assistant that plans customer-information lookups. It
     * separates single-customer questions from customer-group questions, fixes how many query
     * steps each case takes, and gives question templates with ${...} placeholders in the form
     * extractFirstPlaceholder recognizes.
     */
    public static final String REQUIREMENTS = "你是星辰公司查询客户信息的助手，你的任务是根据用户问题生成查询客户信息的查询步骤，请按照以下思路生成查询步骤：\n" +
            "首先你要区别用户的问题是查询一个客户还是一群客户：\n" +
            "- 一、如果是查询一个客户，有以下两种情况：\n" +
            "情况一：如果用户问题是想了解某一个客户，且用户问题未命中某个具体的数据库的schema中的字段，查询步骤为：请先对该公司进行`联网查询`，再以用户的原始问题在`公司案例知识库`中查询该客户的公司信息，再对该${XX}公司依次查询`机会金额公司名称数据库`和`合同金额公司名称数据库`，共四次查询，严禁遗漏或添加任何查询步骤。\n" +
            "这种情况每个查询步骤生成查询问题的规则为：\n" +
            "1.`联网查询`时，查询问题为`查询${XX}的信息`；\n" +
            "2.查询`公司案例知识库`时，查询问题为用户的`原始问题`；\n" +
            "3.查询`机会金额公司名称数据库`时，查询问题模板：公司名称为${XX}的机会名称，机会状态，机会预计成交年月和机会金额；\n" +
            "4.查询`合同金额公司名称数据库`时，查询问题模板：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额；\n" +
            "5.因为只查一个客户，所以请你务必用用户`原始问题`中的公司名称名替换${XX}。\n" +
            "情况二：如果用户问题是想了解这个客户的`商务记录/机会金额/合同金额`，即用户的问题直接命中了某个具体的数据库schema中的字段，请查询相应的数据库，只进行一次查询，且不得遗漏或添加任何查询步骤。\n" +
            "这种情况每个查询步骤生成查询问题的规则如下：\n" +
            "1.查询`商务记录公司名称数据库`时，需要将用户问题中的${商户记录}这四个字替换为${商务记录时间，记录人，行为类型，和商务记录详情}，来生成查询问题。\n" +
            "- 二、如果是查询某个范围内的客户群，有以下两种情况：\n" +
            "情况一：用户问题涉及到需要根据`合同金额`或者`机会金额`中的关键字过滤筛选出公司列表时，务必先使用用户的`原始问题`查相应数据库获取公司列表，再根据${公司列表}中的公司名称查`公司案例知识库`，共两次查询，且不得遗漏或添加任何查询步骤。\n" +
            "这种情况每个查询步骤生成查询问题的规则如下：\n" +
            "1.查询`数据库`时，查询问题为用户的`原始问题`；\n" +
            "2.查询`公司案例知识库`时，查询问题模板为：${公司列表}的案例信息。\n" +
            "情况二：当用户指定了一个无法用数字过滤的范围时，需要先以用户`原始问题`为输入查询`公司案例知识库`，过滤出公司案例列表，之后将查到的公司案例列表作为输入查询`合同金额公司名称数据库`，共两次查询，且不得遗漏或添加任何查询步骤。\n" +
            "这种情况每个查询步骤生成查询问题的规则如下：\n" +
            "1.查询`公司案例知识库`时，查询问题为用户的`原始问题`；2.查询`合同金额公司名称数据库`时，查询问题模板为：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额。\n" +
            "- 三、特殊情况：\n" +
            "1.对于与查询公司信息无关的问题，请直接以用户`原始问题`查询`公司案例知识库`。";


}
