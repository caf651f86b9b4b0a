/*
 * Pairs a query sentence with an int index, with Lombok accessors and both no-arg and all-field
 * constructors.
 */
package com.solberix.plugin.conversation.dto.input;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryInputDTO {
    private int index;
    private QuerySentence sentence;

}
