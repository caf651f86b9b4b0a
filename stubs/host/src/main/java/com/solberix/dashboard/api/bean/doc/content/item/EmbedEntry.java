package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.attr.EmbedEntryAttr;
import com.solberix.dashboard.api.bean.doc.content.DocContentBean;

/**
 * Host stand-in: the BI platform's EmbedEntry, with only the members the plug-in calls.
 */
public class EmbedEntry extends DocContentBean {
    private EmbedEntryAttr attrs;

    public EmbedEntryAttr getAttrs() {
        return attrs;
    }

    public void setAttrs(EmbedEntryAttr attrs) {
        this.attrs = attrs;
    }
}
