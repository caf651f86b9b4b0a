/*
 * Request payload naming a query, a chart and an ordered list of sort fields.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class SortTableRequestDTO {

    private String queryId;

    private String chartId;

    private List<SortTableField> sortList;

    @Data
    public static class SortTableField {
        /**
         * Keeps the JSON key as dId rather than the name Jackson would derive from Lombok's
         * getter.
         */
        @JsonProperty("dId")
        private String dId;
        private String sortType;
    }

}
