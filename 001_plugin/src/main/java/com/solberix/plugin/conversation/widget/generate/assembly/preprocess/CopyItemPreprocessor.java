/*
 * Turns a CopyItem behaviour into a request that adds a copy of an existing item as a new measure
 * under the behaviour's name. A CountMetric target gets a made-up count field tied to its
 * dimension's table; any other target reuses the field info found by table and name. The new
 * measure id keeps the source field's table prefix and adds a fresh UUID. The engine type comes
 * from the table's engine service, or from the cell registry when the table id is null or the
 * table is absent. The value is a NewMeasureBean marked as copied, with its source set to the
 * original field id.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;

import java.util.Optional;

@AutoBind
public class CopyItemPreprocessor implements ItemPreprocessor<CopyItem> {

    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, CopyItem behaviour) {
        Item targetItem = behaviour.getTargetItem();
        // 如果是count_metric的话，需要对原始字段特殊处理
        String tableId;
        TableFieldInfo tableFieldInfo;
        // A count metric has no field of its own, so its table is found through its dimension
        // field, and a field id of the form tableId_count-field-id is built with the fixed type
        // 64.
        if (targetItem instanceof CountMetric) {
            CountMetric countMetric = (CountMetric) targetItem;
            Optional<TableFieldInfo> dimensionOpt = context.getTableFieldInfoByName(countMetric.getTableName(), countMetric.getDimension());
            if (!dimensionOpt.isPresent()) {
                throw new IllegalArgumentException(String.format("Table field %s not found", countMetric.getDimension()));
            }
            TableFieldInfo dimension = dimensionOpt.get();
            // Optional.get() throws NoSuchElementException if the dimension's field id has no
            // table in the context.
            tableId = context.getTableIdByFieldId(dimension.getId()).get();
            tableFieldInfo = new TableFieldInfo();
            tableFieldInfo.setName(behaviour.getName());
            tableFieldInfo.setType(64);
            tableFieldInfo.setId(tableId + "_" + "count-field-id");
        } else {
            Optional<TableFieldInfo> tableFieldInfoOpt = context.getTableFieldInfoByName(targetItem.getTableName(), targetItem.getName());
            if (!tableFieldInfoOpt.isPresent()) {
                throw new IllegalArgumentException(String.format("Table field %s not found", targetItem.getName()));
            }
            tableFieldInfo = tableFieldInfoOpt.get();
            // The copy is renamed to the behaviour name before the ids are built, so both the
            // index and the value beans carry the new name.
            tableFieldInfo.setName(behaviour.getName());
            // tableId may stay null here; the later steps then skip the table name and go straight
            // to the cell registry for the engine type.
            tableId = context.getTableIdByFieldId(tableFieldInfo.getId()).orElse(null);
        }
        // The table part is taken from the source field id, so, for example, a field from table T1
        // gives an id made from T1 and a new UUID, not a bare UUID.
        String addMeasureId = ServiceFieldIdUtils.createFineFieldId(ServiceFieldIdUtils.getFineTableNameFromFineFieldId(tableFieldInfo.getId()), RandomUtils.getUUID());
        MeasureIndexBean indexBean = constructIndexBean(addMeasureId, tableId, tableFieldInfo);
        MeasureValueBean valueBean = constructValueBean(addMeasureId, tableId, tableFieldInfo);
        MeasureFullConfigBean addItemConfig = MeasureFullConfigBean.create(indexBean, valueBean);
        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        measureModifyRequestBean.getMeasureToAdd().add(addItemConfig);
        return measureModifyRequestBean;
    }

    private MeasureIndexBean constructIndexBean(String measureId, String tableId, TableFieldInfo tableFieldInfo) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(tableFieldInfo.getName());
        indexBean.setMeasureId(measureId);
        indexBean.setType(tableFieldInfo.getType());
        indexBean.setMeasureType(1);
        indexBean.setEngineType(getEngineType(tableId, tableFieldInfo));
        return indexBean;
    }

    /**
     * Unlike AddCalculatedColumnPreprocessor, the suffix here starts after the first "_":
     * "T1_amount" gives "amount" and "T1_count-field-id" gives "count-field-id". An id with no "_"
     * is passed whole, because indexOf returns -1.
     */
    private String getEngineType(String tableId, TableFieldInfo tableFieldInfo) {
        if (tableId == null) {
            return getDCEngineType(tableFieldInfo.getId().substring(tableFieldInfo.getId().indexOf("_") + 1));
        }
        try {
            return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableId).getEngineType();
        } catch (FineTableAbsentException e) {
            return getDCEngineType(tableFieldInfo.getId().substring(tableFieldInfo.getId().indexOf("_") + 1));

        }


    }

    /**
     * Checks index cells first and dimension cells second. Any failure, including neither cell
     * knowing the field, comes out as a RuntimeException with the message "Get engine type error".
     */
    private String getDCEngineType(String fieldId) {
        try {
            Optional<EngineCellTagVO> indexEngineType = CellManager.getCell().indexCell().getEngineType(fieldId);
            if (indexEngineType.isPresent()) {
                return indexEngineType.get().getValue();
            }
            Optional<EngineCellTagVO> dimensionEngineType = CellManager.getCell().dimensionCell().getEngineType(fieldId);
            if (!dimensionEngineType.isPresent()) {
                throw new RuntimeException("Get dc engine type error");
            }
            return dimensionEngineType.get().getValue();
        } catch (Exception e) {
            throw new RuntimeException("Get engine type error", e);
        }

    }


    private MeasureValueBean constructValueBean(String measureId, String tableId, TableFieldInfo tableFieldInfo) {
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        // A null table id leaves the table list empty rather than adding a null entry.
        if (tableId != null) {
            valueBean.getTableNames().add(tableId);
        }
        NewMeasureBean newMeasureBean = constructNewMeasure(measureId, tableFieldInfo);
        valueBean.setValue(newMeasureBean);
        newMeasureBean.setName(tableFieldInfo.getName());
        newMeasureBean.setTransferName(tableFieldInfo.getName());
        newMeasureBean.setType(tableFieldInfo.getType());
        return valueBean;
    }

    /**
     * copied is true and source holds the original field id, which is what marks this measure as a
     * copy of that field rather than a new formula.
     */
    private NewMeasureBean constructNewMeasure(String measureId, TableFieldInfo tableFieldInfo) {
        NewMeasureBean value = new NewMeasureBean();
        value.setCopied(true);
        value.setName(tableFieldInfo.getName());
        value.setTransferName(tableFieldInfo.getName());
        value.setSource(tableFieldInfo.getId());
        value.setId(measureId);
        value.setType(tableFieldInfo.getType());
        return value;
    }

    /**
     * Names the behaviour type this preprocessor accepts, matching the generic parameter.
     */
    @Override
    public Class<CopyItem> getBehaviourClass() {
        return CopyItem.class;
    }
}
