package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's Text, with only the members the plug-in calls.
 */
public class Text extends DocContentBean {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private List<Object> marks;

    public List<Object> getMarks() {
        return marks;
    }

    public void setMarks(List<Object> marks) {
        this.marks = marks;
    }
}
