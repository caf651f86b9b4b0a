package com.solberix.direct.api.cell;

import com.solberix.common.api.cell.engine.AnalysisEditCalculateCell;
import com.solberix.common.api.cell.engine.AnalysisEditConfCell;
import host.NeutralStandIn;

/**
 * Host stand-in: the BI platform's DirectCellManager, with only the members the plug-in calls.
 */
public class DirectCellManager {
    /**
     * The engine's edit cells, as neutral stand-ins.
     */
    public static EngineCells getCell() {
        return NeutralStandIn.of(EngineCells.class);
    }

    public interface EngineCells {
        AnalysisEditConfCell analysisEditConfCell();

        AnalysisEditCalculateCell analysisEditCalculateCell();
    }
}
