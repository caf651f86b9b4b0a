/*
 * Serves dashboard data by adapting report configuration and widget-pool calls.
 * getReportDashboardInfo loads a report's full view config and joins its widgets to its report
 * widgets by real widget id, listing charts with a report-level id and title, plus controller
 * widgets as filters. getFineWidgetPoolWithCondition fetches a report widget pool, parses the
 * report config JSON inside it, replaces the global filter with the given conditions and writes
 * the JSON back into that same pool. Preview data is a BIResult from DashboardReportAssistant
 * serialized to JSON, while the other three methods rethrow any exception wrapped in
 * RuntimeException.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.ReportGlobalFilter;
import com.solberix.dashboard.api.bean.report.widget.FineWidgetPool;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBeanVisitor;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.WidgetCBBService;
import com.solberix.dashboard.impl.helper.pool.cbb.FineWidgetPoolBean;
import com.solberix.dashboard.impl.helper.pool.cbb.FineWidgetPoolBeanCreator;
import com.solberix.dashboard.impl.service.WidgetCBBServiceImpl;
import com.solberix.dashboard.impl.service.report.access.DashboardOpenParamUtils;
import com.solberix.dashboard.utils.TableBeanUtils;
import com.solberix.plugin.chat.dashboard.dto.report.ReportDashboardInfoDTO;
import com.solberix.plugin.chat.dashboard.report.DashboardReportAssistant;
import com.solberix.plugin.chat.dashboard.service.DashboardDataService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.utils.JacksonUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineDashboardDataService implements DashboardDataService {
    
    private final WidgetCBBService widgetCBBService = new WidgetCBBServiceImpl();
    /**
     * Looked up from ConversationContext during field initialization, so the assistant bean must
     * be resolvable by the time this service is constructed.
     */
    private final DashboardReportAssistant dashboardReportAssistant = ConversationContext.getBean(DashboardReportAssistant.class);
    
    public FineDashboardDataService() {
    }
    
    /**
     * Returns null when the report config has no widget map; otherwise one chart entry per
     * WidgetBean in the map's iteration order, then the filters. A chart's report widget id and
     * title stay null when no ReportDataWidgetBean refers to its wid.
     */
    @Override
    public ReportDashboardInfoDTO getReportDashboardInfo(String reportId, UserAuthority userAuthority) {
        try {
            ReportConfigBundleVO vo = DashboardOpenParamUtils.getFullReportConfig(reportId, FineReportEntryType.VIEW);
            
            ReportBean reportBean = vo.getConfig();
            // The loop below looks both maps up by WidgetBean.getWid, so a chart is matched only
            // when some data widget's real widget id equals its wid; both maps tolerate a null
            // report widget map.
            Map<String, String> realWidgetIdToReportWidgetId = getRealWidgetIdToReportWidgetId(reportBean);
            Map<String, String> realWidgetIdToWidgetTitle = getRealWidgetIdToWidgetTitle(reportBean);
            if (reportBean.getWidgets() == null) {
                return null;
            }

            ReportDashboardInfoDTO reportDashboardInfoDTO = new ReportDashboardInfoDTO();
            reportDashboardInfoDTO.setId(reportId);
            for (Map.Entry<String, WidgetBean> entry : reportBean.getWidgets().entrySet()) {
                WidgetBean widgetBean = entry.getValue();
                // Example: a report widget under key r1 that is a data widget with real widget id
                // w7 and title Sales gives the chart with wid w7 the report widget id r1 and the
                // title Sales.
                reportDashboardInfoDTO.getChartWidgets().add(
                        new ReportDashboardInfoDTO.ReportDashboardChartWidgetInfoDTO(
                                widgetBean.getWid(),
                                realWidgetIdToReportWidgetId.get(widgetBean.getWid()),
                                widgetBean.getName(),
                                realWidgetIdToWidgetTitle.get(widgetBean.getWid()),
                                widgetBean.getType()
                        ));
            }
            
            // get filter widget
            if(reportBean.getReportWidgets() != null){
                for(Map.Entry<String, ReportWidgetBean> entry : reportBean.getReportWidgets().entrySet()){
                    ReportWidgetBean reportWidgetBean = entry.getValue();
                    // The instanceof test guards the cast; data widgets never count as filters,
                    // and only inner widgets whose wrapped type TableBeanUtils reports as a
                    // controller are listed.
                    if(reportWidgetBean instanceof ReportInnerWidgetBean && TableBeanUtils.isController(((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean().getType())){
                        WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();
                        reportDashboardInfoDTO.getFilterWidgets().add(
                                new ReportDashboardInfoDTO.ReportDashboardFilterWidgetInfoDTO(
                                        widgetBean.getWid(),
                                        widgetBean.getName(),
                                        widgetBean.getType()
                                ));
                    }
                }
            }

            return reportDashboardInfoDTO;
        } catch (Exception e) {
            // Every failure, checked or unchecked, leaves as a RuntimeException carrying the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each data widget's real widget id to its key in the report widget map, while inner
     * widgets add nothing. A null report widget map gives an empty map. If two data widgets share
     * a real widget id, whichever the map iterates last wins.
     */
    @NotNull
    private static Map<String, String> getRealWidgetIdToReportWidgetId(ReportBean reportBean) {
        Map<String, String> realWidgetIdToReportWidgetId = new HashMap<>();
        Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
        if(reportWidgets == null){
            return realWidgetIdToReportWidgetId;
        }
        reportWidgets.forEach((key, value) -> value.accept(new ReportWidgetBeanVisitor<Void>() {
            @Override
            public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                realWidgetIdToReportWidgetId.put(reportDataWidgetBean.getRealWidgetId(), key);
                return null;
            }

            @Override
            public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                return null;
            }
        }));
        return realWidgetIdToReportWidgetId;
    }

    /**
     * Same traversal as the id lookup, but it stores each data widget's title, so a null title
     * still yields a present key with a null value.
     */
    @NotNull
    private static Map<String, String> getRealWidgetIdToWidgetTitle(ReportBean reportBean) {
        Map<String, String> realWidgetIdToWidgetTitle = new HashMap<>();
        Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
        if(reportWidgets == null){
            return realWidgetIdToWidgetTitle;
        }
        reportWidgets.forEach((key, value) -> value.accept(new ReportWidgetBeanVisitor<Void>() {
            @Override
            public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                realWidgetIdToWidgetTitle.put(reportDataWidgetBean.getRealWidgetId(), reportDataWidgetBean.getTitle());
                return null;
            }

            @Override
            public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                return null;
            }
        }));
        return realWidgetIdToWidgetTitle;
    }
    
    /**
     * Returns the same pool object the widget service produced, with its report config rewritten
     * so the given conditions become the report's global filter parameters. conditions must not be
     * null, since it is iterated without a check.
     */
    @Override
    public FineWidgetPool getFineWidgetPoolWithCondition(String reportId, Map<String, String> conditions, HttpServletRequest request, UserAuthority userAuthority) {
        try {
            FineWidgetPoolBean bean = FineWidgetPoolBeanCreator.createReportWidget(request, reportId, userAuthority);
            FineWidgetPool pool = this.widgetCBBService.getReportWidgetConfPool(bean);
            String reportConfJson = pool.getCustomPool().getReportConf();
            ReportBean reportBean = (ReportBean) JacksonUtils.fromJsonWithoutException(reportConfJson, ReportBean.class);
            
            // 重新封装 condition 信息
            Map<String, String> conditionParams = new HashMap<>();
            // Entries with null values are dropped. Example: {region=east, year=null} becomes the
            // parameter map {region=east}.
            for (Map.Entry<String, String> entry : conditions.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(value != null) {
                    conditionParams.put(key, value);
                }
            }
            // report bean 的 condition
            ReportGlobalFilter reportGlobalFilter = new ReportGlobalFilter();
            reportGlobalFilter.setParameter(conditionParams);
            // A fresh ReportGlobalFilter replaces whatever filter the parsed config had, so
            // earlier filter settings are not merged.
            reportBean.setFilter(reportGlobalFilter);
            
            // refill config
            String reportConfJsonModify = JacksonUtils.toJsonWithoutException(reportBean);
            // The pool carries the config only as a JSON string, so without this write-back the
            // edited bean would be discarded and the returned pool would still hold the unfiltered
            // config.
            pool.getCustomPool().setReportConf(reportConfJsonModify);
            
            return pool;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Builds an environment pool from the request and authority alone, with no report id and no
     * config rewrite.
     */
    @Override
    public FineWidgetPool getFineWidgetBasicPool(HttpServletRequest request, UserAuthority userAuthority) {
        try {
            FineWidgetPoolBean bean = FineWidgetPoolBeanCreator.create(request, userAuthority);
            return this.widgetCBBService.getWidgetEnvPool(bean);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Looks the chart up through DashboardReportAssistant by report id and widget name, then
     * serializes the BIResult with CopilotUtils.write; failures here propagate unwrapped.
     */
    @Override
    public String getDashboardWidgetPreviewData(String reportId, String widgetId, String widgetName, Map<String, Object> conditions, UserAuthority userAuthority) {
        
        // 获取数据
        BIResult widgetPreviewData = dashboardReportAssistant.getDashboardChartResult(reportId, widgetName, conditions, userAuthority);
        
        // 封装数据
        String widgetPreviewDataJson = CopilotUtils.write(widgetPreviewData);
        
        return widgetPreviewDataJson;
    }
}
