package com.solberix.common.api.cell;

import com.solberix.common.api.cell.engine.TableDataCell;
import com.solberix.common.api.cell.model.DcBusinessModelCell;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionDetailVO;
import com.solberix.data.fusion.api.vo.index.FineIndexDetailVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import host.NeutralStandIn;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's CellManager, with only the members the plug-in calls.
 */
public class CellManager {
    /**
     * The engine's cells. The BI engine is not rebuilt: every cell is a neutral stand-in whose
     * queries find nothing.
     */
    public static Cells getCell() {
        return NeutralStandIn.of(Cells.class);
    }

    public static EngineCell getEngineCell(EngineCellTagVO engineCellTag) {
        return NeutralStandIn.of(EngineCell.class);
    }

    public interface Cells {
        UserCell userCell();

        IndexCell indexCell();

        DimensionCell dimensionCell();

        SubjectCell subjectCell();

        DcBusinessModelCell businessModelCell();

        TableRouteCell tableRouteCell();
    }

    public interface UserCell {
        UserAuthority construct(String userId);

        UserAuthority constructAdministrator();
    }

    public interface IndexCell {
        Optional<FineIndexDetailVO> getIndexWithExtraProperty(String indexId, UserAuthority userAuthority);
    }

    public interface DimensionCell {
        Optional<FineDimensionDetailVO> getDimensionWithExtraProperty(String dimensionId, UserAuthority userAuthority);
    }

    public interface TableRouteCell {
        Optional<EngineCellTagVO> getEngineType(String tableName);
    }

    public interface EngineCell {
        TableDataCell tableDataCell();
    }
}
