/*
 * In this stub a bean; attrs and content start null.
 */
package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.attr.ListItemAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's ListItem, with only the members the plug-in calls.
 */
public class ListItem extends DocContentBean {
    private ListItemAttr attrs;

    public ListItemAttr getAttrs() {
        return attrs;
    }

    public void setAttrs(ListItemAttr attrs) {
        this.attrs = attrs;
    }

    private List<DocContentBean> content;

    public List<DocContentBean> getContent() {
        return content;
    }

    public void setContent(List<DocContentBean> content) {
        this.content = content;
    }
}
