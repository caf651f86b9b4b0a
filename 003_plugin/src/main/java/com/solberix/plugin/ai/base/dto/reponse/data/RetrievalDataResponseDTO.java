package com.solberix.plugin.ai.base.dto.reponse.data;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseData;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Structured payload of a retrieval response (type DATA), such as chart or result lists.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RetrievalDataResponseDTO implements RetrievalResponseData {
    private Object content;
}
