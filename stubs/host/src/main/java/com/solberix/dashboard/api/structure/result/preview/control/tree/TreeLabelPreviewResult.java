package com.solberix.dashboard.api.structure.result.preview.control.tree;

import java.util.List;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
/**
 * Host stand-in: the BI platform's TreeLabelPreviewResult, with only the members the plug-in calls.
 */
public class TreeLabelPreviewResult extends BIPreviewResult {
    private List<List<String>> values;

    public List<List<String>> getValues() {
        return values;
    }

    public void setValues(List<List<String>> values) {
        this.values = values;
    }

    private List<List<String>> items;

    public List<List<String>> getItems() {
        return items;
    }

    public void setItems(List<List<String>> items) {
        this.items = items;
    }
}
