/*
 * Builds a measure add request that copies an existing item under a new name. generateModifyBean
 * first resolves the source: for a CountMetric it makes up a field info keyed on the table of the
 * metric's dimension, and for any other item it looks up the item's own field and renames it. It
 * then builds an index bean and a value bean that share one random id. getEngineType sets the
 * index bean's engine type from the table service, from an existing measure index, or from the
 * cell manager's index and dimension cells. Each successful call yields exactly one measure to add
 * and nothing to modify.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.Optional;

@AutoBind
public class CopyItemPreprocessor implements ItemPreprocessor<CopyItem> {

    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, CopyItem behaviour) {
        Item targetItem = behaviour.getTargetItem();
        String tableId;
        TableFieldInfo tableFieldInfo;
        // A count metric has no field of its own, so the dimension's table supplies the table id,
        // and the made-up field info gets the copy's name, type 64 and an id of the form table id
        // + "_count-field-id".
        if (targetItem instanceof CountMetric) {
            CountMetric countMetric = (CountMetric) targetItem;
            Optional<TableFieldInfo> dimensionOpt = context.getTableFieldInfoByName(countMetric.getTableName(), countMetric.getDimension());
            if (!dimensionOpt.isPresent()) {
                throw new IllegalArgumentException(String.format("Table field %s not found", countMetric.getDimension()));
            }
            TableFieldInfo dimension = dimensionOpt.get();
            // An unknown table is not tolerated here: Optional.get throws when the dimension's
            // field id maps to no table.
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
            // The looked-up field info is renamed to the copy's name before use, so the index and
            // value beans both carry the new name while the field id stays that of the source.
            tableFieldInfo.setName(behaviour.getName());
            // A null table id is allowed here; it later sends getEngineType to the cell lookup and
            // leaves the value bean's table list empty.
            tableId = context.getTableIdByFieldId(tableFieldInfo.getId()).orElse(null);
        }
        String addMeasureId = RandomUtils.getUUID();
        // Both builders receive the target item's original name, which getEngineType uses to find
        // the source measure's index.
        MeasureIndexBean indexBean = constructIndexBean(addMeasureId, tableId, tableFieldInfo, targetItem.getName(), context);
        MeasureValueBean valueBean = constructValueBean(addMeasureId, tableId, tableFieldInfo, targetItem.getName(), context);
        MeasureFullConfigBean addItemConfig = MeasureFullConfigBean.create(indexBean, valueBean);
        MeasureModifyRequestBean measureModifyRequestBean = new MeasureModifyRequestBean();
        measureModifyRequestBean.setSubjectId(context.getSubjectId());
        measureModifyRequestBean.getMeasureToAdd().add(addItemConfig);
        return measureModifyRequestBean;
    }

    private MeasureIndexBean constructIndexBean(String measureId, String tableId, TableFieldInfo tableFieldInfo, String targetTableFieldName, WidgetGenerationContext context) {
        MeasureIndexBean indexBean = new MeasureIndexBean();
        indexBean.setName(tableFieldInfo.getName());
        indexBean.setMeasureId(measureId);
        indexBean.setType(tableFieldInfo.getType());
        indexBean.setMeasureType(1);
        indexBean.setEngineType(getEngineType(tableId, tableFieldInfo, targetTableFieldName, context));
        return indexBean;
    }

    private String getEngineType(String tableId, TableFieldInfo tableFieldInfo, String targetTableFieldName, WidgetGenerationContext context) {
        // Without a table id, the part of the field id after the first "_" is used as the cell id,
        // so "T1_sales" gives "sales"; an id without "_" is used whole, because indexOf returns
        // -1.
        if (tableId == null) {
            return getDCEngineType(tableFieldInfo.getId().substring(tableFieldInfo.getId().indexOf("_") + 1));
        }

        // For a field of type 97 in the "public_fields" table, the engine type is taken from the
        // existing measure index named by the source item, or is null when no such index exists.
        if (StringUtils.equals(tableId, "public_fields") && tableFieldInfo.getType() == 97) {
            return context.getMeasureIndex(targetTableFieldName)
                    .map(MeasureIndexBean::getEngineType)
                    .orElse(null);
        } else {
            try {
                // Any other table asks the engine service for the table's engine type; if the
                // table is reported absent, the cell lookup by field id is used instead.
                return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableId).getEngineType();
            } catch (FineTableAbsentException e) {
                return getDCEngineType(tableFieldInfo.getId().substring(tableFieldInfo.getId().indexOf("_") + 1));
            }
        }

    }

    private String getDCEngineType(String fieldId) {
        // Index cells are tried before dimension cells; the RuntimeException thrown inside the try
        // is caught by the same catch block, so every failure leaves as "Get engine type error"
        // with the original exception as its cause.
        try {

            Optional<EngineCellTagVO> indexEngineType = CellManager.getCell().indexCell().getEngineType(fieldId);
            if (indexEngineType.isPresent()) {
                return indexEngineType.get().getValue();
            }
            Optional<EngineCellTagVO> dimensionEngineType = CellManager.getCell().dimensionCell().getEngineType(fieldId);
            if (dimensionEngineType.isPresent()) {
                return dimensionEngineType.get().getValue();
            }
            throw new RuntimeException("Get dc engine type error");
        } catch (Exception e) {
            throw new RuntimeException("Get engine type error", e);
        }
    }

    private MeasureValueBean constructValueBean(String measureId, String tableId, TableFieldInfo tableFieldInfo, String targetTableFieldName, WidgetGenerationContext context) {
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        // Table names stay empty when no table id was found.
        if (tableId != null) {
            valueBean.getTableNames().add(tableId);
        }
        NewMeasureBean newMeasureBean = constructNewMeasure(measureId, tableFieldInfo);
        valueBean.setValue(newMeasureBean);

        newMeasureBean.setName(tableFieldInfo.getName());
        newMeasureBean.setTransferName(tableFieldInfo.getName());
        newMeasureBean.setType(tableFieldInfo.getType());
        // A type 97 source also passes on the target ids and the calculation of the measure value
        // stored under its field id; if none is stored, those stay unset.
        if(tableFieldInfo.getType() == 97){
            Optional<MeasureValueBean> measureValueBean = context.getMeasureValue(tableFieldInfo.getId());
            if(measureValueBean.isPresent()){
                AbstractMeasureBean measureBean = (AbstractMeasureBean) measureValueBean.get().getValue();
                newMeasureBean.setTargetIds(measureBean.getTargetIds());
                newMeasureBean.setCalculate(measureBean.getCalculate());
            }
        }
        return valueBean;
    }

    private NewMeasureBean constructNewMeasure(String measureId, TableFieldInfo tableFieldInfo) {
        NewMeasureBean value = new NewMeasureBean();
        // The copy is marked as copied, records the source field id as its source, and uses the
        // new measure id as its own id.
        value.setCopied(true);
        value.setName(tableFieldInfo.getName());
        value.setTransferName(tableFieldInfo.getName());
        value.setSource(tableFieldInfo.getId());
        value.setId(measureId);
        value.setType(tableFieldInfo.getType());
        return value;
    }



    /**
     * Reports CopyItem as the behaviour type this preprocessor accepts.
     */
    @Override
    public Class<CopyItem> getBehaviourClass() {
        return CopyItem.class;
    }
}
