/*
 * Abstract base for an Elasticsearch-backed dashboard repository. It stores ESEntity records and
 * answers IndexQueryBean queries with a list of inverted-index results. Index management is
 * inherited from AbstractESIndexManager.
 */
package com.solberix.plugin.chat.dashboard.es.repo;

import com.solberix.plugin.chat.dashboard.api.learning.DashboardRepository;
import com.solberix.plugin.chat.dashboard.api.searching.query.InvertedIndexResult;
import com.solberix.plugin.chat.dashboard.bean.IndexQueryBean;
import com.solberix.plugin.chat.dashboard.es.AbstractESIndexManager;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;

import java.util.List;

public abstract class ESMetaIndexDashboardRepository extends AbstractESIndexManager
        implements DashboardRepository<ESEntity, IndexQueryBean,  List<InvertedIndexResult>>{
}
