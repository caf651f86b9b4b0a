package com.solberix.service;

import com.solberix.common.api.service.conf.FineAnalysisTableService;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.service.conf.FinePositionService;
import com.solberix.common.api.service.conf.FineReportIndexService;
import com.solberix.common.api.service.conf.FineSearchService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.api.service.conf.FineTableConcernService;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.api.service.conf.SolbeRixBusinessModelService;
import com.solberix.common.api.service.publish.FinePublishService;
import com.solberix.common.api.service.simple.FineSubjectSimpleSessionService;
import com.solberix.common.impl.service.conf.FineMeasureServiceImpl;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.dashboard.api.service.FineAnalysisDocumentService;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.data.fusion.api.ModelAttributionService;
import host.NeutralStandIn;

import java.util.Map;

/**
 * Host stand-in: the BI platform's StableManager, with only the members the plug-in calls.
 */
public class StableManager {
    private static final Context CONTEXT = new Context();

    public static Context getContext() {
        return CONTEXT;
    }

    /**
     * The host's service registry. The BI services over subjects, tables and widgets answer from
     * the sample data set (host.SampleData); the rest of the BI engine is not rebuilt: an
     * interface is answered by a neutral stand-in (see host.NeutralStandIn), and a class type has
     * no bean (null).
     */
    public static final class Context {
        private static final Map<Class<?>, Object> SAMPLE_BACKED = Map.of(
                FineSubjectService.class, new FineSubjectServiceImpl(),
                FineTableService.class, new FineTableService(),
                FinePackageService.class, new host.SamplePackageService(),
                FineMeasureService.class, new FineMeasureServiceImpl(),
                FineSearchService.class, new FineSearchService(),
                FineTableConcernService.class, new FineTableConcernService(),
                FinePositionService.class, new FinePositionService(),
                FineWidgetExecutorService.class, new host.SampleWidgetExecutor(),
                FineDashBoardService.class, new host.SampleDashBoardService(),
                FineSubjectSimpleSessionService.class, new FineSubjectSimpleSessionService());

        /**
         * The services that keep what the program saves in subjects and read what is published
         * (host.SavedResources), the attribution settings of the sample data set's metrics, and
         * the subjects created at run time (host.SampleSubjectCell).
         */
        private static final Map<Class<?>, Object> STORE_BACKED = Map.of(
                FineWidgetIndexService.class, host.SavedResources.INSTANCE,
                FineReportIndexService.class, host.SavedResources.INSTANCE,
                FineSubjectModifyService.class, host.SavedResources.INSTANCE,
                FineAnalysisDocumentService.class, host.SavedResources.INSTANCE,
                FinePublishService.class, host.SavedResources.INSTANCE,
                ModelAttributionService.class, new host.SampleAttributionService(),
                // the data center's models added to the subjects created at run time
                SolbeRixBusinessModelService.class, host.SampleSubjectCell.INSTANCE,
                // the analysis tables added to subjects (host.SampleSubjectCell)
                FineAnalysisTableService.class, new FineAnalysisTableService());

        public <T> T getBean(Class<T> type) {
            Object sampleBacked = SAMPLE_BACKED.getOrDefault(type, STORE_BACKED.get(type));
            return sampleBacked != null ? type.cast(sampleBacked) : NeutralStandIn.of(type);
        }

        public <T> T getServiceBean(Class<T> type) {
            return getBean(type);
        }
    }
}
