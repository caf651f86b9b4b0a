/*
 * Unchecked exception with a fixed message for a failure while ranking several subjects.
 */
package com.solberix.plugin.conversation.exception.ai;

/**
 * ai多数据集排序error
 *
 */
public class AIRankSubjectError extends RuntimeException {

    public AIRankSubjectError() {
        super("ai rank subject error");
    }
}
