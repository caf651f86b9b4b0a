package com.fr.decision.webservice.v10.entry;

import com.fr.decision.webservice.bean.entry.EntryBean;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's EntryService, with only the members the plug-in calls.
 */
public class EntryService {

    private static final EntryService INSTANCE = new EntryService();

    public static EntryService getInstance() {
        return INSTANCE;
    }

    /**
     * The platform's directory tree visible to the requesting user. Without the host platform
     * there are no directory entries, so the tree is empty.
     */
    public List<EntryBean> getEntryTree(HttpServletRequest request) throws Exception {
        return new ArrayList<>();
    }
}
