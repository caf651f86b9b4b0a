package com.solberix.common.api.service.conf.engine;

import com.solberix.burger.api.bean.configuration.update.setting.TableUpdateStatusResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FineTableUpdateService, with only the members the plug-in calls.
 */
public class FineTableUpdateService {
    /**
     * The update status of the subject's extracted tables. This host extracts no tables, so there
     * is none.
     */
    public List<TableUpdateStatusResultBean> getSubjectUpdateCombinedStatus(String subjectId, UserAuthority userAuthority) {
        return new ArrayList<>();
    }
}
