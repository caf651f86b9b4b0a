package host;

import com.solberix.base.tuple.Pair;
import com.solberix.burger.api.bean.configuration.table.etl.operator.GroupBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.ConfSelectBean;
import com.solberix.common.api.cell.EngineCellProvider;
import com.solberix.common.api.cell.context.AnalysisEditCalculateContext;
import com.solberix.common.api.cell.engine.AnalysisEditCalculateCell;
import com.solberix.common.api.cell.engine.AnalysisEditConfCell;
import com.solberix.common.api.cell.engine.TableConfigCell;
import com.solberix.common.api.result.BIDetailCell;
import com.solberix.common.api.result.BIDetailResult;
import com.solberix.common.api.vo.table.AnalysisTableEditInputVO;
import com.solberix.common.api.vo.table.TableFieldsVO;
import com.solberix.common.api.vo.table.TableVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.foundation.utils.ServiceFieldIdUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI engine's analysis-table edit cells over the sample data set
 * (host.SampleData). The conf cell answers the fields of the sample table; the calculate cell
 * answers the values of a field of an analysis table over it (the field its group operator groups
 * by, AnalysisTableServiceHelper) with their row counts, most rows first, then by value. A user
 * without rights to the sample data set gets no fields and no values. The engine's table cell finds
 * the sample table. The cells' other questions get neutral answers (host.NeutralStandIn).
 */
public final class SampleEditCells {

    public static final AnalysisEditConfCell CONF = (tableNames, userAuthority) -> {
        Map<String, Optional<TableFieldsVO>> fieldInfo = new HashMap<>();
        for (String tableName : tableNames) {
            TableFieldsVO fields = null;
            if (SampleData.get().isTable(tableName) && FineSubjectServiceImpl.mayRead(userAuthority)) {
                fields = new TableFieldsVO();
                fields.setFields(new ArrayList<>());
                for (SampleData.Field field : SampleData.get().getFields()) {
                    FieldVO fieldVO = new FieldVO();
                    fieldVO.setId(field.getId());
                    fieldVO.setName(field.getColumn());
                    fieldVO.setType(SampleEngineTableService.typeCode(field.getKind()));
                    fields.getFields().add(fieldVO);
                }
            }
            fieldInfo.put(tableName, Optional.ofNullable(fields));
        }
        return fieldInfo;
    };

    public static final AnalysisEditCalculateCell CALCULATE = (AnalysisEditCalculateCell) Proxy.newProxyInstance(
            AnalysisEditCalculateCell.class.getClassLoader(), new Class<?>[]{AnalysisEditCalculateCell.class},
            (proxy, method, args) -> "getAnalysisTableColumnData".equals(method.getName())
                    ? Pair.of(columnData((AnalysisTableEditInputVO) args[1], (AnalysisEditCalculateContext) args[2]), Collections.emptyList())
                    : NeutralStandIn.neutralValue(method.getReturnType()));

    public static final EngineCellProvider ENGINE = new EngineCellProvider() {
        @Override
        public TableConfigCell analysisTableCell() {
            return tableNames -> {
                Map<String, Optional<TableVO>> tables = new HashMap<>();
                tableNames.keySet().forEach(tableName -> tables.put(tableName, Optional.ofNullable(SampleData.get().isTable(tableName) ? table() : null)));
                return tables;
            };
        }

        @Override
        public BusinessModelCell biBusinessModelCell() {
            // the models kept are the metric set's models added to temporary subjects
            return modelId -> Optional.ofNullable(SampleSubjectCell.INSTANCE.metricSet(modelId));
        }
    };

    private static TableVO table() {
        TableVO table = new TableVO();
        table.setName(SampleData.get().getTableName());
        return table;
    }

    private SampleEditCells() {
    }

    private static BIDetailResult columnData(AnalysisTableEditInputVO editInputVO, AnalysisEditCalculateContext context) {
        String tableName = null;
        String fieldId = null;
        for (OperatorBean operator : editInputVO.getDataSourceConfig().getOperatorBeans()) {
            if (operator instanceof ConfSelectBean) {
                tableName = ((ConfSelectBean) operator).getTableName();
            } else if (operator instanceof GroupBean) {
                fieldId = ((GroupBean) operator).getValue().getView().getDimension().get(0);
            }
        }
        List<List<BIDetailCell>> rows = new ArrayList<>();
        SampleData.Field field = column(fieldId);
        if (SampleData.get().isTable(tableName) && field != null && FineSubjectServiceImpl.mayRead(context.getUserAuthority())) {
            List<Object[]> counts = SampleData.get().query(Collections.singletonList(row -> row[field.getIndex()]),
                    Collections.singletonList(field), Collections.singletonList("count"), Collections.emptyList(), 0, true);
            counts.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
            for (Object[] count : counts) {
                rows.add(Arrays.asList(new BIDetailCell(count[0]), new BIDetailCell(((Double) count[1]).intValue())));
            }
        }
        return new BIDetailResult(rows, 2);
    }

    /**
     * The sample table's column that a field id of the analysis table names (its table part is the
     * analysis table's).
     */
    private static SampleData.Field column(String fieldId) {
        for (SampleData.Field field : SampleData.get().getFields()) {
            if (fieldId != null && fieldId.endsWith(ServiceFieldIdUtils.createFineFieldId("", field.getColumn()))) {
                return field;
            }
        }
        return null;
    }
}
