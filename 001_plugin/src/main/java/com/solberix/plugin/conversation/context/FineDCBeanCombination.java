/*
 * Holds the pair built by ConversationContext.getDCBeanCombination. The constructor takes the
 * non-DC bean first and the DC bean second.
 */
package com.solberix.plugin.conversation.context;

public class FineDCBeanCombination<T> implements DCBeanCombination<T> {
    private final T bean;
    private final T DCBean;

    public FineDCBeanCombination(T bean, T DCBean) {
        this.bean = bean;
        this.DCBean = DCBean;
    }

    @Override
    public T getNonDCBean() {
        return this.bean;
    }

    @Override
    public T getDCBean() {
        return this.DCBean;
    }
}
