package com.solberix.dashboard.api.bean.widget.geom;

import com.solberix.dashboard.api.bean.widget.geom.attr.symbol.SymbolAttr;

/**
 * Host stand-in: the BI platform's PointAttr, with only the members the plug-in calls.
 */
public class PointAttr extends GeomAttr {
    private SymbolAttr symbol;

    public SymbolAttr getSymbol() {
        return symbol;
    }

    public void setSymbol(SymbolAttr symbol) {
        this.symbol = symbol;
    }
}
