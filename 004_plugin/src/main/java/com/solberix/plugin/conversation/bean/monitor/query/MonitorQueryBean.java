package com.solberix.plugin.conversation.bean.monitor.query;

/**
 * 明细表查询模板对象
 */
public interface MonitorQueryBean {

}
