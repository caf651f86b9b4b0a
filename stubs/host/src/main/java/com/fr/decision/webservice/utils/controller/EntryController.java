package com.fr.decision.webservice.utils.controller;

import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.data.Authority;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.solberix.bean.BiReportBean;
import com.fr.decision.solberix.data.BiReportExpandRecord;
import com.fr.decision.webservice.bean.entry.DirectoryBean;
import com.fr.decision.webservice.bean.entry.EntryBean;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.web.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's EntryController, with only the members the plug-in calls. The
 * entries are those of the platform's directory (the authority entries, which hold the sample data
 * set's published dashboard, host.SampleDashboard); the stand-in records no grants, so an
 * administrator and the user the sample data set grants its rights see them all, and others none.
 */
public class EntryController {

    /** The entry types of a directory and of a published BI subject. */
    private static final int DIRECTORY_TYPE = 3;
    private static final int BI_PUBLISH_TYPE = 201;

    /**
     * The directory entries the user may see on the device, as a new list the caller may extend.
     */
    public List<EntryBean> getEntryTree(String userId, Device device) {
        List<EntryBean> tree = new ArrayList<>();
        if (!mayView(userId)) {
            return tree;
        }
        for (Authority entry : AuthorityContext.getInstance().getAuthorityController().find(QueryFactory.create())) {
            BiReportExpandRecord publish = entry.getExpandDataRecord(BiReportExpandRecord.class);
            EntryBean bean = entry.getExpandType() == BI_PUBLISH_TYPE && publish != null ? new BiReportBean()
                    : entry.getExpandType() == DIRECTORY_TYPE ? new DirectoryBean() : new EntryBean();
            if (bean instanceof BiReportBean) {
                ((BiReportBean) bean).setTemplateId(publish.getTemplateId());
            }
            bean.setId(entry.getId());
            bean.setText(entry.getDisplayName());
            bean.setpId(entry.getParentId());
            bean.setEntryType(entry.getExpandType());
            tree.add(bean);
        }
        return tree;
    }

    private static boolean mayView(String userId) {
        try {
            DecisionUserServiceProvider<?, ?, ?> users = DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
            UserBean user = users.getUser(userId);
            return user != null && (users.getAdminIdSet().contains(userId) || host.SampleData.get().mayRead(userId)
                    || host.SampleData.get().mayRead(user.getUsername()));
        } catch (Exception e) {
            return false;
        }
    }
}
