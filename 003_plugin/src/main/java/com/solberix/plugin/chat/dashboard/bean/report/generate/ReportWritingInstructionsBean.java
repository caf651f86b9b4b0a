/*
 * Keeps writing instructions as a name-to-value map that Jackson writes as, and reads from, the
 * object's top-level JSON properties.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.fr.third.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fr.third.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description 报告章节的全局写作要求。由章节规划返回，原样交给章节内容生成，
 * 所以每一项要求都按名称保留，读写 JSON 时与收到的字段一一对应。
 */
@Data
@NoArgsConstructor
public class ReportWritingInstructionsBean {
    /**
     * LinkedHashMap keeps the received order on output.
     */
    private Map<String, Object> instructions = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getInstructions() {
        return instructions;
    }

    @JsonAnySetter
    public void putInstruction(String name, Object value) {
        // A repeated name overwrites the earlier value.
        instructions.put(name, value);
    }
}
