/*
 * Builds the render information that lets a chat reply open a retrieved dashboard or widget, and
 * computes live widget data for a report. buildRenderInfo picks a dashboard or widget branch. Both
 * branches find the subject's publish records that list the resource (getPublishInfo), match a
 * publish task to a platform BI entry (getEntryByPublishTaskId over getAuthorities), and count the
 * tab index. The dashboard branch also resolves the focused widgets from the stored report config.
 * The data methods build a report pool and an export generator, then run each widget preview on a
 * shared thread pool (getBiResultMap). They re-key the results from real widget ids to report
 * widget ids, and some of them drop inner (filter) widgets. getConditionControlWidgetIds maps
 * condition keys to widget names and expands the matched control widgets into the widget ids they
 * control.
 */
package com.solberix.plugin.chat.dashboard.render;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.structure.dashboard.report.ReportConfig;
import com.solberix.common.api.structure.dashboard.widget.WidgetIndex;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemOrderInfo;
import com.solberix.common.impl.cell.dashboard.helper.ReportConfigConvert;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBeanVisitor;
import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.ControlRangeBean;
import com.solberix.dashboard.api.bean.widget.control.other.ContentWidgetBean;
import com.solberix.dashboard.api.bean.widget.query.MeasureTableBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.dashboard.api.response.report.dashboard.DashboardTableInfoResponseBean;
import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBean;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBeanCreator;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolFactory;
import com.solberix.dashboard.impl.service.export.creator.FineReportExportManager;
import com.solberix.dashboard.impl.service.export.graphics.builder.ScheduleExportBean;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateExportGeneratorFactory;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateImageExportGenerator;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.dto.retrieval.FocusingNormalWidget;
import com.solberix.plugin.chat.dashboard.dto.retrieval.FocusingTabWidget;
import com.solberix.plugin.chat.dashboard.dto.retrieval.FocusingTextWidget;
import com.solberix.plugin.chat.dashboard.dto.retrieval.FocusingWidget;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubDashboardResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubWidgetResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.service.helper.WidgetSettingHelper;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.authority.controller.DefaultAuthorityController;
import com.fr.decision.authority.data.Authority;
import com.fr.decision.solberix.data.BiReportExpandRecord;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Has only static members; the compiled tag pattern and the widget thread pool are shared by every
 * caller on every thread.
 */
public class DashboardBIInfoHelper {
    /**
     * Compared with the authority expandType column in getAuthorities to select published BI
     * entries.
     */
    public static final int BI_PUBLISH_TYPE = 201;
    /**
     * Matches one run from '<' to the next '>' with no '>' inside, so "<b>" and "</b>" are
     * separate matches; a lone '<' with no closing '>' stays in the text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");

    /**
     * One executor shared by all calls to getBiResultMap, so widget previews from concurrent
     * report calculations compete for the same workers.
     */
    private static final ConversationThreadPool widgetCalculateTreadPool =
            ConversationThreadPoolManager.WIDGET_CALCULATE.getConversationTreadPool();

    /**
     * Returns empty for a null selection. Only SubjectResourceType.WIDGET takes the widget branch;
     * every other type, including a null type, is handled as a dashboard.
     */
    public static Optional<RetrievalResultDTO> buildRenderInfo(RerankResult.SelectedResult selectedResult) {
        if (selectedResult == null) {
            return Optional.empty();
        }
        SubjectResourceType resourceType = selectedResult.getDashboard().getResourceType();
        if (resourceType == SubjectResourceType.WIDGET) {
            return buildWidgetRenderInfo(selectedResult);
        } else {
            return buildDashboardRenderInfo(selectedResult);
        }
    }

    /**
     * Returns empty when the dashboard is in no publish record, or when no record's task id
     * matches a BI entry. publishInfo is a HashMap, so with several usable tasks the one chosen
     * follows hash order, not publish order.
     */
    private static Optional<RetrievalResultDTO> buildDashboardRenderInfo(RerankResult.SelectedResult selectedResult) {
        SubjectResourceMetaInfo metaInfo = selectedResult.getDashboard();
        String reportId = metaInfo.getId();
        String subjectId = metaInfo.getSubjectId();

        // item type 4 marks a dashboard inside a publish record
        Map<String, SubjectPublishRecordInfo> publishInfo = getPublishInfo(subjectId, reportId, 4);
        if (publishInfo.isEmpty()) {
            return Optional.empty();
        }

        // use the first publish task that has a matching entry
        for (Map.Entry<String, SubjectPublishRecordInfo> entry : publishInfo.entrySet()) {
            String taskId = entry.getKey();
            List<SubjectSubItemInfo> publishItems = entry.getValue().getItems();

            // Each call reloads all BI authorities, so a dashboard listed in several publish
            // records can run one query per record until a match is found.
            Optional<Authority> entryByPublishTaskId = getEntryByPublishTaskId(taskId);
            if (!entryByPublishTaskId.isPresent()) {
                continue;
            }

            RetrievalPubDashboardResultDTO result = new RetrievalPubDashboardResultDTO();
            result.setReportId(reportId);
            result.setPublishTaskId(taskId);
            entryByPublishTaskId.ifPresent(authority -> result.setEntryId(authority.getId()));
            // The index counts the published sub items that come before this dashboard in the
            // subject's saved order; see calculateActiveTabIndex.
            result.setActiveTabIndex(calculateActiveTabIndex(publishItems, metaInfo));
            result.setDisplayName(metaInfo.getName());
            result.setEntryTitle(metaInfo.getTitle());
            // The widget ids come from the reranker's selection; they may be real widget ids or
            // report widget ids, and createFocusingWidgetResult handles both.
            result.setFocusingWidgets(calculateFocusingWidgets(reportId, metaInfo, selectedResult.getWidgetIds()));
            return Optional.of(result);
        }
        return Optional.empty();
    }

    /**
     * Returns a new mutable empty list when no widget ids were selected or no report exists for
     * the id. Otherwise it converts the stored ReportConfig to a ReportBean so the report's widget
     * map can be read.
     */
    private static List<FocusingWidget> calculateFocusingWidgets(String reportId, SubjectResourceMetaInfo metaInfo,
                                                                 List<String> widgetIds) {
        if (CollectionUtils.isEmpty(widgetIds)) {
            return new ArrayList<>();
        }

        Optional<ReportBO> reportBO = CommonConfBOManager.getBundle().reports().reportFromId(reportId);
        if (!reportBO.isPresent()) {
            return new ArrayList<>();
        }

        ReportConfig config = reportBO.get().getConfig();
        ReportBean reportBean = ReportConfigConvert.toVO(config).getConfig();

        return createFocusingWidgetResult(widgetIds, reportBean, metaInfo);
    }

    private static List<FocusingWidget> createFocusingWidgetResult(List<String> widgetIds, ReportBean reportBean,
                                                                   SubjectResourceMetaInfo metaInfo) {
        // map real widget ids to the ids used inside the report
        Map<String, String> realWidgetIdToReportWidgetId = getRealWidgetIdToReportWidgetId(reportBean);
        // Real ids are translated to report keys; unknown ids pass through unchanged. Example: the
        // report maps key "r1" to a data widget with real id "w1", so input ["w1", "r1", "zz"]
        // becomes ["r1", "r1", "zz"].
        widgetIds = widgetIds.stream().map(id -> realWidgetIdToReportWidgetId.getOrDefault(id, id)).collect(Collectors.toList());

        List<FocusingWidget> result = new ArrayList<>();

        Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();

        // for widgets placed in a tab: the tab widget id, the tab widget name and the tab name
        Map<String, String> widgetIdToTabWidgetId = new HashMap<>();
        Map<String, String> widgetIdToTabWidgetName = new HashMap<>();
        Map<String, String> widgetIdToTabName = new HashMap<>();

        Set<String> textWidgetIds = metaInfo.getTextWidgetInfos().stream().map(WidgetMetaInfo::getId).collect(Collectors.toSet());

        // Walks each tab widget, each of its tabs and each associated widget id; a widget listed
        // under several tabs keeps the tab widget and tab name visited last.
        CollectionUtils.ensureNotNull(metaInfo.getTabWidgetInfos())
                .forEach(tabWidgetInfo ->
                        CollectionUtils.ensureNotNull(tabWidgetInfo.getTabInfoList())
                                .forEach(tabInfo ->
                                        CollectionUtils.ensureNotNull(tabInfo.getAssociatedWidgetIdList())
                                                .forEach(widgetId -> {
                                                    widgetIdToTabWidgetId.put(widgetId, tabWidgetInfo.getId());
                                                    widgetIdToTabWidgetName.put(widgetId, tabWidgetInfo.getName());
                                                    widgetIdToTabName.put(widgetId, tabInfo.getTabName());
                                                })));

        // The output keeps the order of widgetIds. Ids absent from the report's widget map are
        // skipped, and repeated ids give repeated entries.
        for (String widgetId : widgetIds) {
            ReportWidgetBean reportWidgetBean = reportWidgets.get(widgetId);
            if (reportWidgetBean != null) {
                FocusingWidget widget;
                // The text/normal choice is made by membership in the meta info's text widget ids,
                // not by the widget bean's class.
                if (textWidgetIds.contains(widgetId)) {
                    widget = new FocusingTextWidget(widgetId, getTextWidgetContent(reportWidgetBean));
                } else {
                    widget = new FocusingNormalWidget(widgetId, getWidgetName(reportWidgetBean));
                }

                // A widget placed in a tab is wrapped, not replaced: the text or normal widget
                // built above becomes the inner payload of the FocusingTabWidget.
                if (widgetIdToTabWidgetId.containsKey(widgetId)) {
                    widget = new FocusingTabWidget(widgetId, widgetIdToTabWidgetName.get(widgetId),
                            widgetIdToTabName.get(widgetId), widget);
                }
                CollectionUtils.putIfNotNull(result, widget);
            }
        }
        return result;
    }

    /**
     * Derives the name shown for a report widget. A data widget uses its report title with tags
     * removed. A ReportInnerWidgetBean chooses between its widget bean's name and the report title
     * through CollectionUtils.firstNotNull, then removes tags from the result.
     */
    private static String getWidgetName(ReportWidgetBean reportWidgetBean) {
        return reportWidgetBean.accept(new ReportWidgetBeanVisitor<String>() {
            @Override
            public String visit(ReportDataWidgetBean reportDataWidgetBean) {
                String title = reportDataWidgetBean.getTitle();
                String noHtml = removeHtmlTags(title);

                String realWidgetId = reportDataWidgetBean.getRealWidgetId();
                // Looks up the stored widget by the data widget's real id; an unknown widget or a
                // missing index name gives "".
                String widgetName = CommonConfBOManager.getBundle().widgets().widgetFromId(realWidgetId)
                        .map(WidgetBO::getIndex)
                        .map(WidgetIndex::getName)
                        .orElse("");

                // Each ${...} placeholder whose body contains "__widget_name_id__" in quotes is
                // replaced by the stored name. Example: title "Sales ${"__widget_name_id__"}
                // trend" with stored name "Orders" gives "Sales Orders trend". quoteReplacement
                // makes a name containing '$' or '\' go in literally.
                return noHtml.replaceAll("\\$\\{[^}]*\"__widget_name_id__\"[^}]*\\}", Matcher.quoteReplacement(widgetName));
            }

            @Override
            public String visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                String title = CollectionUtils.firstNotNull(reportInnerWidgetBean.getWidgetBean().getName(), reportInnerWidgetBean.getTitle());
                return removeHtmlTags(title);
            }
        });
    }

    /**
     * Removes anything of the form <...> and does not decode entities. For example, "<b>Sales</b>
     * &amp; cost" becomes "Sales &amp; cost". Null and empty input is returned as is.
     */
    public static String removeHtmlTags(String title) {
        if (StringUtils.isEmpty(title)) {
            return title;
        }

        return TAG_PATTERN.matcher(title).replaceAll("");
    }

    /**
     * A TableWidgetBean uses its query info title when the query info and its title are both
     * non-null. Any other widget, or a table lacking either one, falls back to getName().
     */
    public static String getNameFromWidgetBean(@NotNull WidgetBean widgetBean) {
        return Optional.of(widgetBean)
                .filter(widget -> widget instanceof TableWidgetBean)
                .map(w -> (TableWidgetBean) w)
                .map(AbstractWidgetBean::getQueryInfo)
                .map(WidgetQueryInfoBean::getTitle)
                .orElse(widgetBean.getName());

    }

    /**
     * Text content for a widget listed as a text widget. A data widget reuses getWidgetName. An
     * inner widget is visited again, and only ContentWidgetBean is overridden here: its content is
     * returned with tags removed.
     */
    private static String getTextWidgetContent(ReportWidgetBean reportWidgetBean) {
        return reportWidgetBean.accept(new ReportWidgetBeanVisitor<String>() {
            @Override
            public String visit(ReportDataWidgetBean reportDataWidgetBean) {
                return getWidgetName(reportDataWidgetBean);
            }

            @Override
            public String visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                return reportInnerWidgetBean.getWidgetBean().accept(new AbstractWidgetBeanVisitor<String>() {
                                                                        @Override
                                                                        public String visit(ContentWidgetBean contentWidgetBean) {
                                                                            return removeHtmlTags(contentWidgetBean.getContent());
                                                                        }
                                                                    }
                );
            }
        });
    }


    /**
     * Counts the published items that come before the resource in the subject's sub item order.
     * Example: order [A, B, C, D], published {A, C, D}, resource D: A gives 1, B is skipped, C
     * gives 2, and the loop stops at D with 2. With no order info the result is 0. If the resource
     * is not in the order, the result is the count of all published items found there.
     */
    private static Integer calculateActiveTabIndex(List<SubjectSubItemInfo> publishItems, SubjectResourceMetaInfo metaInfo) {
        int result = 0;
        // Published ids go into a set, so each membership test in the loop costs constant time.
        Set<String> publishItemIds = publishItems.stream().map(SubjectSubItemInfo::getItemId).collect(Collectors.toSet());
        SubjectSubItemOrderInfo info = CommonConfBOManager.getBundle().subjectSubItemOrder().single(metaInfo.getSubjectId()).getInfo();
        if (info == null) {
            return result;
        }
        for (SubjectSubItemInfo subItem : info.getSubItems()) {
            if (metaInfo.getId().equals(subItem.getItemId())) {
                return result;
            }
            if (publishItemIds.contains(subItem.getItemId())) {
                result++;
            }
        }
        return result;
    }

    /**
     * Unlike the dashboard branch, this uses the first publish record found even when no BI entry
     * matches its task; in that case entryId stays unset. It sets no focusing widgets and no entry
     * title.
     */
    private static Optional<RetrievalResultDTO> buildWidgetRenderInfo(RerankResult.SelectedResult selectedResult) {
        SubjectResourceMetaInfo metaInfo = selectedResult.getDashboard();
        String widgetId = metaInfo.getId();
        String subjectId = metaInfo.getSubjectId();

        // item type 5 marks a widget inside a publish record
        Map<String, SubjectPublishRecordInfo> publishInfo = getPublishInfo(subjectId, widgetId, 5);
        if (publishInfo.isEmpty()) {
            return Optional.empty();
        }

        // HashMap iteration decides which record is "first" when the widget appears in several
        // publish records.
        return publishInfo.entrySet().stream().findFirst()
                .map(entry -> {
                    RetrievalPubWidgetResultDTO result = new RetrievalPubWidgetResultDTO();
                    result.setWidgetId(widgetId);
                    String taskId = entry.getKey();
                    Optional<Authority> entryByPublishTaskId = getEntryByPublishTaskId(taskId);
                    result.setPublishTaskId(taskId);
                    result.setActiveTabIndex(calculateActiveTabIndex(entry.getValue().getItems(), metaInfo));
                    entryByPublishTaskId
                            .ifPresent(authority -> result.setEntryId(authority.getId()));
                    result.setDisplayName(metaInfo.getName());
                    return result;
                });
    }

    // finds the published BI entry whose template id is the given publish task id
    public static Optional<Authority> getEntryByPublishTaskId(String taskId) {
        // Any exception while loading or matching is logged and reported as Optional.empty().
        // findAny means that when several entries share the template id, any one of them may be
        // returned.
        try {
            // The filter runs in memory over every published BI entry rather than as a database
            // restriction on the template id.
            List<Authority> allPublishBIResources = getAuthorities();

            return allPublishBIResources.stream()
                    .filter(i -> {
                        BiReportExpandRecord expandDataRecord = i.getExpandDataRecord(BiReportExpandRecord.class);
                        return expandDataRecord.getTemplateId().equals(taskId);
                    }).findAny();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RenderBIInfoHelper] get entry fail", e);
            return Optional.empty();
        }
    }

    /**
     * Loads every authority whose expandType is BI_PUBLISH_TYPE, and logs how long the query took.
     */
    private static List<Authority> getAuthorities() throws Exception {
        long start = System.currentTimeMillis();
        // The controller comes from the platform's scaffold database provider and is looked up
        // again on every call.
        DefaultAuthorityController authorityController =
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                        .getAuthorityContextProvider().getAuthorityController();

        List<Authority> authorities =
                authorityController.find(QueryFactory.create()
                        .addRestriction(RestrictionFactory.eq("expandType", BI_PUBLISH_TYPE))
                );

        // Logs the wall-clock time of the query at info level on every call, one line per publish
        // task checked by the callers.
        FineLoggerFactory.getLogger().info("[RenderBIInfoHelper] get authorities cost: {}ms", System.currentTimeMillis() - start);

        return authorities;
    }

    /**
     * Maps publish task id to record for each record that lists the resource under the given item
     * type; an unknown subject gives an empty map. Example: resource "r1", type 4, records t1 =
     * [(r1, 4)] and t2 = [(r1, 5)] give {t1}. A record listing the item twice is put twice under
     * the same key, so it still appears once.
     */
    public static Map<String, SubjectPublishRecordInfo> getPublishInfo(String subjectId, String resourceId, int resourceType) {
        Map<String, SubjectPublishRecordInfo> result = new HashMap<>();
        Optional<SubjectBO> subjectOpt = CommonConfBOManager.getBundle().subjects().fromId(subjectId);
        if (!subjectOpt.isPresent()) {
            return result;
        }
        Map<String, SubjectPublishRecordInfo> publishRecordInfos = subjectOpt.get().getPublishRecordInfos();
        for (Map.Entry<String, SubjectPublishRecordInfo> entry : publishRecordInfos.entrySet()) {
            SubjectPublishRecordInfo publishRecordInfo = entry.getValue();
            for (SubjectSubItemInfo itemInfo : publishRecordInfo.getItems()) {
                // Both the id and the type must match, so a record holding the same id under
                // another item type is not returned.
                if (itemInfo.getItemId().equals(resourceId) && itemInfo.getItemType() == resourceType) {
                    result.put(entry.getKey(), publishRecordInfo);
                }
            }
        }
        return result;
    }


    /**
     * Keeps only the results half of calculateReportDataWithWidgets. Results are keyed by report
     * widget id with inner widgets removed, and any failure gives an empty map.
     */
    public static Map<String, BIResult> calculateReportDataWithoutFilterWidgets(String reportId, String subjectId, Map<String, Object> conditions, UserAuthority userAuthority) {
        return calculateReportDataWithWidgets(reportId, subjectId, conditions, userAuthority).getResults();
    }


    /**
     * Converts the condition values into refer parameters and builds a report pool for VIEW access
     * with the user's authority. It then computes every widget preview through an export
     * generator. A missing report or any exception is logged and gives
     * ReportDataWithWidgets.empty().
     */
    public static ReportDataWithWidgets calculateReportDataWithWidgets(String reportId, String subjectId, Map<String, Object> conditions, UserAuthority userAuthority) {
        try {
            Hashtable<String, String[]> conditionParams = getConditionParams(conditions);

            Optional<ReportBean> optionalReportBean = ReportBeanUtils.getReportBean(reportId);
            if (!optionalReportBean.isPresent()) {
                FineLoggerFactory.getLogger().error("[DashboardBIInfoHelper] report absent, report id: {}", reportId);
                return ReportDataWithWidgets.empty();
            }

            ReportBean reportBean = optionalReportBean.get();
            FineReportPoolBean fineReportPoolBean = FineReportPoolBeanCreator.create(reportBean, userAuthority, FineReportEntryType.VIEW);
            FineReportPool reportPool = FineReportPoolFactory.templateFullPool(fineReportPoolBean);

            ExportParameter parameter = new ExportParameter();
            parameter.setUserAuthority(userAuthority);
            // Condition values reach the widgets only through these refer parameters, together
            // with the user's locale; getPreviewResult reads them back from the generator's bean.
            parameter.setParameters(new Parameters.Builder().setLocale(userAuthority.getInfo().userLocale()).setRefer(conditionParams).build());

            FineReportExportManager creator = new FineReportExportManager();
            ScheduleExportBean scheduleExportBean = creator.getScheduleExportBean(userAuthority, parameter, subjectId, reportBean, reportPool);
            // The generator must stay open while getBiResultMap runs, because each preview reads
            // its widgets and parameters; try-with-resources closes it after both maps are built.
            try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
                Map<String, BIResult> biResultMap = getBiResultMap(userAuthority, generator, reportPool);
                Map<String, BIResult> results = convertWithoutFilterWidget(biResultMap, reportBean);

                // Widget beans go through the same filtering and re-keying as the results, so both
                // maps use report widget ids. A widget whose preview failed still appears in the
                // widgets map.
                Map<String, WidgetBean> widgets = convertWithoutFilterWidget(generator.getWidgets(), reportBean);

                return new ReportDataWithWidgets(results, widgets);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DashboardBIInfoHelper] calculateReportDataWithWidgets error, dashboard id: {}", reportId);
            return ReportDataWithWidgets.empty();
        }
    }

    /**
     * Pairs the re-keyed results with the matching widget beans. The final fields hold the given
     * map references, and the constructor does not copy them.
     */
    public static class ReportDataWithWidgets {
        private final Map<String, BIResult> results;
        private final Map<String, WidgetBean> widgets;

        public ReportDataWithWidgets(Map<String, BIResult> results, Map<String, WidgetBean> widgets) {
            this.results = results;
            this.widgets = widgets;
        }

        /**
         * Both maps come from Collections.emptyMap(), which throws on put, so callers must not add
         * to the maps of an empty result.
         */
        public static ReportDataWithWidgets empty() {
            return new ReportDataWithWidgets(Collections.emptyMap(), Collections.emptyMap());
        }

        public Map<String, BIResult> getResults() {
            return results;
        }

        public Map<String, WidgetBean> getWidgets() {
            return widgets;
        }
    }

    /**
     * Submits one async preview per widget from the generator and keys each result by that
     * widget's id. Previews that return null are left out. getPreviewResult catches its own
     * exceptions, so one failing widget only drops its entry. join blocks the calling thread until
     * every future has completed.
     */
    public static Map<String, BIResult> getBiResultMap(UserAuthority userAuthority, TemplateImageExportGenerator generator, FineReportPool reportPool) {
        Map<String, WidgetBean> widgets = generator.getWidgets();

        // widget id -> result, filled concurrently
        Map<String, BIResult> result = new ConcurrentHashMap<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Map.Entry<String, WidgetBean> entry : widgets.entrySet()) {
            String widgetId = entry.getKey();
            WidgetBean widget = entry.getValue();

            CompletableFuture<Void> future = CompletableFuture.supplyAsync(
                            () -> getPreviewResult(userAuthority, generator, reportPool, widget),
                            widgetCalculateTreadPool.getExecutor()
                    )
                    .thenAccept(previewResult -> {
                        // ConcurrentHashMap rejects null values, so a failed preview must be
                        // skipped here rather than put.
                        if (previewResult != null) {
                            result.put(widgetId, previewResult);
                        }
                    });
            futures.add(future);
        }

        // wait until every widget has been calculated
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        return result;
    }

    /**
     * Changes the widget bean before running it: the page limit is adjusted by
     * WidgetSettingHelper, and ensureQueryInfo fills or prunes the measure tables. It returns the
     * executor adapter's preview result, or null after logging any exception; for table widgets
     * the measure tables are logged as well.
     */
    public static BIResult getPreviewResult(UserAuthority userAuthority, TemplateImageExportGenerator generator, FineReportPool reportPool, WidgetBean widget) {
        try {
            WidgetSettingHelper.modifyPageLimit(widget);
            ensureQueryInfo(widget, reportPool);
            return ConversationContext.getBean(WidgetExecutorServiceAdapter.class).getPreviewResult(widget, userAuthority, generator.getBean().getParameter().getParameters());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DashboardBIInfoHelper] calculate widget data error, widget id: {}", widget.getWid());
            if (widget instanceof TableWidgetBean) {
                FineLoggerFactory.getLogger().error("Widget measure tables: {}", ((TableWidgetBean) widget).getQueryInfo().getMeasureTables());
            }
        }
        return null;
    }

    /**
     * Builds two lookups from the report pool: field name to its table's engine type, and measure
     * value id to the measure config. A table widget's measure tables are then repaired with them.
     * Other widget types are left unchanged, although both lookups are still built.
     */
    private static void ensureQueryInfo(WidgetBean widget, FineReportPool reportPool) {
        List<MeasureFullConfigBean> measures = CollectionUtils.ensureNotNull(reportPool.getDataPool().getMeasures());
        Map<String, DashboardTableInfoResponseBean> tableMap = CollectionUtils.ensureNotNullMap(reportPool.getDataPool().getTables());
        Map<String, String> tableFieldEngineTypeMap = new HashMap<>();
        tableMap.values().forEach(table -> {
            String engineType = table.getEngineType();
            // A field name that occurs in several tables keeps the engine type of the table
            // visited last.
            table.getFields().forEach(field -> tableFieldEngineTypeMap.put(field.getName(), engineType));
        });
        Map<String, MeasureFullConfigBean> fieldIdToMeasureValueMap = measures.stream().collect(CollectionUtils.toMap(m -> m.getMeasureValue().getValue().getId(), Function.identity()));

        if (widget instanceof TableWidgetBean) {
            TableWidgetBean tableWidgetBean = (TableWidgetBean) widget;
            WidgetQueryInfoBean queryInfo = tableWidgetBean.getQueryInfo();
            Map<String, MeasureTableBean> measureTableMap = CollectionUtils.ensureNotNullMap(queryInfo.getMeasureTables());
            Map<String, MeasureTableBean> newMeasureTableMap = new HashMap<>();
            // Example: measure table "f1" has no engine type. If a pool table with engine type X
            // has a field named "f1", it gets X. Otherwise, if a measure's value id is "f1", it
            // gets that measure index's engine type. If neither exists it stays null and is
            // dropped below.
            measureTableMap.forEach((measureId, measureTable) -> {

                // fill a missing engine type from the table fields, otherwise from the measure pool
                if (measureTable.getEngineType() == null) {
                    if (tableFieldEngineTypeMap.containsKey(measureId)) {
                        measureTable.setEngineType(tableFieldEngineTypeMap.get(measureId));
                    } else {
                        measureTable.setEngineType(Optional.ofNullable(fieldIdToMeasureValueMap.get(measureId))
                                .map(MeasureFullConfigBean::getMeasureIndex)
                                .map(MeasureIndexBean::getEngineType)
                                .orElse(null));
                    }
                }

                // measure tables without an engine type are dropped
                if (measureTable.getEngineType() != null) {
                    newMeasureTableMap.put(measureId, measureTable);
                }
            });
            // Replacing the map on the query info makes the pruning last on the widget bean, which
            // is then passed to the executor.
            queryInfo.setMeasureTables(newMeasureTableMap);
        }
    }

    /**
     * Uses the same pool and export steps as calculateReportDataWithWidgets, but keeps results for
     * all widgets, filter widgets included. With isRealWidgetId true, the keys stay as the
     * generator produced them; with false, data widgets are re-keyed to report widget ids. A
     * missing report or any exception gives an immutable empty map.
     */
    public static Map<String, BIResult> calculateReportWidgetData(String reportId, String subjectId, Map<String, Object> conditions, UserAuthority userAuthority, boolean isRealWidgetId) {
        try {
            Hashtable<String, String[]> conditionParams = getConditionParams(conditions);
            Optional<ReportBean> reportBean = ReportBeanUtils.getReportBean(reportId);
            if (!reportBean.isPresent()) {
                FineLoggerFactory.getLogger().error("[DashboardBIInfoHelper] report absent, report id: {}", reportId);
                return Collections.emptyMap();
            }
            FineReportPoolBean fineReportPoolBean = FineReportPoolBeanCreator.create(reportBean.get(), userAuthority, FineReportEntryType.VIEW);
            FineReportPool reportPool = FineReportPoolFactory.templateFullPool(fineReportPoolBean);
            ExportParameter parameter = new ExportParameter();
            parameter.setUserAuthority(userAuthority);
            parameter.setParameters(new Parameters.Builder().setLocale(userAuthority.getInfo().userLocale()).setRefer(conditionParams).build());
            FineReportExportManager creator = new FineReportExportManager();
            ScheduleExportBean scheduleExportBean = creator.getScheduleExportBean(userAuthority, parameter, subjectId, reportBean.get(), reportPool);

            try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
                Map<String, BIResult> biResultMap = getBiResultMap(userAuthority, generator, reportPool);

                return convertAllResult(biResultMap, reportBean.get(), isRealWidgetId);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DashboardBIInfoHelper] calculateRealTimeData error, dashboard id: {}", reportId);
            return Collections.emptyMap();
        }
    }

    /**
     * Public entry to the generic filter and re-key for BIResult maps that were computed
     * elsewhere.
     */
    public static Map<String, BIResult> convertResultWithoutFilterWidget(Map<String, BIResult> widgetData, ReportBean reportBean) {
        return convertWithoutFilterWidget(widgetData, reportBean);
    }

    /**
     * Makes one pass over the report widgets. It records real id to report key for data widgets
     * and collects the report keys of inner widgets. It then drops entries keyed by an inner
     * widget's report key and renames the rest. Example: report {r1: data with real id w1, f1:
     * inner}; data {w1: a, f1: b, w9: c} gives {r1: a, w9: c}.
     */
    private static <T> Map<String, T> convertWithoutFilterWidget(Map<String, T> widgetData, ReportBean reportBean) {
        // real widget id -> report widget id
        Map<String, String> realWidgetIdToReportWidgetId = new HashMap<>();

        // ids of inner (filter) widgets, left out of the result
        Set<String> filterWidgetIds = new HashSet<>();

        Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
        reportWidgets.forEach((key, value) -> {
            value.accept(new ReportWidgetBeanVisitor<Void>() {
                @Override
                public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                    realWidgetIdToReportWidgetId.put(reportDataWidgetBean.getRealWidgetId(), key);
                    return null;
                }

                @Override
                public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                    filterWidgetIds.add(key);
                    return null;
                }
            });
        });
        return widgetData.entrySet().stream()
                .filter(entry -> !filterWidgetIds.contains(entry.getKey()))
                .collect(CollectionUtils.toMap(e -> realWidgetIdToReportWidgetId.getOrDefault(e.getKey(), e.getKey()), Map.Entry::getValue));
    }

    /**
     * With realWidgetId true the input map itself is returned. Otherwise, keys equal to a data
     * widget's real id become its report key, and all other keys, inner widgets included, pass
     * through unchanged.
     */
    private static Map<String, BIResult> convertAllResult(Map<String, BIResult> widgetData, ReportBean reportBean, boolean realWidgetId) {
        Map<String, String> realWidgetIdToReportWidgetId = getRealWidgetIdToReportWidgetId(reportBean);
        if (realWidgetId) {
            return widgetData;
        } else {
            return widgetData.entrySet().stream()
                    .collect(CollectionUtils.toMap(e -> realWidgetIdToReportWidgetId.getOrDefault(e.getKey(), e.getKey()), Map.Entry::getValue));
        }
    }

    @NotNull
    private static Map<String, String> getRealWidgetIdToReportWidgetId(ReportBean reportBean) {
        Map<String, String> realWidgetIdToReportWidgetId = new HashMap<>();
        Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
        reportWidgets.forEach((key, value) -> {
            value.accept(new ReportWidgetBeanVisitor<Void>() {
                @Override
                public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                    realWidgetIdToReportWidgetId.put(reportDataWidgetBean.getRealWidgetId(), key);
                    return null;
                }

                @Override
                public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                    return null;
                }
            });
        });
        return realWidgetIdToReportWidgetId;
    }


    /**
     * Each non-null value becomes a one-element array holding its toString(). Null values are
     * skipped, which also keeps them out of the Hashtable, since Hashtable rejects null values.
     * Example: {region: "East", qty: 5, x: null} gives {region: ["East"], qty: ["5"]}.
     */
    public static Hashtable<String, String[]> getConditionParams(Map<String, Object> conditions) {
        Hashtable<String, String[]> result = new Hashtable<>();
        for (Map.Entry<String, Object> entry : conditions.entrySet()) {
            Object value = entry.getValue();
            String[] params = new String[1];
            if (value != null) {
                params[0] = value.toString();
                result.put(entry.getKey(), params);
            }
        }
        return result;
    }

    /**
     * Collects the ids of the widgets controlled by the control widgets whose names appear in the conditions.
     *
     * @param dashboardResultDTO the retrieved dashboard with its conditions
     * @return the controlled widget ids
     */
    public static Set<String> getConditionControlWidgetIds(RetrievalPubDashboardResultDTO dashboardResultDTO) {
        String reportId = dashboardResultDTO.getReportId();
        Map<String, Object> conditions = dashboardResultDTO.getConditions();

        // Without conditions no widget can match by name, so the report is not loaded at all.
        if (CollectionUtils.isEmptyMap(conditions)) {
            return new HashSet<>();
        }

        Optional<ReportBean> reportBean = ReportBeanUtils.getReportBean(reportId);
        if (!reportBean.isPresent()) {
            return new HashSet<>();
        }

        Map<String, ReportWidgetBean> reportWidgets = reportBean.get().getReportWidgets();
        Set<String> nameMatchedWidgetIds = new HashSet<>();
        // A condition key must equal the widget's display name exactly, after tags are removed and
        // placeholders are filled. Data widgets can match here but contribute no ids later.
        reportWidgets.forEach((key, value) -> {
            String widgetName = getWidgetName(value);
            if (conditions.containsKey(widgetName)) {
                nameMatchedWidgetIds.add(key);
            }
        });

        return getConditionControlWidgetIds(reportWidgets, nameMatchedWidgetIds);
    }

    /**
     * Only inner widgets whose bean is an AbstractControlWidgetBean contribute. The sets from all
     * matched controls are merged, so overlapping ranges give each id once. For a range type other
     * than 2, every report key not listed is returned, including the control widget itself.
     * Example: keys {a, b, c, ctrl} with value [a] give {b, c, ctrl}.
     */
    private static Set<String> getConditionControlWidgetIds(Map<String, ReportWidgetBean> reportWidgets, Set<String> nameMatchedWidgetIds) {
        return nameMatchedWidgetIds.stream()
                .map(reportWidgets::get)
                .filter(Objects::nonNull)
                .map(w -> w.accept(new ReportWidgetBeanVisitor<Set<String>>() {
                    @Override
                    public Set<String> visit(ReportDataWidgetBean reportDataWidgetBean) {
                        return Collections.emptySet();
                    }

                    @Override
                    public Set<String> visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                        WidgetBean widgetBean = reportInnerWidgetBean.getWidgetBean();
                        if (widgetBean instanceof AbstractControlWidgetBean) {
                            ControlRangeBean controlRange = ((AbstractControlWidgetBean) widgetBean).getControlRange();
                            // type 2: the listed widgets are controlled; otherwise all but the listed ones
                            if (controlRange.getType() == 2) {
                                return new HashSet<>(controlRange.getValue());
                            } else {
                                return reportWidgets.keySet().stream().filter(id -> !controlRange.getValue().contains(id)).collect(Collectors.toSet());
                            }
                        } else {
                            return Collections.emptySet();
                        }
                    }
                }))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
