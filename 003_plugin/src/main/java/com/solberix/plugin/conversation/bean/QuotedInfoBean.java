/*
 * Mutable Lombok holder for quote state, set field by field or through a six-argument constructor
 * taking the fields in declaration order.
 */
package com.solberix.plugin.conversation.bean;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.QuotedStatusType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuotedInfoBean {

    private QuerySentence quotedTargetQuery;

    private String quotedTargetQueryId;

    private boolean quotedEnable;

    /**
     * Starts at 0 and quotedEnable at false when the object is built by the no-argument
     * constructor.
     */
    private int quotedRound;

    private QuerySentence quotedQuery;

    private QuotedStatusType quotedStatusType;

}
