package com.solberix.common.api.helper;

import com.solberix.burger.api.bean.configuration.table.AnalysisTableBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.GroupBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.ConfSelectBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.field.ConfSelectBeanItem;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.DimensionValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.GroupValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.ViewBean;
import com.solberix.burger.api.request.configuration.table.etl.StringFilterValueRequestItem;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.foundation.utils.ServiceFieldIdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
     * A temporary analysis table over the base table: its first operator selects the fields from
     * the base table.
     */
    public static AnalysisTableBean createAnalysisTableBeanForDataWhenEdit(String id, String name, String baseTableName, int type,
                                                                          Object parent, List<FieldVO> fields, UserAuthority userAuthority) {
        AnalysisTableBean tableBean = new AnalysisTableBean();
        tableBean.setName(name);
        tableBean.setType(type);
        ConfSelectBean select = new ConfSelectBean();
        select.setTableName(baseTableName);
        select.setValue(new LinkedHashMap<>());
        fields.forEach(field -> select.getValue().put(field.getName(), new ConfSelectBeanItem()));
        tableBean.setOperators(new ArrayList<>(Collections.singletonList(select)));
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

    /**
     * The data source with the values of the field: its rows grouped by the field. The stand-in
     * engine applies no keyword filter.
     */
    public static TableAnalysisDataSourceConfigVO getFilterFieldAddedTableWithKeywordJustContain(TableAnalysisDataSourceConfigVO config, String fieldId, int fieldType,
                                                                                               StringFilterValueRequestItem options, boolean needHandleNullValue) {
        DimensionValueBean dimension = new DimensionValueBean();
        dimension.setId(fieldId);
        dimension.setName(fieldId);
        dimension.setFieldType(fieldType);
        ViewBean view = new ViewBean();
        view.setDimension(Collections.singletonList(fieldId));
        GroupValueBean groupValue = new GroupValueBean();
        groupValue.setView(view);
        groupValue.setDimensions(new LinkedHashMap<>(Collections.singletonMap(fieldId, dimension)));
        GroupBean group = new GroupBean();
        group.setValue(groupValue);
        TableAnalysisDataSourceConfigVO grouped = new TableAnalysisDataSourceConfigVO();
        grouped.setLimitType(config.getLimitType());
        grouped.setOperatorBeans(new ArrayList<>(config.getOperatorBeans()));
        grouped.getOperatorBeans().add(group);
        return grouped;
    }
}
