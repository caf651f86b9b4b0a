/*
 * Declares storage for analysis plan configurations: saving a list of plans, reading all plans or
 * only their names, deleting by id, and an Optional lookup by id.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;

import java.util.List;
import java.util.Optional;

public interface AnalysisPlanConfigRepo {


    void save(List<AnalysisPlanConfigBean> analysisPlanConfigBeans);

    List<AnalysisPlanConfigBean> findAll();

    List<String> findAllPlanNames();

    void delete(String configId);

    Optional<AnalysisPlanConfigBean> findById(String configId);

}
