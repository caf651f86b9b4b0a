package com.solberix.common.api.vo.position;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FinePositionWrapperVO, with only the members the plug-in calls.
 */
public class FinePositionWrapperVO {
    private List<FinePositionVO> positions = new ArrayList<>();

    public List<FinePositionVO> getPositions() {
        return positions;
    }
}
