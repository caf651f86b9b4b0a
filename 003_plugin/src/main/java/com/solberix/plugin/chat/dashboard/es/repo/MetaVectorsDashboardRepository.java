/*
 * Abstract base for an Elasticsearch-backed dashboard repository in which both the stored items
 * and the queries are Float[] vectors, and results come back as a list of embedding results.
 */
package com.solberix.plugin.chat.dashboard.es.repo;

import com.solberix.plugin.chat.dashboard.api.learning.DashboardRepository;
import com.solberix.plugin.chat.dashboard.api.searching.query.EmbeddingResult;
import com.solberix.plugin.chat.dashboard.es.AbstractESIndexManager;

import java.util.List;

public abstract class  MetaVectorsDashboardRepository  extends AbstractESIndexManager
        implements DashboardRepository<Float[], Float[], List<EmbeddingResult>>{
}
