/*
 * Pairs a candidate meta with the similarity score from embedding search.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

public interface EmbeddingResult {
    SubjectResourceMetaInfo getMeta();

    Double getSimilarity();

}
