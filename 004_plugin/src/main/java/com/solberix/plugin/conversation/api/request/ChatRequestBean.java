package com.solberix.plugin.conversation.api.request;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import lombok.Data;

/**
 * At least one field must be set. When sentence is present, question is ignored.
 */
@Data
public class ChatRequestBean {

    private QuerySentence sentence;


    private String question;

    /**
     * The answer mode; matched ignoring case, anything else means speed mode.
     */
    private String mode;
}
