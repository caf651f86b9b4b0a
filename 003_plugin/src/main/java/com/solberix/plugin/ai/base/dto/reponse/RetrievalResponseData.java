/*
 * Marker interface for the payload types. Jackson writes a "type" property valued TEXT or DATA and
 * reads it back to choose the concrete class.
 */
package com.solberix.plugin.ai.base.dto.reponse;

import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalDataResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalTextResponseDTO;
import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RetrievalTextResponseDTO.class, name = "TEXT"),
        @JsonSubTypes.Type(value = RetrievalDataResponseDTO.class, name = "DATA")
})
public interface RetrievalResponseData {
}
