package com.fr.decision.webservice.v10.entry;

import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.entry.EntryBean;
import com.fr.decision.webservice.utils.controller.EntryController;
import com.fr.stable.web.Device;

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
     * The platform's directory tree visible to the requesting user (EntryController), on a
     * desktop.
     */
    public List<EntryBean> getEntryTree(HttpServletRequest request) throws Exception {
        String userId = DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).getCurrentUserId(request);
        return new EntryController().getEntryTree(userId, new Device(false));
    }
}
