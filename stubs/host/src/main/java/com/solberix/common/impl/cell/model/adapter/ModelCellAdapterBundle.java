package com.solberix.common.impl.cell.model.adapter;

import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import host.NeutralStandIn;

import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the BI platform's ModelCellAdapterBundle, with only the members the plug-in calls.
 */
public class ModelCellAdapterBundle {

    /**
     * The engine's dimension adapter, a neutral stand-in (the BI engine is not rebuilt).
     */
    public static DimensionAdapter dimension() {
        return NeutralStandIn.of(DimensionAdapter.class);
    }

    public interface DimensionAdapter {
        Map<String, FineDimensionVO> getDimensions(Set<String> dimensionIds);
    }
}
