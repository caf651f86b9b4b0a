/*
 * Query request body: a QuerySentence plus an int index, with Lombok accessors and both no-arg and
 * all-args constructors.
 */
package com.solberix.plugin.conversation.dto.input;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询接口入参
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryInputDTO {
    /**
     * Primitive int, so it is 0 when not set.
     */
    private int index;
    private QuerySentence sentence;
}
