package com.solberix.plugin.conversation.clean;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;

/**
 * One task per clean type. The backup step may run many times per dispatch, while pruning runs
 * once.
 */
public interface TableCleanTask<R extends TableCleanBean> {

    /**
     * 备份并删除表数据
     *
     * @param tableCleanBean 清理的表Bean
     * @param rowsToDelete   要删除的行数
     * @param tableCleanTaskBuffer    备份内容的缓冲区
     */
    void backupAndDeleteTableData(R tableCleanBean, long rowsToDelete, TableCleanTaskBuffer tableCleanTaskBuffer);


    /**
     * 检查并删除表文件
     *
     * @param tableCleanBean 清理的表Bean
     */
    void checkAndDeleteTableFiles(R tableCleanBean);

}
