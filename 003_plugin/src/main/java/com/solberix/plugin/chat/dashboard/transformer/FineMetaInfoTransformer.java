/*
 * Converts learning resources into the meta-info records the chat feature consumes, handling only
 * widget and dashboard resources. transform splits the input by type and sends each group down its
 * own path. Dashboards are loaded by id, their real and report-internal widgets are each run
 * through one ReportWidgetMetaInfoTransformer, and their combination groupings are added.
 * Standalone widgets are loaded by id and run through a transformer with no report data. Each path
 * drops resources whose stored configuration or matching input bean cannot be found.
 */
package com.solberix.plugin.chat.dashboard.transformer;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.structure.dashboard.report.ReportIndex;
import com.solberix.common.api.structure.dashboard.widget.WidgetConfig;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.ReportConfigConvert;
import com.solberix.common.impl.cell.dashboard.helper.WidgetConfigConvert;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.combine.CombineWidgetBean;
import com.solberix.plugin.chat.dashboard.bean.LearningResourceBean;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.meta.WidgetAssociation;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.chat.dashboard.transformer.widget.ReportWidgetMetaInfoTransformer;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * 用于将读取的资源信息转换为供chatBI使用的信息格式
 */
@AutoBind
public class FineMetaInfoTransformer implements MetaInfoTransformer {
    
    /**
     * Widget results come before dashboard results in the returned list, even though dashboards
     * are converted first. Resources of any other type are dropped, so an input with only other
     * types returns an empty list.
     */
    @Override
    public List<SubjectResourceMetaInfo> transform(List<LearningResourceBean> resourceBeans) {
        // 按照资源类型进行分类，选择出可以被fine chat所识别的类别
        // widget目前不进行视图信息获取
        Map<SubjectResourceType, List<LearningResourceBean>> groupedResources =
                resourceBeans.stream()
                        .filter(resource -> resource.getResourceType() == SubjectResourceType.WIDGET
                                || resource.getResourceType() == SubjectResourceType.DASHBOARD)
                        .collect(Collectors.groupingBy(LearningResourceBean::getResourceType));
        // getOrDefault gives an empty list when no resource of that type was present, so both
        // transform paths can run without a null check.
        List<LearningResourceBean> widgetResources =
                groupedResources.getOrDefault(SubjectResourceType.WIDGET, Collections.emptyList());
        List<LearningResourceBean> reportResources =
                groupedResources.getOrDefault(SubjectResourceType.DASHBOARD, Collections.emptyList());
        List<SubjectResourceMetaInfo> transformedReports = transformReports(reportResources);
        List<SubjectResourceMetaInfo> transformedWidgets = transformWidgets(widgetResources);
        return Stream.concat(transformedWidgets.stream(), transformedReports.stream()).collect(Collectors.toList());
    }
    
    /**
     * Builds one DASHBOARD record for each requested report that is found in configuration, has an
     * owning subject, and matches an input bean by report id. Reports failing any of these checks
     * are left out without error. Output order follows the iteration order of the map returned by
     * reportFromId.
     */
    private List<SubjectResourceMetaInfo> transformReports(final List<LearningResourceBean> reports) {
        List<String> reportIds = reports.stream()
                .map(LearningResourceBean::getId)
                .collect(Collectors.toList());
        List<SubjectResourceMetaInfo> subjectResourceMetaInfos = new ArrayList<>();
        // 根据ID进行从配置文件的读取
        Map<String, Optional<ReportBO>> reportBOMap = CommonConfBOManager.getBundle().reports().reportFromId(reportIds);
        // A report id with no stored configuration yields an empty Optional and is skipped.
        for (Optional<ReportBO> optionalReportBO : reportBOMap.values()) {
            if (optionalReportBO.isPresent()) {
                ReportBO reportBO = optionalReportBO.get();
                ReportIndex index = reportBO.getIndex();
                Optional<SubjectBO> optionalSubjectBO = reportBO.getBelongSubject();
                if (!optionalSubjectBO.isPresent()) {
                    // 没有所属业务包数据，直接略过
                    continue;
                }
                ReportConfigBundleVO vo = ReportConfigConvert.toVO(reportBO.getConfig());
                // 获得Config的VO对象
                ReportBean config = vo.getConfig();
                // 配置对于配置表中widget的转换器
                ReportWidgetMetaInfoTransformer reportWidgetMetaInfoTransformer = getReportWidgetMetaInfoTransformer(reportBO, optionalSubjectBO.get(), config);
                // 首先添加当前报表所引用的真实控件
                Set<String> realWidgetIds = reportBO.getWidgets();
                // Both add steps below write into this one list, so a report's widget infos hold
                // its real widgets first and then its report-internal widgets.
                List<WidgetMetaInfo> widgetMetaInfoList = new ArrayList<>();
                addWidgetMetas(realWidgetIds, widgetMetaInfoList, reportWidgetMetaInfoTransformer);
                // 将当前报表中所引用的所有筛选控件加入
                addFilterWidgetMetas(config, widgetMetaInfoList, reportWidgetMetaInfoTransformer);
                // The input bean is matched on the index's report id rather than on the key of
                // reportBOMap. If no bean matches, the report is built up to this point and then
                // discarded.
                Optional<LearningResourceBean> learningReportBeanOptional = reports.stream()
                        .filter(r -> StringUtils.equals(r.getId(), index.getReportId()))
                        .findAny();
                if (learningReportBeanOptional.isPresent()) {
                    SubjectResourceMetaInfo.Builder builder = new SubjectResourceMetaInfo.Builder();
                    LearningResourceBean learningReportBean = learningReportBeanOptional.get();
                    List<WidgetAssociation> combinationAssociations = buildCombinationAssociations(config);
                    // name comes from the stored report index, while title, path list and tags
                    // come from the input bean.
                    SubjectResourceMetaInfo subjectResourceMetaInfo = builder
                            .id(learningReportBean.getId())
                            // 注意： 此处资源类型设置为DASHBOARD
                            .resourceType(SubjectResourceType.DASHBOARD)
                            .subjectId(learningReportBean.getSubjectId())
                            .subjectName(learningReportBean.getSubjectName())
                            .name(index.getName())
                            .title(learningReportBean.getTitle())
                            .pathList(learningReportBean.getPathList())
                            .widgetInfos(widgetMetaInfoList)
                            .widgetAssociationList(combinationAssociations)
                            .tags(learningReportBean.getTags())
                            .build();
                    subjectResourceMetaInfos.add(subjectResourceMetaInfo);
                }
            }
        }
        return subjectResourceMetaInfos;
    }
    
    /**
     * Computes the data for every widget of the report once, up front, passing an empty map and
     * true. It uses an authority from UserAuthorityUtil rather than the current caller's. The
     * real-to-report id map lets the transformer look up this data for a real widget.
     */
    @NotNull
    private static ReportWidgetMetaInfoTransformer getReportWidgetMetaInfoTransformer(ReportBO reportBO, SubjectBO subjectBO,
                                                                                      ReportBean config) {
        UserAuthority userAuthority = UserAuthorityUtil.constructNotDefaultAdminAuthority();
        Map<String, BIResult> reportWidgetIdToData = DashboardBIInfoHelper.calculateReportWidgetData(reportBO.getId(), subjectBO.getId(),
                Collections.emptyMap(), userAuthority, true);
        Map<String, String> realWidgetIdToReportWidgetId = getRealWidgetIdToReportWidgetId(config);
        return new ReportWidgetMetaInfoTransformer(reportWidgetIdToData, realWidgetIdToReportWidgetId, userAuthority);
    }
    
    /**
     * Inverts the report's widget map for data widgets only. Each real widget id maps to the key
     * of the report widget that shows it. If two data widgets point at the same real widget, only
     * the one written last is kept.
     */
    @NotNull
    private static Map<String, String> getRealWidgetIdToReportWidgetId(ReportBean config) {
        Map<String, String> realWidgetIdToReportWidgetId = new HashMap<>();
        for (Map.Entry<String, ReportWidgetBean> reportIdToWidgetBean : config.getReportWidgets().entrySet()) {
            ReportWidgetBean value = reportIdToWidgetBean.getValue();
            if (value instanceof ReportDataWidgetBean) {
                realWidgetIdToReportWidgetId.put(((ReportDataWidgetBean) value).getRealWidgetId(), reportIdToWidgetBean.getKey());
            }
        }
        return realWidgetIdToReportWidgetId;
    }
    
    /**
     * Stored widgets that cannot be found are skipped, so the list may gain fewer entries than
     * there are ids.
     */
    private void addWidgetMetas(Set<String> reportWidgetIds, List<WidgetMetaInfo> widgetMetaInfoList,
                                ReportWidgetMetaInfoTransformer reportWidgetMetaInfoTransformer) {
        for (Optional<WidgetBO> optionalWidgetBO : CommonConfBOManager.getBundle().widgets().widgetFromId(reportWidgetIds).values()) {
            if (optionalWidgetBO.isPresent()) {
                WidgetBO widgetBO = optionalWidgetBO.get();
                WidgetConfigBundleVO widgetConfigBundleVO = WidgetConfigConvert.toVO(widgetBO.getConfig());
                WidgetMetaInfo widgetMetaInfo = widgetConfigBundleVO
                        .getConfig()
                        .accept(reportWidgetMetaInfoTransformer);
                widgetMetaInfoList.add(widgetMetaInfo);
            }
        }
    }
    
    /**
     * Report-internal widgets carry their own WidgetBean inside the report config, so they are
     * visited directly without a configuration lookup. Any other report widget kind is ignored
     * here.
     */
    private void addFilterWidgetMetas(ReportBean config, List<WidgetMetaInfo> widgetMetaInfoList, ReportWidgetMetaInfoTransformer reportWidgetMetaInfoTransformer) {
        for (ReportWidgetBean reportWidgetBean : config.getReportWidgets().values()) {
            if (reportWidgetBean instanceof ReportInnerWidgetBean) {
                WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();
                WidgetMetaInfo widgetMetaInfo = widgetBean.accept(reportWidgetMetaInfoTransformer);
                widgetMetaInfoList.add(widgetMetaInfo);
            }
        }
    }
    
    /**
     * 构造组件关联，当前仅包含组合图这一类型
     */
    private List<WidgetAssociation> buildCombinationAssociations(ReportBean config) {
        List<WidgetAssociation> associations = new ArrayList<>();
        for (ReportWidgetBean reportWidgetBean : config.getReportWidgets().values()) {
            if (!(reportWidgetBean instanceof ReportInnerWidgetBean)) {
                continue;
            }
            WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();
            if (!(widgetBean instanceof CombineWidgetBean)) {
                continue;
            }
            List<String> childIds = new ArrayList<>(((CombineWidgetBean) widgetBean).getWidgets().keySet());
            if (!childIds.isEmpty()) {
                WidgetAssociation association = new WidgetAssociation();
                association.setWidgetIds(childIds);
                association.setAssociationType(WidgetAssociation.WidgetAssociationType.COMBINATION);
                associations.add(association);
            }
        }
        return associations;
    }
    
    /**
     * Builds one WIDGET record per input id whose widget configuration exists and which matches an
     * input bean. The loop runs over the input ids in order, so a duplicated input id gives
     * duplicated records.
     */
    private List<SubjectResourceMetaInfo> transformWidgets(final List<LearningResourceBean> learningResourceBeans) {
        List<String> widgetIds = learningResourceBeans.stream()
                .map(LearningResourceBean::getId)
                .collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two loaded configs report the same
        // widget id. Missing widgets are filtered out here, and the null check below skips them.
        Map<String, WidgetConfig> widgetConfigs = CommonConfBOManager.getBundle().widgets()
                .widgetFromId(widgetIds)
                .values()
                .stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(WidgetBO::getConfig)
                .collect(Collectors.toMap(WidgetConfig::getWidgetId, Function.identity()));
        List<SubjectResourceMetaInfo> widgetmetainfolist = new ArrayList<>();
        for (String widgetId : widgetIds) {
            WidgetConfig widgetConfig = widgetConfigs.get(widgetId);
            if (widgetConfig == null) {
                continue;
            }
            WidgetBean widgetBean = WidgetConfigConvert.toVO(widgetConfig).getConfig();
            // 此处为widget，没有组件数据传入空，没有真实控件id与报表控件id的映射传入空
            WidgetMetaInfo widgetMetaInfo = widgetBean.accept(new ReportWidgetMetaInfoTransformer(Collections.emptyMap(),
                    Collections.emptyMap()));
            // A lambda parameter captured from the loop. The lookup always finds a bean when
            // widgetId came from learningResourceBeans, so the check below only guards the
            // Optional.
            Optional<LearningResourceBean> learningResourceBeanOptional = learningResourceBeans.stream()
                    .filter((LearningResourceBean t) -> {
              return StringUtils.equals(t.getId(), widgetId);
            })
                    .findAny();
            if (learningResourceBeanOptional.isPresent()) {
                LearningResourceBean learningResourceBean = learningResourceBeanOptional.get();
                SubjectResourceMetaInfo.Builder builder = new SubjectResourceMetaInfo.Builder();
                // The id comes from the widget bean's wid rather than the input bean's id. Name,
                // title and path list are not set for widget records.
                SubjectResourceMetaInfo widgetResourceMetaInfo = builder
                        .id(widgetBean.getWid())
                        .subjectId(learningResourceBean.getSubjectId())
                        .subjectName(learningResourceBean.getSubjectName())
                        .widgetInfos(Collections.singletonList(widgetMetaInfo))
                        // 注意： 此处资源类型与DASHBOARD不同，为控件WIDGET
                        .resourceType(SubjectResourceType.WIDGET)
                        .tags(learningResourceBean.getTags())
                        .build();
                widgetmetainfolist.add(widgetResourceMetaInfo);
            }
        }
        return widgetmetainfolist;
    }
    
}
