/*
 * Static helpers for an agent that plans and runs customer-information queries. They cover a
 * planning prompt, `${...}` placeholder detection and filling, result grouping and parsing of
 * model output. Placeholder filling runs in a fixed order: hasPlaceholder gates the work,
 * extractFirstPlaceholder picks the name, and updateQuery or updateQueryList fetch values for that
 * name from the current executor round in the context's agent memory. Model text is parsed in
 * order too: extractQuestionList drops everything up to the closing think tag, repairs stray
 * backslashes, then reads a JSON string array. Task results are sorted by task type into three
 * lists of JSON strings. The class holds no mutable state.
 */
package com.solberix.plugin.conversation.session.agent.utils;

import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.bean.KnowHowQueryResult;
import com.solberix.plugin.conversation.session.agent.bean.QueryResultGroup;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.response.KnowHowResponse;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import com.solberix.plugin.conversation.util.ConversationMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AgentUtil {
    /**
     * Planning prompt, in Chinese, telling the model to pick query steps by whether the question
     * targets one customer or a group. The steps include a web search, a company case knowledge
     * base, and opportunity, contract and business-record databases. Its query templates use
     * `${XX}` and `${公司列表}` tokens, the same `${...}` form that updateQuery and updateQueryList
     * fill.
     */
    public static final String REQUIREMENTS ="你是示例公司查询客户信息的助手，你的任务是根据用户问题生成查询客户信息的查询步骤，请按照以下思路生成查询步骤：\n" +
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
            "情况二：当用户指定了一个无法用数字过滤的范围时，例如用户问题是关于`XX行业/XX地区/XX产品/XX场景`的问题，需要先以用户`原始问题`为输入查询`公司案例知识库`，过滤出`XX行业/XX地区/XX产品/XX场景`的公司案例列表，之后将查到的公司案例列表作为输入查询`合同金额公司名称数据库`，共两次查询，且不得遗漏或添加任何查询步骤。\n" +
            "这种情况每个查询步骤生成查询问题的规则如下：\n" +
            "1.查询`公司案例知识库`时，查询问题为用户的`原始问题`；2.查询`合同金额公司名称数据库`时，查询问题模板为：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额。\n" +
            "- 三、特殊情况：\n" +
            "1.对于与查询公司信息无关的问题，请直接以用户`原始问题`查询`公司案例知识库`。";

    /**
     * 提取第一个占位符中的字段名（如 ${字段名} → "字段名"）
     *
     * @param query 输入字符串
     * @return 第一个占位符中的字段名，若无占位符则返回 null
     */
    public static String extractFirstPlaceholder(String query) {
        if (query == null || query.isEmpty()) {
            return null;
        }
        // The name must be at least one character with no closing brace, so "公司名称为${XX}的" yields
        // "XX" while "${}" yields null.
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)}");
        Matcher matcher = pattern.matcher(query);

        if (matcher.find()) {
            // 返回第一个匹配的字段名（括号内的内容）
            return matcher.group(1);
        } else {
            // 未匹配到占位符
            return null;
        }
    }

    /**
     * 格式化数字对象，使其显示为普通数字字符串形式。
     * <p>
     * 如果输入对象是Number类型，则四舍五入保留两位小数并去除末尾的0；
     * 如果输入对象是可解析为数字的字符串，则返回不带科学计数法的字符串表示；
     * 如果输入对象不是数值类型或无法解析为数值，则返回其toString()结果；
     * 如果输入为null，则返回null。
     *
     * @param obj 要格式化的对象，可以是Number类型或可解析为Number的字符串
     * @return 格式化后的字符串，如果输入为null则返回null；
     *         如果无法格式化为数字，则返回输入对象的toString()结果
     */
    public static String formatNumber(Object obj) {
        if (obj == null) return null;

        try {
            // 仅处理数字类型或可解析的字符串
            if (obj instanceof Number) {
                // Going through toString keeps the value's decimal form. For example, 3.14159
                // becomes "3.14", and 100 becomes 100.00, strips to 1E+2 and prints as "100".
                BigDecimal value = new BigDecimal(obj.toString());
                // 保留 2 位小数（四舍五入）
                value = value.setScale(2, RoundingMode.HALF_UP);
                // 去除末尾无意义的 0
                return value.stripTrailingZeros().toPlainString();
            }
            // 尝试解析字符串为数字
            else if (obj instanceof String) {
                String str = (String) obj;
                // Strings are not rounded; "1E3" gives "1000", and a non-numeric string throws and
                // falls through to the final return.
                return new BigDecimal(str).toPlainString();
            }
        } catch (NumberFormatException e) {
            // 非数字类型，返回原值
        }
        // Reached for objects that are neither Number nor String and for parse failures; a Double
        // NaN, for instance, makes BigDecimal throw, so "NaN" is returned.
        return obj.toString();
    }

    /**
     * 移除字符串开头的公司名前缀（如果存在）
     *
     * @param input 需要处理的输入字符串
     * @return 移除公司名前缀后的字符串，如果不存在这些前缀则返回原字符串
     */
    public static String removeFanruanPrefix(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        // The longer prefix is tested first; testing "示例" first would match "示例科技…" too and leave
        // "科技" at the front.
        if (input.startsWith("示例科技")) {
            return input.substring("示例科技".length());
        }
        if (input.startsWith("示例")) {
            return input.substring("示例".length());
        }
        return input;
    }

    /**
     * Field data holds one inner list per field. Each inner list longer than limit is cut to its
     * first limit entries and copied into its own ArrayList, so it is not a view of the old data.
     * Shorter or null lists are kept as they are, and a new outer list replaces the old one. With
     * limit 3, a list of 5 keeps entries 0 to 2. A negative limit makes subList throw.
     */
    public static void limitChartDataRows(ChartDataBean chartDataBean, int limit) {
        List<List<Object>> fieldData = chartDataBean.getFieldData();
        if (fieldData != null) {
            List<List<Object>> limitedFieldData = new ArrayList<>();
            for (List<Object> column : fieldData) {
                if (column != null && column.size() > limit) {
                    limitedFieldData.add(new ArrayList<>(column.subList(0, limit)));
                } else {
                    limitedFieldData.add(column);
                }
            }
            chartDataBean.setFieldData(limitedFieldData);
        }
    }

    /**
     * 将转义字符去除，恢复原始的Markdown格式
     *
     * @param escapedMarkdown 包含转义字符的Markdown字符串
     * @return 恢复原始Markdown格式的字符串
     */
    public static String unescapeMarkdown(String escapedMarkdown) {
        // Null gives an empty string here, unlike formatNumber and cleanJsonWrapper, which return
        // null.
        if (escapedMarkdown == null) {
            return "";
        }

        // 替换转义的换行符
        String result = escapedMarkdown
                .replace("\\r\\n", "\n")  // 处理Windows风格换行
                .replace("\\n", "\n")      // 处理Unix风格换行
                .replace("\\r", "\n");     // 处理Mac风格换行

        // 替换转义的引号
        result = result.replace("\\\"", "\"");

        return result;
    }

    /**
     * Routes each result into one of three lists by its task type, keeping input order within each
     * list.
     */
    public static QueryResultGroup getQueryResultGroup(List<AgentTaskResult<?>> allTaskResults) {
        List<String> knowledgeQueryResultList = new ArrayList<>();
        List<String> dataQueryResultList = new ArrayList<>();
        List<String> onlineQueryResultList = new ArrayList<>();
        Map<AgentTaskType, List<String>> taskResultListMap = new HashMap<>();
        taskResultListMap.put(AgentTaskType.DataQuery, dataQueryResultList);
        taskResultListMap.put(AgentTaskType.KnowledgeQuery, knowledgeQueryResultList);
        taskResultListMap.put(AgentTaskType.OnlineQuery, onlineQueryResultList);
        for (AgentTaskResult<?> taskResult : allTaskResults) {
            Object data = taskResult.getData();
            AgentTaskType taskType = taskResult.getType();
            // Every payload, whatever its type, is serialized to a JSON string through
            // ConversationMapper.write.
            taskResultListMap.get(taskType).add(ConversationMapper.write(data));
        }
        // The constructor takes knowledge, data, online in that order, which differs from the
        // order the map is filled; keep it when editing.
        return new QueryResultGroup(knowledgeQueryResultList,dataQueryResultList,onlineQueryResultList);
    }

    public static QueryResultGroup getQueryResultGroup(List<AgentTaskResult<?>> allTaskResults, PlanType planType) {
        List<String> knowledgeQueryResultList = new ArrayList<>();
        List<String> dataQueryResultList = new ArrayList<>();
        List<String> onlineQueryResultList = new ArrayList<>();
        Map<AgentTaskType, List<String>> taskResultListMap = new HashMap<>();
        taskResultListMap.put(AgentTaskType.DataQuery, dataQueryResultList);
        taskResultListMap.put(AgentTaskType.KnowledgeQuery, knowledgeQueryResultList);
        taskResultListMap.put(AgentTaskType.OnlineQuery, onlineQueryResultList);
        for (AgentTaskResult<?> taskResult : allTaskResults) {
            AgentTaskType taskType = taskResult.getType();
            // Same grouping as the first overload, except that under the DATA_KNOWLEDGE plan each
            // data-query result contributes its contract know-how text instead of its serialized
            // data. The type test comes first, so planType is only read for data-query results.
            if (taskResult.getType().equals(AgentTaskType.DataQuery) && planType.equals(PlanType.DATA_KNOWLEDGE)) {
                // This cast requires data-query results to be DataQueryResult instances; otherwise
                // it throws ClassCastException.
                taskResultListMap.get(taskType).add(((DataQueryResult) taskResult).getContractKnowHowResult());
            } else {
                Object data = taskResult.getData();
                taskResultListMap.get(taskType).add(ConversationMapper.write(data));
            }
        }
        return new QueryResultGroup(knowledgeQueryResultList, dataQueryResultList, onlineQueryResultList);
    }

    public static List<String> extractQuestionList(String rawText) {
        // Throws IllegalArgumentException when the text has no closing think tag; the remaining
        // text must be a JSON array of strings.
        String jsonArrayString = extractContentAfterThinkTag(rawText);
        // Doubles every lone backslash so the JSON parser accepts stray escapes: `C:\temp` becomes
        // `C:\\temp`. A backslash next to another one, or one that starts `\"` or a unicode
        // escape, is left alone, and `\n` is also doubled, so it reads back as a literal
        // backslash and n, not a newline.
        String fixedJson = jsonArrayString.replaceAll("(?<!\\\\)\\\\(?![\\\\\"]|u[0-9a-fA-F]{4})", "\\\\\\\\");

        return ConversationMapper.readList(fixedJson, new TypeReference<List<String>>() {
        });
    }

    @NotNull
    public static String extractContentAfterThinkTag(String rawText) {
        // Only the first closing tag counts. For example, "<think>x</think> [\"a\"]" yields
        // "[\"a\"]".
        int endThink = rawText.indexOf("</think>");
        if (endThink == -1) {
            throw new IllegalArgumentException("Missing </think> tag");
        } else {
            return rawText.substring(endThink + "</think>".length()).trim();
        }
    }

    public static List<KnowHowQueryResult> convertToKnowledgeQueryResult(List<KnowHowResponse> knowHowResponses) {
        // Null input gives an empty list; each response becomes one result with its source name,
        // link and content copied across.
        if (knowHowResponses == null) {
            return Collections.emptyList();
        }

        return knowHowResponses.stream()
                .map(response -> {
                    KnowHowQueryResult knowHowQueryResult = new KnowHowQueryResult();
                    knowHowQueryResult.setCustomerCaseName(response.getSource_name());
                    knowHowQueryResult.setCustomerCaseLink(response.getSource_link());
                    knowHowQueryResult.setCustomerCaseContent(response.getContent());

                    // 处理 indexes -> keyWords 转换
                    if (response.getIndexes() != null) {
                        List<KnowHowQueryResult.KeyWord> keyWords = response.getIndexes().stream()
                                .map(index -> {
                                    KnowHowQueryResult.KeyWord keyWord = new KnowHowQueryResult.KeyWord();
                                    keyWord.setTitle(index.getTitle());
                                    keyWord.setContent(index.getContent());
                                    return keyWord;
                                })
                                .collect(Collectors.toList());
                        knowHowQueryResult.setKeyWords(keyWords);
                    }

                    return knowHowQueryResult;
                })
                .collect(Collectors.toList());
    }

    /**
     * Only "${" is looked for, not a closing brace, so this test is looser than the pattern in
     * extractFirstPlaceholder.
     */
    public static boolean hasPlaceholder(String query) {
        return query != null && query.contains("${");
    }

    /**
     * 替换查询中的占位符为实际数据
     *
     * @param query 原始查询字符串
     * @param context 代理任务上下文
     * @return 替换占位符后的查询字符串
     */
    public static String updateQuery(String query, AgentTaskContext context) {
        // Only the first placeholder name is filled. Its values come from the current executor
        // round, with blanks dropped, and are joined with ", ". For example, values ["A", "", "B"]
        // for `${XX}` turn "查询${XX}的信息" into "查询A, B的信息".
        if (hasPlaceholder(query)) {
            // 提取第一个占位符
            String placeholder = AgentUtil.extractFirstPlaceholder(query);
            Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
            if (currentRound.isPresent()) {
                AgentMemory.ExecutorRound executorRound = currentRound.get();
                // strip empty values
                List<String> realData = executorRound.getRealDataByPlaceholder(placeholder).stream()
                        .filter(s -> s != null && !s.isEmpty())
                        .collect(Collectors.toList());

                if (realData.isEmpty()) {
                    // With no usable values the query comes back unchanged, placeholder included.
                    return query;
                }
                else {
                    String placeholderPattern = "${" + placeholder + "}";
                    String joined = String.join(", ", realData);
                    // String.replace fills every occurrence of this exact placeholder;
                    // placeholders with other names stay as they are.
                    return query.replace(placeholderPattern, joined);
                }
            }
            else {
                // This check runs only when a placeholder is present; queries without one never
                // touch agent memory.
                throw new IllegalStateException("No current round found in agent memory.");
            }
        }
        return query;
    }

    /**
     * 更新查询语句，批量处理占位符
     *
     * @param query 查询语句
     * @param context 代理任务上下文
     * @return 更新后的查询语句列表
     */
    public static List<String> updateQueryList(String query, AgentTaskContext context) {
        // Like updateQuery but splits the values into groups of ten and returns one query per
        // group. A query without a placeholder, or without values, comes back as a single-element
        // list.
        if (!hasPlaceholder(query)) {
            return Collections.singletonList(query);
        }

        // 提取第一个占位符
        String placeholder = AgentUtil.extractFirstPlaceholder(query);
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();

        if (!currentRound.isPresent()) {
            throw new IllegalStateException("No current round found in agent memory.");
        }

        AgentMemory.ExecutorRound executorRound = currentRound.get();
        // strip empty values
        List<String> realData = executorRound.getRealDataByPlaceholder(placeholder).stream()
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toList());

        if (realData.isEmpty()) {
            return Collections.singletonList(query);
        }

        List<String> resultQueries = new ArrayList<>();
        String placeholderPattern = "${" + placeholder + "}";

        // 每10个数据一组处理
        for (int i = 0; i < realData.size(); i += 10) {
            List<String> subList = realData.subList(i, Math.min(i + 10, realData.size()));
            String joined = String.join(", ", subList);
            resultQueries.add(query.replace(placeholderPattern, joined));
        }

        return resultQueries;
    }

    // 去除 JSON 外层的 Markdown 代码块标记
    public static String cleanJsonWrapper(String input) {
        // Removes one leading fence, either "```json" or a bare "```", and one trailing "```",
        // trimming around each step. For example, "```json\n[1]\n```" becomes "[1]".
        if (input == null) return null;

        // 去除首尾空白
        String result = input.trim();

        // 移除 ```json 或 ``` 前缀
        if (result.startsWith("```json")) {
            // 7 is the length of "```json".
            result = result.substring(7).trim();
        } else if (result.startsWith("```")) {
            result = result.substring(3).trim();
        }

        // 移除 ``` 后缀
        if (result.endsWith("```")) {
            result = result.substring(0, result.length() - 3).trim();
        }

        // 移除可能残留的空白
        return result.trim();
    }
}
