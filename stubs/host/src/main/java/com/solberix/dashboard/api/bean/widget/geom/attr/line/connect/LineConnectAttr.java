package com.solberix.dashboard.api.bean.widget.geom.attr.line.connect;

/**
 * Host stand-in: the BI platform's LineConnectAttr, with only the members the plug-in calls.
 */
public class LineConnectAttr {
    private LineStyleAttr line;

    public LineStyleAttr getLine() {
        return line;
    }

    public void setLine(LineStyleAttr line) {
        this.line = line;
    }

    private boolean marker;

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    private String symbol;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
