package com.solberix.dashboard.api.chart.grammar.geom;

import com.solberix.dashboard.api.chart.style.BorderStyle;

import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.Aes;

import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.GeomOption;
import java.util.Map;

/**
 * Host stand-in: the BI platform's Geom, with only the members the plug-in calls.
 */
public class Geom {
    private GeomOption options;

    public GeomOption getOptions() {
        return options;
    }

    public void setOptions(GeomOption options) {
        this.options = options;
    }

    private Map<String, Object[]> formattedData;

    public Map<String, Object[]> getFormattedData() {
        return formattedData;
    }

    public void setFormattedData(Map<String, Object[]> formattedData) {
        this.formattedData = formattedData;
    }

    private VanDataModelProvider dataModel;

    public VanDataModelProvider getDataModel() {
        return dataModel;
    }

    public void setDataModel(VanDataModelProvider dataModel) {
        this.dataModel = dataModel;
    }

    private Field measure;

    public Field getMeasure() {
        return measure;
    }

    public void setMeasure(Field measure) {
        this.measure = measure;
    }
    private Aes[] aesthetics;

    public Aes[] getAesthetics() {
        return aesthetics;
    }

    public void setAesthetics(Aes[] aesthetics) {
        this.aesthetics = aesthetics;
    }
    private BorderStyle borderStyle;

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }
}
