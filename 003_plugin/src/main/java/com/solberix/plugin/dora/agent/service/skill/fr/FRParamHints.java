/*
 * Builds the text hints that go back to the model when a search finds several reports or when a
 * chosen report needs parameters. Both methods are stateless and work only from their arguments.
 * buildSearchHint numbers the candidates and adds a number-to-name table, so the model can turn a
 * reply like "2" into a templateChoice value. buildParamHint marks each parameter as set,
 * defaulted or required, then lists a name-to-allowed-values table for paramOverrides. Both hints
 * repeat the original query word for word, so the next tool call reuses it unchanged.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import java.util.List;
import java.util.Map;

/**
 * prompt 提示构造工具。不依赖 session 状态, 纯无状态函数。
 * <p>package-private: 仅本包使用。
 */
final class FRParamHints {

    private FRParamHints() {}

    /**
     * Numbering is 1-based in both the visible list and the mapping. For example, candidates A and
     * B give lines "1. A" and "2. A's successor B", with the mapping {"1":"A", "2":"B"}. An empty
     * list gives a header with count 0 and the mapping {}.
     */
    static String buildSearchHint(List<FineFRSessionState.TemplateCandidate> candidates,
                                  String originalQuery) {
        StringBuilder sb = new StringBuilder();
        sb.append("找到以下 ").append(candidates.size()).append(" 个相关报表（必须全部展示给用户，不要遗漏）：\n");

        // The mapping is filled in the same loop as the list, so its numbers always match the
        // displayed entries.
        StringBuilder mapping = new StringBuilder("{");
        for (int i = 0; i < candidates.size(); i++) {
            FineFRSessionState.TemplateCandidate c = candidates.get(i);
            sb.append(i + 1).append(". ").append(c.getName());
            // The type and summary are shown only when they are non-null and non-empty, so a bare
            // candidate prints as just "n. name".
            if (c.getType() != null && !c.getType().isEmpty()) {
                sb.append(" [").append(c.getType()).append("]");
            }
            if (c.getSummary() != null && !c.getSummary().isEmpty()) {
                sb.append(" — ").append(c.getSummary());
            }
            sb.append("\n");
            // A separator goes before every entry except the first, which keeps the object free of
            // a trailing comma.
            if (i > 0) mapping.append(", ");
            mapping.append("\"").append(i + 1).append("\":\"").append(c.getName()).append("\"");
        }
        mapping.append("}");

        sb.append("\n[重要] 用户选择报表后，你必须再次调用本tool来打开报表预览，禁止自行描述报表内容。\n");
        sb.append("[参数提示] 用户回复后再次调用本tool时：\n");
        // The query is embedded as given, inside literal quotes, with no escaping.
        sb.append("query 填原始查询原文\"").append(originalQuery).append("\"\n");
        sb.append("用户选择通过 templateChoice 传递。").append("禁止将用户选择改写进 query。\n");
        sb.append("序号→报表名映射表（严格查表）：\n  ").append(mapping).append("\n");
        sb.append("填写步骤：①确定用户选择的序号或名称 ")
          .append("②在映射表中查找对应报表名 ③填入 templateChoice\n");
        return sb.toString();
    }

    /**
     * allParams drives both printed lists, and missingParams drives only the closing request line.
     * knownParams may be null, but missingParams must not be, because isEmpty is called on it.
     */
    static String buildParamHint(String templateName,
                                  List<FineFRSessionState.ParamDefinition> allParams,
                                  Map<String, Object> knownParams,
                                  List<FineFRSessionState.ParamDefinition> missingParams,
                                  String originalQuery) {
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(templateName).append("」需要以下参数：\n");
        for (FineFRSessionState.ParamDefinition pd : allParams) {
            sb.append("- ").append(pd.getName());
            // The note follows a fixed precedence: a known value first, then the default, then the
            // required marker. An optional parameter with no default and no known value gets no
            // note.
            Object known = knownParams != null ? knownParams.get(pd.getName()) : null;
            if (known != null) {
                sb.append("（已设为: ").append(known).append("）");
            } else if (pd.getDefaultValue() != null) {
                sb.append("（默认: ").append(pd.getDefaultValue()).append("）");
            } else if (pd.isRequired()) {
                sb.append("（必填，未指定）");
            }
            if (pd.getOptions() != null && !pd.getOptions().isEmpty()) {
                // Options are joined with "/" here, so [A, B] shows as "A/B".
                sb.append(" 可选值: ").append(String.join("/", pd.getOptions()));
            }
            sb.append("\n");
        }
        // When nothing is missing, the request sentence is left out entirely.
        if (!missingParams.isEmpty()) {
            sb.append("\n请指定");
            for (int i = 0; i < missingParams.size(); i++) {
                // For missing [region, month] this produces "请指定region、month的值…".
                if (i > 0) sb.append("、");
                sb.append(missingParams.get(i).getName());
            }
            sb.append("的值，或说\"用默认值\"直接查看。\n");
        }
        sb.append("\n[参数提示] 用户回复后再次调用本tool时：\n");
        sb.append("query 填原始查询原文\"").append(originalQuery).append("\"\n");
        sb.append("用户指定的参数通过 paramOverrides 传递，格式为 JSON 对象。\n");
        sb.append("参数名→允许值映射表：\n");
        for (FineFRSessionState.ParamDefinition pd : allParams) {
            sb.append("  \"").append(pd.getName()).append("\": ");
            if (pd.getOptions() != null && !pd.getOptions().isEmpty()) {
                // Here the options list is printed through its own toString, for example [A, B],
                // unlike the "/" join used above.
                sb.append(pd.getOptions());
            } else {
                sb.append("自由输入");
            }
            sb.append("\n");
        }
        sb.append("若用户说\"用默认值\"或未明确指定，paramOverrides 留空。\n");
        return sb.toString();
    }
}
