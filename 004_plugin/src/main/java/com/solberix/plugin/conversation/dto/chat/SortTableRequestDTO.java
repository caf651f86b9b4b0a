/*
 * Names a query and the fields to sort it by, each as a dId and a sort type.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.util.List;

@Data
public class SortTableRequestDTO {
    private String queryId;
    private List<SortTableField> sortList;

    @Data
    public static class SortTableField {
        /**
         * Without the explicit name, Jackson would derive the key from the getter getDId as did
         * rather than dId.
         */
        @JsonProperty("dId")
        private String dId;
        private String sortType;
    }
}
