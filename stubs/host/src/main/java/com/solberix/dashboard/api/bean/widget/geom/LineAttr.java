package com.solberix.dashboard.api.bean.widget.geom;

import com.solberix.dashboard.api.bean.widget.geom.attr.line.connect.LineConnectAttr;

/**
 * Host stand-in: the BI platform's LineAttr, with only the members the plug-in calls.
 */
public class LineAttr extends GeomAttr {
    private LineConnectAttr lineConnect;

    public LineConnectAttr getLineConnect() {
        return lineConnect;
    }

    public void setLineConnect(LineConnectAttr lineConnect) {
        this.lineConnect = lineConnect;
    }
}
