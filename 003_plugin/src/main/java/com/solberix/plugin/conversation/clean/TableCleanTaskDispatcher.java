/*
 * Contract for running one table clean for a given bean and row count.
 */
package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;

public interface TableCleanTaskDispatcher {


    /**
     * 分发任务
     */
    <T extends TableCleanBean> void dispatch(T tableCleanBean, long rowsToDelete);


}
