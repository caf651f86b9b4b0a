/*
 * Carries a query sentence, initialised to a new instance rather than null, and an optional quoted
 * content reference, with Lombok accessors.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class CutRequestDTO {
    // 这里，通过这边注释，是将querySentence中的属性展开到CutRequestDTO中
    @JsonUnwrapped
    private QuerySentence querySentence = new QuerySentence();

    @Nullable
    private QuotedContentDTO quotedContent;
}
