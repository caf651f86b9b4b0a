package com.solberix.service;

import host.NeutralStandIn;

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
        private static final java.util.Map<Class<?>, Object> SAMPLE_BACKED = java.util.Map.of(
                com.solberix.common.api.service.conf.FineSubjectService.class, new com.solberix.common.impl.service.conf.FineSubjectServiceImpl(),
                com.solberix.common.api.service.conf.FineTableService.class, new com.solberix.common.api.service.conf.FineTableService(),
                com.solberix.common.api.service.conf.FinePackageService.class, new host.SamplePackageService(),
                com.solberix.common.api.service.conf.FineMeasureService.class, new com.solberix.common.impl.service.conf.FineMeasureServiceImpl(),
                com.solberix.common.api.service.conf.FineSearchService.class, new com.solberix.common.api.service.conf.FineSearchService(),
                com.solberix.common.api.service.conf.FineTableConcernService.class, new com.solberix.common.api.service.conf.FineTableConcernService(),
                com.solberix.common.api.service.conf.FinePositionService.class, new com.solberix.common.api.service.conf.FinePositionService(),
                com.solberix.dashboard.api.service.FineWidgetExecutorService.class, new host.SampleWidgetExecutor(),
                com.solberix.dashboard.api.service.FineDashBoardService.class, new host.SampleDashBoardService(),
                com.solberix.common.api.service.simple.FineSubjectSimpleSessionService.class, new com.solberix.common.api.service.simple.FineSubjectSimpleSessionService());

        /**
         * The services that keep what the program saves in subjects and read what is published
         * (host.SavedResources), the attribution settings of the sample data set's metrics, and
         * the subjects created at run time (host.SampleSubjectCell).
         */
        private static final java.util.Map<Class<?>, Object> STORE_BACKED = java.util.Map.of(
                com.solberix.common.api.service.conf.FineWidgetIndexService.class, host.SavedResources.INSTANCE,
                com.solberix.common.api.service.conf.FineReportIndexService.class, host.SavedResources.INSTANCE,
                com.solberix.common.api.service.conf.FineSubjectModifyService.class, host.SavedResources.INSTANCE,
                com.solberix.dashboard.api.service.FineAnalysisDocumentService.class, host.SavedResources.INSTANCE,
                com.solberix.common.api.service.publish.FinePublishService.class, host.SavedResources.INSTANCE,
                com.solberix.data.fusion.api.ModelAttributionService.class, new host.SampleAttributionService(),
                // the data center's models added to the subjects created at run time
                com.solberix.common.api.service.conf.SolbeRixBusinessModelService.class, host.SampleSubjectCell.INSTANCE,
                // the analysis tables added to subjects (host.SampleSubjectCell)
                com.solberix.common.api.service.conf.FineAnalysisTableService.class, new com.solberix.common.api.service.conf.FineAnalysisTableService());

        public <T> T getBean(Class<T> type) {
            Object sampleBacked = SAMPLE_BACKED.getOrDefault(type, STORE_BACKED.get(type));
            return sampleBacked != null ? type.cast(sampleBacked) : NeutralStandIn.of(type);
        }

        public <T> T getServiceBean(Class<T> type) {
            return getBean(type);
        }
    }
}
