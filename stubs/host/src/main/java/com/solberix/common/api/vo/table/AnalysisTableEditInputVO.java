package com.solberix.common.api.vo.table;

import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;

import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisTableEditInputVO, with only the members the plug-in calls.
 */
public class AnalysisTableEditInputVO {
    private TableAnalysisDataSourceConfigVO dataSourceConfig;
    private List<Object> originDataSources;
    private long currentSourceVersion;

    public TableAnalysisDataSourceConfigVO getDataSourceConfig() {
        return dataSourceConfig;
    }

    public AnalysisTableEditInputVO setDataSourceConfig(TableAnalysisDataSourceConfigVO dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
        return this;
    }

    public List<Object> getOriginDataSources() {
        return originDataSources;
    }

    public AnalysisTableEditInputVO setOriginDataSources(List<Object> originDataSources) {
        this.originDataSources = originDataSources;
        return this;
    }

    public long getCurrentSourceVersion() {
        return currentSourceVersion;
    }

    public AnalysisTableEditInputVO setCurrentSourceVersion(long currentSourceVersion) {
        this.currentSourceVersion = currentSourceVersion;
        return this;
    }
}
