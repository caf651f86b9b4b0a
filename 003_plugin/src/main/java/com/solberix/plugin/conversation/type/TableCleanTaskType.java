/*
 * Maps each kind of table clean job to a supplier of its TableCleanTask, so createTask builds a
 * new task of the matching class on every call.
 */
package com.solberix.plugin.conversation.type;

import com.solberix.plugin.conversation.bean.clean.TableCleanBean;
import com.solberix.plugin.conversation.clean.AssociationTableCleanTask;
import com.solberix.plugin.conversation.clean.SingleTableCleanTask;
import com.solberix.plugin.conversation.clean.TableCleanTask;

import java.util.function.Supplier;

public enum TableCleanTaskType {
    SINGLE_TABLE(SingleTableCleanTask::new),
    ASSOCIATION_MAIN_TABLE(AssociationTableCleanTask::new),
    /**
     * This supplier yields null, so createTask on ASSOCIATION_SUB_TABLE returns null.
     */
    ASSOCIATION_SUB_TABLE(() -> null),
    ;

    private final Supplier<? extends TableCleanTask<?>> taskCreator;

    <T extends TableCleanBean> TableCleanTaskType(Supplier<? extends TableCleanTask<T>> taskCreator) {
        this.taskCreator = taskCreator;
    }

    /**
     * The cast is not checked against the caller's T, so a mismatched bean type only fails later,
     * when the task is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends TableCleanBean> TableCleanTask<T> createTask() {
        return (TableCleanTask<T>) taskCreator.get();
    }

}
