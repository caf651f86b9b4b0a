package com.solberix.common.api.vo.position;

/**
 * Host stand-in: the BI platform's FinePackagePositionVO, with only the members the plug-in calls.
 */
public class FinePackagePositionVO extends FinePositionVO {
    private String id;

    public String getId() {
        return id;
    }

    @Override
    public FinePackagePositionVO setId(String id) {
        this.id = id;
        super.setId(id);
        return this;
    }
}
