/*
 * Wraps one string. of is shorthand for the all-args constructor, and toSummary returns the text
 * unchanged, including null.
 */
package com.solberix.plugin.dora.agent.core.session;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 纯文本的技能结果，摘要即文本本身。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextResultData implements SkillResultData {

    private String text;

    public static TextResultData of(String text) {
        return new TextResultData(text);
    }

    @Override
    public String toSummary() {
        return text;
    }
}
