/*
 * Builds TableFieldInfo objects for the DC condition, either from an index id through the DC
 * index-dimension provider or from a dimension id through the model-cell dimension adapter. Each
 * lookup returns an empty Optional only when its source reports no match. Any exception raised
 * while looking up or mapping is logged and then rethrown as a RuntimeException, so callers never
 * get an empty result for a failure.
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

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCSubjectConstructor implements SubjectConstructor {
    /**
     * The provider is fetched once, when the instance is created, and the same provider is used
     * for every later lookup.
     */
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromIndexId(String indexId) {
        // The try also covers the mapping step, so a failure inside getTableFieldInfoFromIndexInfo
        // is wrapped the same way as a provider failure.
        try {
            Optional<IndexInfo> indexInfoOptional = dcProvider.getIndex(indexId);
            if (indexInfoOptional.isPresent()) {
                return Optional.of(getTableFieldInfoFromIndexInfo(indexInfoOptional.get()));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get index info error", e);
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<TableFieldInfo> constructFieldInfoFromDimensionId(String dimensionId) {

        try {
            // Unlike the index path, this uses the dimension adapter bundle and not dcProvider.
            Optional<FineDimensionVO> dimensionVOOptional = ModelCellAdapterBundle.dimension().getDimension(dimensionId);
            if (dimensionVOOptional.isPresent()) {
                FineDimensionVO fineDimensionVO = dimensionVOOptional.get();
                TableFieldInfo tableFieldInfo = new TableFieldInfo();
                tableFieldInfo.setName(fineDimensionVO.getName());
                // The type comes from the dimension's model field; if getModelField returns null,
                // the resulting exception is caught below and rethrown wrapped.
                tableFieldInfo.setType(fineDimensionVO.getModelField().getType());
                tableFieldInfo.setId(fineDimensionVO.getId());
                // Like the index path, the transfer name is simply the display name.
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
        // Every field built from an index gets the fixed type 32, while dimension fields take
        // their type from the model field.
        fieldInfo.setType(32);
        return fieldInfo;
    }
}
