package com.solberix.common.api.helper;

import com.solberix.burger.api.bean.configuration.table.AnalysisTableBean;
import com.solberix.burger.api.request.configuration.table.etl.StringFilterValueRequestItem;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.foundation.utils.ServiceFieldIdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisTableServiceHelper, with only the members the plug-in calls.
 */
public class AnalysisTableServiceHelper {
    /**
     * A field id of a table: the table name and the field name joined by an underscore.
     */
    public static String createFieldId(String tableName, String fieldName) {
        return ServiceFieldIdUtils.createFineFieldId(tableName, fieldName);
    }

    /**
     * The row limit for an analysis edit preview. The stand-in engine does not limit rows: -1.
     */
    public static int getAnalysisEditRowLimit(int limitType) {
        return -1;
    }

    /**
     * A temporary analysis table over the base table, with no operators yet.
     */
    public static AnalysisTableBean createAnalysisTableBeanForDataWhenEdit(String id, String name, String baseTableName, int type,
                                                                          Object parent, List<FieldVO> fields, UserAuthority userAuthority) {
        AnalysisTableBean tableBean = new AnalysisTableBean();
        tableBean.setName(name);
        tableBean.setType(type);
        tableBean.setOperators(new ArrayList<>());
        return tableBean;
    }

    /**
     * The data source with a keyword filter on the field. The stand-in engine applies no filter,
     * so the operators stay as they are.
     */
    public static TableAnalysisDataSourceConfigVO getFilterFieldAddedTableWithKeywordMatch(TableAnalysisDataSourceConfigVO config, String fieldId, int fieldType,
                                                                                         StringFilterValueRequestItem options, boolean needHandleNullValue) {
        return config;
    }

    public static TableAnalysisDataSourceConfigVO getFilterFieldAddedTableWithKeywordJustContain(TableAnalysisDataSourceConfigVO config, String fieldId, int fieldType,
                                                                                               StringFilterValueRequestItem options, boolean needHandleNullValue) {
        return config;
    }
}
