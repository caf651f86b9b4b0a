/*
 * Wraps one retrieval result as a type tag, a payload and a collapsed flag, with three static
 * factories that fill all three fields. Text goes into a text payload and any other object into a
 * data payload. Every factory sets collapsed to true, so showing a result expanded needs a later
 * call to the Lombok-generated setter.
 */
package com.solberix.plugin.ai.base.dto.reponse;

import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalDataResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalTextResponseDTO;
import lombok.Data;

@Data
public class RetrievalResponseDTO {
    private Type type;
    private RetrievalResponseData data;
    private boolean collapsed;

    /**
     * Unlike buildStringData, passes true and steamEnd on to the text payload, and the caller
     * picks the type tag.
     */
    public static RetrievalResponseDTO buildStreamStringData(String data, Type dataType, boolean steamEnd) {
        RetrievalResponseDTO retrievalResponseDTO = new RetrievalResponseDTO();
        retrievalResponseDTO.setData(new RetrievalTextResponseDTO(data, true, steamEnd));
        retrievalResponseDTO.setType(dataType);
        retrievalResponseDTO.setCollapsed(true);
        return retrievalResponseDTO;
    }

    /**
     * Fixes the type tag to STRING and passes false for both text payload flags.
     */
    public static RetrievalResponseDTO buildStringData(String data) {
        RetrievalResponseDTO retrievalResponseDTO = new RetrievalResponseDTO();
        retrievalResponseDTO.setData(new RetrievalTextResponseDTO(data, false, false));
        retrievalResponseDTO.setType(Type.STRING);
        retrievalResponseDTO.setCollapsed(true);
        return retrievalResponseDTO;
    }

    /**
     * Any content object goes into a data payload, and the caller picks the type tag.
     */
    public static RetrievalResponseDTO buildDataResponse(Object content, Type dataType) {
        RetrievalResponseDTO retrievalResponseDTO = new RetrievalResponseDTO();
        retrievalResponseDTO.setData(new RetrievalDataResponseDTO(content));
        retrievalResponseDTO.setType(dataType);
        retrievalResponseDTO.setCollapsed(true);
        return retrievalResponseDTO;
    }

    public enum Type {
        CHART,
        STRING,
        STRUCTURED,
        ATTRIBUTION_CARD,
        ATTRIBUTION_TABLE,
        ATTRIBUTION_COMBINED_TABLE,
        DECOMPOSITION_TREE,
        CHAT_RESPONSE,

        ERROR_MESSAGE
    }

}
