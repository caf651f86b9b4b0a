package com.solberix.common.api.vo.pack;

import com.solberix.common.api.vo.pack.FinePackageVO;
import java.util.List;

/**
 * Host stand-in: the BI platform's FinePackageTreeVO, with only the members the plug-in calls.
 */
public class FinePackageTreeVO {
    private FinePackageVO vo;

    public FinePackageVO getVo() {
        return vo;
    }

    public void setVo(FinePackageVO vo) {
        this.vo = vo;
    }

    private List<FinePackageTreeVO> childTrees;

    public List<FinePackageTreeVO> getChildTrees() {
        return childTrees;
    }

    public void setChildTrees(List<FinePackageTreeVO> childTrees) {
        this.childTrees = childTrees;
    }
}
