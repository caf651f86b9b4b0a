package com.solberix.dashboard.api.bean.widget.geom;

import com.solberix.dashboard.api.bean.widget.geom.attr.angle.AngleAttr;

/**
 * Host stand-in: the BI platform's PieAttr, with only the members the plug-in calls.
 */
public class PieAttr extends GeomAttr {
    private AngleAttr pieAngle = new AngleAttr();

    public AngleAttr getPieAngle() {
        return pieAngle;
    }

    public void setPieAngle(AngleAttr pieAngle) {
        this.pieAngle = pieAngle;
    }
}
