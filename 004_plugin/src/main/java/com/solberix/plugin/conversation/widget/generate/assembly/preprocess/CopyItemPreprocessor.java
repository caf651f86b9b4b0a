package com.solberix.plugin.conversation.widget.generate.assembly.preprocess;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;

import java.util.Optional;

/**
 * Copy
 */
@AutoBind
public class CopyItemPreprocessor implements ItemPreprocessor<CopyItem> {
    @Override
    public MeasureModifyRequestBean generateModifyBean(WidgetGenerationContext context, CopyItem behaviour) {
        // The id generated here is shared by the index and value beans of the copy.
        String addMeasureId = RandomUtils.getUUID();
        Item targetItem = behaviour.getTargetItem();
        String tableId;
        TableFieldInfo tableFieldInfo;
        if (targetItem instanceof CountMetric) {
            CountMetric countMetric = (CountMetric) targetItem;
            // Only the dimension is used to find the table; a missing dimension stops the request
            // with IllegalArgumentException.
            Optional<TableFieldInfo> dimensionOpt = context.getTableFieldInfoByName(countMetric.getTableName(), countMetric.getDimension());
            if (!dimensionOpt.isPresent()) {
                throw new IllegalArgumentException(String.format("Table field %s not found", countMetric.getDimension()));
            }
            TableFieldInfo dimension = dimensionOpt.get();
            tableId = context.getTableIdByFieldId(dimension.getId()).get();
            tableFieldInfo = new TableFieldInfo();
            tableFieldInfo.setName(behaviour.getName());
            tableFieldInfo.setType(64);
            // For a dimension in table "T1" the synthetic field id is "T1_count-field-id", which
            // then becomes the copy's source.
            tableFieldInfo.setId(tableId + "_" + "count-field-id");
        } else {
            Optional<TableFieldInfo> tableFieldInfoOpt = context.getTableFieldInfoByName(targetItem.getTableName(), targetItem.getName());
            if (!tableFieldInfoOpt.isPresent()) {
                throw new IllegalArgumentException(String.format("Table field %s not found", targetItem.getName()));
            }
            tableFieldInfo = tableFieldInfoOpt.get();
            // Renaming here carries the behaviour's name into both the index and value beans,
            // which read the name from this object.
            tableFieldInfo.setName(behaviour.getName());
            // An unresolvable field id makes Optional.get throw NoSuchElementException.
            tableId = context.getTableIdByFieldId(tableFieldInfo.getId()).get();
        }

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
     * For a "P@@@" id, everything after the first underscore is used, so "A_B_C" gives "B_C".
     * Otherwise the table id goes to the table service. Failures are rethrown as a
     * RuntimeException without a message.
     */
    private String getEngineType(String tableId, TableFieldInfo tableFieldInfo) {
        try {
            return tableFieldInfo.getId().contains("P@@@") ? getDCEngineType(tableFieldInfo.getId().substring(tableFieldInfo.getId().indexOf("_") + 1)) : EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableId).getEngineType();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The index cell is tried before the dimension cell. If neither knows the id, the inner
     * exception is wrapped again.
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

    /**
     * The value lists only the single table the copied field belongs to.
     */
    private MeasureValueBean constructValueBean(String measureId, String tableId, TableFieldInfo tableFieldInfo) {
        MeasureValueBean valueBean = new MeasureValueBean();
        valueBean.setMeasureId(measureId);
        valueBean.getTableNames().add(tableId);
        NewMeasureBean newMeasureBean = constructNewMeasure(measureId, tableFieldInfo);
        valueBean.setValue(newMeasureBean);

        newMeasureBean.setName(tableFieldInfo.getName());
        newMeasureBean.setTransferName(tableFieldInfo.getName());
        newMeasureBean.setType(tableFieldInfo.getType());
        return valueBean;
    }

    /**
     * The copy is marked copied and keeps the original (or synthetic count) field id as its
     * source, while its own id is the new measure id.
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
     * Reports the behaviour type this preprocessor accepts.
     */
    @Override
    public Class<CopyItem> getBehaviourClass() {
        return CopyItem.class;
    }
}
