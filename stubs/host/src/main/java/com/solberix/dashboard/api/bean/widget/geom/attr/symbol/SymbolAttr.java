package com.solberix.dashboard.api.bean.widget.geom.attr.symbol;

/**
 * Host stand-in: the BI platform's SymbolAttr, with only the members the plug-in calls.
 */
public class SymbolAttr {
}
