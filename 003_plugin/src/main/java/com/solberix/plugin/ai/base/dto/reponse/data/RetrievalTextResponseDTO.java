package com.solberix.plugin.ai.base.dto.reponse.data;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseData;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Text payload of a retrieval response (type TEXT): the text and whether it is a streamed chunk
 * and the last one of its stream.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RetrievalTextResponseDTO implements RetrievalResponseData {
    private String content;
    private boolean stream;
    private boolean streamEnd;
}
