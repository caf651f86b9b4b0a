/*
 * Holds a reranking outcome as two lists: selected dashboards, each with its chosen widget ids,
 * and text entries, each paired with similar dashboard and field names.
 */
package com.solberix.plugin.chat.dashboard.api.searching.rank;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
public class RerankResult {
    private List<SelectedResult> selected;
    private List<SimilarResult> similar;

    /**
     * Unlike the other nested types, this one also has an all-args constructor, taking dashboard
     * then widgetIds.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SelectedResult {
        private SubjectResourceMetaInfo dashboard;
        private List<String> widgetIds;
    }

    @Data
    public static class SimilarResult {
        private String text;
        private List<SimilarItem> similarList;
    }

    @Data
    public static class SimilarItem {
        private String dashboard;
        private String field;
    }
}
