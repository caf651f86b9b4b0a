package com.fr.decision.webservice.utils.controller;

import com.fr.decision.webservice.bean.entry.EntryBean;
import com.fr.stable.web.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's EntryController, with only the members the plug-in calls. The
 * stand-in platform has no directory of entries, so a user's entry tree is empty.
 */
public class EntryController {

    /**
     * The directory entries the user may see on the device, as a new list the caller may extend.
     */
    public List<EntryBean> getEntryTree(String userId, Device device) {
        return new ArrayList<>();
    }
}
