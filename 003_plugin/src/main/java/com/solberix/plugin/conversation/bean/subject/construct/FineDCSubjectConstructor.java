/*
 * Builds TableFieldInfo descriptors from an index id or a dimension id. Indexes are looked up
 * through a DC index-dimension provider, and dimensions through the model cell adapter bundle.
 * Both lookups return an empty Optional when nothing matches the id. Any exception raised during a
 * lookup is logged and rethrown wrapped in a RuntimeException, so callers see failures as
 * unchecked exceptions rather than as empty results.
 */
package com.solberix.plugin.conversation.bean.subject.construct;

import com.solberix.common.impl.cell.model.adapter.ModelCellAdapterBundle;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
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

@AutoBind
@Conditional(DCCondition.class)
public class FineDCSubjectConstructor implements SubjectConstructor {
    /**
     * Provider obtained once when the instance is created and reused for every index lookup.
     */
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromIndexId(String indexId) {
        try {
            Optional<IndexInfo> indexInfoOptional = dcProvider.getIndex(indexId);
            if (indexInfoOptional.isPresent()) {
                return Optional.of(getTableFieldInfoFromIndexInfo(indexInfoOptional.get()));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get index info error", e);
            // The wrap means a failing provider call never becomes Optional.empty(). Only an
            // absent index reaches the empty return below.
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromDimensionId(String dimensionId) {
        try {
            // Requests a map for a single id. A null entry for that id means the dimension was not
            // found and leads to the empty result.
            Map<String, FineDimensionVO> dimensions = ModelCellAdapterBundle.dimension().getDimensions(Collections.singleton(dimensionId));
            FineDimensionVO fineDimensionVO = dimensions.get(dimensionId);
            if (fineDimensionVO != null) {
                TableFieldInfo tableFieldInfo = new TableFieldInfo();
                tableFieldInfo.setName(fineDimensionVO.getName());
                // Unlike index-built fields, the type here comes from the dimension's underlying
                // model field.
                tableFieldInfo.setType(fineDimensionVO.getModelField().getType());
                tableFieldInfo.setId(fineDimensionVO.getId());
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
        // Every index-built field gets the same fixed type code 32, whatever the index. Name and
        // transfer name are both the index name.
        fieldInfo.setType(32);
        return fieldInfo;
    }
    
}
