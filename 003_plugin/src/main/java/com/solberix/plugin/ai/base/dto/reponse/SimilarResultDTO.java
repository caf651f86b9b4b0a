/*
 * Pairs a term with a list of items, each naming a dashboard and a field as strings.
 */
package com.solberix.plugin.ai.base.dto.reponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
public class SimilarResultDTO {
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SimilarItem {
        private String dashboard;
        private String field;
    }
    private String term;
    private List<SimilarItem> similarItems;

}
