/*
 * Turns an index id or a dimension id into a TableFieldInfo. Indexes come from the DC
 * index/dimension provider, and dimensions come from the model cell adapter's dimension lookup.
 * Both paths return an empty Optional when the id is not found. Any exception is logged and
 * rethrown unchecked, so an empty result only ever means "not found".
 */
package com.solberix.plugin.conversation.bean.subject.construct;

import com.solberix.common.impl.cell.model.adapter.ModelCellAdapterBundle;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.IndexInfo;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 将所有结构转换成 TableFieldInfo
 *
 */
@AutoBind
@Conditional(DCCondition.class)
public class FineDCSubjectConstructor implements SubjectConstructor {

    /**
     * Fetched once from the factory when the instance is created, then reused by every index
     * lookup on this instance.
     */
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromIndexId(String indexId) {
        try {
            // If the provider returns an absent Optional, the code falls through to the empty
            // result at the end of the method.
            Optional<IndexInfo> indexInfoOptional = dcProvider.getIndex(indexId);
            if (indexInfoOptional.isPresent()) {
                return Optional.of(getTableFieldInfoFromIndexInfo(indexInfoOptional.get()));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get index info error", e);
            // Wrapping the exception stops a lookup failure from looking like a missing index.
            // This also covers exceptions thrown while mapping the IndexInfo.
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromDimensionId(String dimensionId) {
        try {
            // Only one id is requested, and the returned map is keyed by that same id. A missing
            // key means the dimension does not exist.
            Map<String, FineDimensionVO> dimensions = ModelCellAdapterBundle.dimension().getDimensions(Collections.singleton(dimensionId));
            FineDimensionVO fineDimensionVO = dimensions.get(dimensionId);
            if (fineDimensionVO != null) {
                TableFieldInfo tableFieldInfo = new TableFieldInfo();
                tableFieldInfo.setName(fineDimensionVO.getName());
                // The type comes from the dimension's model field. If getModelField returns null,
                // the resulting NullPointerException is caught below and rethrown wrapped.
                tableFieldInfo.setType(fineDimensionVO.getModelField().getType());
                tableFieldInfo.setId(fineDimensionVO.getId());
                // The transfer name starts out equal to the display name, and extraInfo stays
                // null.
                tableFieldInfo.setTransferName(fineDimensionVO.getName());
                return Optional.of(tableFieldInfo);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get index info error", e);
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    @NotNull
    private static TableFieldInfo getTableFieldInfoFromIndexInfo(IndexInfo indexInfo) {
        TableFieldInfo fieldInfo = new TableFieldInfo();
        fieldInfo.setId(indexInfo.getId());
        fieldInfo.setName(indexInfo.getName());
        fieldInfo.setTransferName(indexInfo.getName());
        // Every index-derived field gets the fixed type code 32. Dimension fields instead take
        // their type from the model field.
        fieldInfo.setType(32);
        return fieldInfo;
    }
}
