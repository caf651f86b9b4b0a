/*
 * Hands out the nine report-pipeline components behind the DashboardReportModule interface:
 * opening text, outline generation, outline splitting, section planning, widget selection,
 * condition parsing, code execution, content writing and section rewriting. Each getter asks
 * ConversationContext for the bean registered under the interface type and returns it directly.
 * The module holds no fields, so which implementation a caller receives is decided entirely by the
 * context.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.DashboardReportModule;
import com.solberix.plugin.chat.dashboard.api.report.ReportCodeGenerator;
import com.solberix.plugin.chat.dashboard.api.report.ReportConditionParser;
import com.solberix.plugin.chat.dashboard.api.report.ReportContentWriter;
import com.solberix.plugin.chat.dashboard.api.report.ReportOutlineGenerator;
import com.solberix.plugin.chat.dashboard.api.report.ReportOutlineSplitter;
import com.solberix.plugin.chat.dashboard.api.report.ReportProcessTextGenerator;
import com.solberix.plugin.chat.dashboard.api.report.ReportSectionPlanner;
import com.solberix.plugin.chat.dashboard.api.report.ReportSectionRewriter;
import com.solberix.plugin.chat.dashboard.api.report.ReportWidgetSelector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

@AutoBind
public class FineDashboardReportModule implements DashboardReportModule {

    /**
     * The module caches nothing: each getter performs a fresh context lookup on every call.
     * Whether two calls yield the same instance depends only on ConversationContext, so a caller
     * that needs one component across a whole report run should keep the reference it got.
     */
    @Override
    public ReportProcessTextGenerator getReportProcessTextGenerator() {
        return ConversationContext.getBean(ReportProcessTextGenerator.class);
    }

    @Override
    public ReportOutlineGenerator getReportOutlineGenerator() {
        return ConversationContext.getBean(ReportOutlineGenerator.class);
    }

    @Override
    public ReportOutlineSplitter getReportOutlineSplitter() {
        return ConversationContext.getBean(ReportOutlineSplitter.class);
    }

    @Override
    public ReportSectionPlanner getReportSectionPlanner() {
        return ConversationContext.getBean(ReportSectionPlanner.class);
    }

    @Override
    public ReportWidgetSelector getReportWidgetSelector() {
        return ConversationContext.getBean(ReportWidgetSelector.class);
    }

    @Override
    public ReportConditionParser getReportConditionParser() {
        return ConversationContext.getBean(ReportConditionParser.class);
    }

    @Override
    public ReportCodeGenerator getReportCodeGenerator() {
        return ConversationContext.getBean(ReportCodeGenerator.class);
    }

    @Override
    public ReportContentWriter getReportContentWriter() {
        return ConversationContext.getBean(ReportContentWriter.class);
    }

    @Override
    public ReportSectionRewriter getReportSectionRewriter() {
        return ConversationContext.getBean(ReportSectionRewriter.class);
    }
}
