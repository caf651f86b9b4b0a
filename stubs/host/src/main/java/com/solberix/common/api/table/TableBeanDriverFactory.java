package com.solberix.common.api.table;

import com.solberix.burger.api.bean.configuration.table.AnalysisTableBean;
import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.vo.table.TableVO;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;

import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's TableBeanDriverFactory, with only the members the plug-in calls.
 */
public class TableBeanDriverFactory {
    private static final TableBeanDriverFactory INSTANCE = new TableBeanDriverFactory();

    public static TableBeanDriverFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The driver that turns a table bean of the given type into its full configuration.
     */
    public TableBeanDriver getDriver(int tableType) {
        return TableBeanDriver.DEFAULT;
    }

    public interface TableBeanDriver {
        /**
         * Keeps the bean's name and its operators as an analysis data source.
         */
        TableBeanDriver DEFAULT = tableBean -> {
            TableVO table = new TableVO();
            table.setName(tableBean.getName());
            TableAnalysisDataSourceConfigVO dataSource = new TableAnalysisDataSourceConfigVO();
            dataSource.setOperatorBeans(tableBean.getOperators() == null ? new ArrayList<>() : new ArrayList<>(tableBean.getOperators()));
            TableFullConfigVO fullConfigVO = new TableFullConfigVO();
            fullConfigVO.setTable(table);
            fullConfigVO.setDataSource(dataSource);
            fullConfigVO.setOriginDataSources(new ArrayList<>());
            return fullConfigVO;
        };

        TableFullConfigVO toFullConfigVO(AnalysisTableBean tableBean);
    }
}
