package com.solberix.common.impl.helper.vo;

import com.solberix.common.api.structure.table.datasource.ConfAnalysisDataSourceInfo;
import com.solberix.common.api.structure.table.datasource.DataSourceInfo;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;

import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's TableVOBuildHelper, with only the members the plug-in calls.
 */
public class TableVOBuildHelper {
    /**
     * An analysis data source keeps its operators; any other source gives a plain data source.
     */
    public static DataSourceInfo convert(Object dataSourceVO) {
        if (dataSourceVO instanceof TableAnalysisDataSourceConfigVO) {
            ConfAnalysisDataSourceInfo info = new ConfAnalysisDataSourceInfo();
            info.setOperatorBeans(new ArrayList<>(((TableAnalysisDataSourceConfigVO) dataSourceVO).getOperatorBeans()));
            return info;
        }
        return new DataSourceInfo();
    }
}
