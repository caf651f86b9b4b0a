package com.solberix.direct.api.cell;

import com.solberix.common.api.cell.engine.AnalysisEditCalculateCell;
import com.solberix.common.api.cell.engine.AnalysisEditConfCell;

/**
 * Host stand-in: the BI platform's DirectCellManager, with only the members the plug-in calls.
 */
public class DirectCellManager {
    /**
     * The engine's edit cells, over the sample data set (host.SampleEditCells).
     */
    public static EngineCells getCell() {
        return CELLS;
    }

    private static final EngineCells CELLS = new EngineCells() {
        @Override
        public AnalysisEditConfCell analysisEditConfCell() {
            return host.SampleEditCells.CONF;
        }

        @Override
        public AnalysisEditCalculateCell analysisEditCalculateCell() {
            return host.SampleEditCells.CALCULATE;
        }
    };

    public interface EngineCells {
        AnalysisEditConfCell analysisEditConfCell();

        AnalysisEditCalculateCell analysisEditCalculateCell();
    }
}
