/*
 * Turns the rerank stage's selected dashboards into render-ready results. The primary result comes
 * from the first selected entry. The candidate list starts with that primary result and is filled
 * from the following entries, up to five in total. reorderSelectedResults moves a chosen entry to
 * the front of the selected list. Because the builders read position 0, a reorder changes their
 * output only if it runs before them.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class DashboardSearchResultHelper {

    private static final int MAX_CANDIDATE_RESULTS = 5;

    private DashboardSearchResultHelper() {
    }

    /**
     * Builds the primary retrieval result from the first selected dashboard.
     */
    public static RetrievalResultDTO buildPrimaryResult(RerankResult rerankResult) {
        if (rerankResult == null || CollectionUtils.isEmpty(rerankResult.getSelected())) {
            return null;
        }

        // Only the first entry is tried. If its render info is absent, the result is null; the
        // next entry is not used instead.
        RerankResult.SelectedResult selectedResult = rerankResult.getSelected().get(0);
        return DashboardBIInfoHelper.buildRenderInfo(selectedResult).orElse(null);
    }

    /**
     * Builds candidate retrieval results from ranked dashboard matches.
     */
    public static List<RetrievalResultDTO> buildCandidateResults(RerankResult rerankResult,
                                                                 RetrievalResultDTO primaryResult) {
        if (rerankResult == null || CollectionUtils.isEmpty(rerankResult.getSelected())) {
            return Collections.emptyList();
        }

        List<RetrievalResultDTO> results = new ArrayList<>();
        if (primaryResult != null) {
            results.add(primaryResult);
        }

        // A non-null primary is assumed to be the entry at index 0, so the loop starts at 1 to
        // avoid adding it twice. With a null primary, the loop starts at 0.
        for (int i = primaryResult == null ? 0 : 1; i < rerankResult.getSelected().size(); i++) {
            RerankResult.SelectedResult selectedResult = rerankResult.getSelected().get(i);
            Optional<RetrievalResultDTO> renderInfo = DashboardBIInfoHelper.buildRenderInfo(selectedResult);
            renderInfo.ifPresent(results::add);
            // The cap includes the primary result. For example, with 8 selected entries that all
            // render, the list ends at the primary plus entries 1 to 4. Entries that fail to
            // render do not count toward the cap.
            if (results.size() >= MAX_CANDIDATE_RESULTS) {
                break;
            }
        }

        return results;
    }

    /**
     * Re-orders selected dashboards so the chosen dashboard becomes the first select result.
     */
    public static void reorderSelectedResults(RerankResult rerankResult, int selectedIndex) {
        // Index 0 is already first, and out-of-range indexes are ignored, so in both cases the
        // list stays as it is.
        if (rerankResult == null
                || CollectionUtils.isEmpty(rerankResult.getSelected())
                || selectedIndex < 0
                || selectedIndex >= rerankResult.getSelected().size()
                || selectedIndex == 0) {
            return;
        }

        // Works on a copy and then sets it back. For example, [A, B, C] with index 2 becomes [C,
        // A, B]; the other entries keep their relative order.
        List<RerankResult.SelectedResult> reordered = new ArrayList<>(rerankResult.getSelected());
        RerankResult.SelectedResult selectedResult = reordered.remove(selectedIndex);
        reordered.add(0, selectedResult);
        rerankResult.setSelected(reordered);
    }
}
