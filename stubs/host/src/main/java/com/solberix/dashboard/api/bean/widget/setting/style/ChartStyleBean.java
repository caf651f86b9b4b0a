package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's ChartStyleBean, with only the members the plug-in calls.
 */
public class ChartStyleBean {
    private AdaptiveBean adaptive;
    private LegendStyleBean legend = new LegendStyleBean();
    private BigDataSliceBean bigDataSlice;

    public AdaptiveBean getAdaptive() {
        return adaptive;
    }

    public void setAdaptive(AdaptiveBean adaptive) {
        this.adaptive = adaptive;
    }

    public LegendStyleBean getLegend() {
        return legend;
    }

    public void setLegend(LegendStyleBean legend) {
        this.legend = legend;
    }

    public BigDataSliceBean getBigDataSlice() {
        return bigDataSlice;
    }

    public void setBigDataSlice(BigDataSliceBean bigDataSlice) {
        this.bigDataSlice = bigDataSlice;
    }
    private LineStyleBean axis;
    private LineStyleBean hGrid;
    private LineStyleBean vGrid;

    public LineStyleBean getAxis() {
        return axis;
    }

    public void setAxis(LineStyleBean axis) {
        this.axis = axis;
    }

    public LineStyleBean gethGrid() {
        return hGrid;
    }

    public void sethGrid(LineStyleBean hGrid) {
        this.hGrid = hGrid;
    }

    public LineStyleBean getvGrid() {
        return vGrid;
    }

    public void setvGrid(LineStyleBean vGrid) {
        this.vGrid = vGrid;
    }
}
