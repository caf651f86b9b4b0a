package com.solberix.dashboard.api.bean.widget.geom;

import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.dashboard.api.bean.widget.geom.attr.color.ColorAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.granularity.GranularityAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.label.LabelAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.SizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.tooltip.TooltipAttr;

/**
 * Host stand-in: the BI platform's GeomAttr, with only the members the plug-in calls. A widget's
 * JSON names the kind of each chart attribute under "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = PieAttr.class, name = "pie"), @JsonSubTypes.Type(value = LineAttr.class, name = "line"),
        @JsonSubTypes.Type(value = IntervalAttr.class, name = "interval"), @JsonSubTypes.Type(value = PointAttr.class, name = "point"),
        @JsonSubTypes.Type(value = TextAndWordCloudAttr.class, name = "text")})
public abstract class GeomAttr {
    private String dimensionId;
    private ColorAttr color;
    private LabelAttr label;
    private SizeAttr size;
    private TooltipAttr tooltip;
    private GranularityAttr granularity;

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public ColorAttr getColor() {
        return color;
    }

    public void setColor(ColorAttr color) {
        this.color = color;
    }

    public LabelAttr getLabel() {
        return label;
    }

    public void setLabel(LabelAttr label) {
        this.label = label;
    }

    public SizeAttr getSize() {
        return size;
    }

    public void setSize(SizeAttr size) {
        this.size = size;
    }

    public TooltipAttr getTooltip() {
        return tooltip;
    }

    public void setTooltip(TooltipAttr tooltip) {
        this.tooltip = tooltip;
    }

    public GranularityAttr getGranularity() {
        return granularity;
    }

    public void setGranularity(GranularityAttr granularity) {
        this.granularity = granularity;
    }
}
