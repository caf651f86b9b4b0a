package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.attr.UnorderedListAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's UnorderedList, with only the members the plug-in calls.
 */
public class UnorderedList extends DocContentBean {
    private UnorderedListAttr attrs;

    public UnorderedListAttr getAttrs() {
        return attrs;
    }

    public void setAttrs(UnorderedListAttr attrs) {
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
