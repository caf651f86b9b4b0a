package com.solberix.data.fusion.api.cell;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's ModelCellManager, with only the members the plug-in calls.
 */
public class ModelCellManager {

    private static final ModelCells CELLS = new ModelCells();

    public static ModelCells getCell() {
        return CELLS;
    }

    /**
     * The semantic model cells. This host keeps no semantic fields, so no field has an engine type.
     */
    public static class ModelCells {
        private final FieldCell fieldCell = new FieldCell();

        public FieldCell semanticMeasureCell() {
            return fieldCell;
        }

        public FieldCell semanticDimensionCell() {
            return fieldCell;
        }

        public FieldCell metricCell() {
            return fieldCell;
        }

        /**
         * The indexes are the engine's: the same cell as CellManager's.
         */
        public CellManager.IndexCell indexCell() {
            return CellManager.getCell().indexCell();
        }
    }

    /**
     * Semantic fields of one kind.
     */
    public static class FieldCell {
        public Optional<EngineCellTagVO> getEngineType(String fieldId) {
            return Optional.empty();
        }
    }
}
