package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's GeomOption, with only the members the plug-in calls.
 */
public class GeomOption {
    private LabelConfig label;

    public LabelConfig getLabel() {
        return label;
    }

    public void setLabel(LabelConfig label) {
        this.label = label;
    }

    private TooltipConfig tooltip;

    public TooltipConfig getTooltip() {
        return tooltip;
    }

    public void setTooltip(TooltipConfig tooltip) {
        this.tooltip = tooltip;
    }
}
