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
     * The semantic model cells: the semantic fields are the sample table's (those of the data
     * center's metric set, host.SampleDataCenter), on the direct engine.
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
        /**
         * The direct engine for a field of the sample table, named by its id's part after the
         * last underscore as a widget's query names it; none for any other field.
         */
        public Optional<EngineCellTagVO> getEngineType(String fieldId) {
            return host.SampleData.get().getFields().stream()
                    .filter(field -> field.getId().substring(field.getId().lastIndexOf('_') + 1).equals(fieldId))
                    .findFirst().map(field -> {
                        EngineCellTagVO tag = new EngineCellTagVO();
                        tag.setValue("direct");
                        return tag;
                    });
        }
    }
}
