/*
 * Pairs a query sentence with its alias strings and a nullable global flag. Lombok generates the
 * accessors and both constructors, with arguments in field order.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomWordsAliasesDTO {
    private QuerySentence sentence;
    private List<String> aliases;

    /**
     * 是否全局有效
     */
    private Boolean global;

}
