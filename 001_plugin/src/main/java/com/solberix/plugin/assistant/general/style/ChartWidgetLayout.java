/*
 * Picks a dashboard grid from the number of data fields and computes where each new widget goes.
 * fromDataFieldNum chooses FEW, MIDDLE or MANY, and each constant divides the screen into units.
 * It places the next indicator card, analysis chart or detail table from how many of that kind the
 * WidgetBox already holds, so bounds must be asked for before the widget is added to the box, or
 * it lands one slot further on. Each constant also builds the title widget from a shared JSON
 * template and gives a layout ratio that grows with the number of detail tables.
 */
package com.solberix.plugin.assistant.general.style;

import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;
import com.fr.decision.base.util.UUIDUtil;

public enum ChartWidgetLayout {

    /**
     * FEW cuts the height into ninths and keeps a left column 3/20 of the width for stacked cards.
     * Charts sit in one row to its right, with two detail tables per row below.
     */
    FEW(2, 3) {
        @Override
        public Bounds getIndicatorsCardBounds(WidgetBox box) {
            int unitWidth = box.getScreenWidth() * 3 / 20;
            int unitHeight = box.getScreenHeight() / 9;
            Bounds bounds = new Bounds();
            int num = box.getIndicatorsCards().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(unitHeight * 2);
            // Cards stack down the left column, two units tall, below the title unit; on a
            // 2000x900 screen the unit is 100, so card 0 sits at 100 and card 1 at 300.
            bounds.setTop(num * unitHeight * 2 + unitHeight);
            bounds.setLeft(0);
            return bounds;
        }

        @Override
        public Bounds getAnalysisChartBounds(WidgetBox box) {
            // Charts split the width right of the card column into thirds: 2000 wide leaves 1700,
            // so each chart is 566 wide and chart 1 starts at 300 + 566 = 866.
            int unitWidth = (box.getScreenWidth() - box.getScreenWidth() * 3 / 20) / 3;
            int unitHeight = box.getScreenHeight() / 9;
            Bounds bounds = new Bounds();
            int num = box.getAnalysisCharts().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(unitHeight * 4);
            bounds.setTop(unitHeight);
            bounds.setLeft(unitWidth * num + box.getScreenWidth() * 3 / 20);
            return bounds;
        }

        @Override
        public Bounds getDetailTableBounds(WidgetBox box) {
            int unitWidth = box.getScreenWidth() / 4;
            int unitHeight = box.getScreenHeight() / 9;
            int num = box.getDetailTables().size();
            Bounds bounds = new Bounds();
            bounds.setWidth(unitWidth * 2);
            bounds.setHeight(unitHeight * 4);
            // Tables start at unit 5, under the single chart row from unit 1, two per row; on a
            // 2000x900 screen table 3 gets top 500 + 1 * 400 = 900 and left 1000.
            bounds.setTop(unitHeight * 5 + num / 2 * unitHeight * 4);
            bounds.setLeft(num % 2 * unitWidth * 2);
            return bounds;
        }

        @Override
        public ReportInnerWidgetBean getTitleWidget(WidgetBox box, String dashboardName) {
            String titleJson =
                    ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation" +
                                    "/widget/default_widget_title.json");
            // The name is JSON-escaped because it replaces a placeholder inside a JSON string
            // literal; replace swaps every occurrence.
            titleJson = titleJson.replace("dashboardTitle", escapeJson(dashboardName));
            ReportInnerWidgetBean bean = WidgetObjectMapper.readValue(titleJson, ReportInnerWidgetBean.class);
            // Replaces the wid read from the template with a newly generated one, so each title
            // widget gets its own id.
            bean.getWidgetBean().setWid(UUIDUtil.generate());
            Bounds bounds = new Bounds();
            bounds.setWidth(box.getScreenWidth());
            bounds.setHeight(box.getScreenHeight() / 9);
            bounds.setTop(0);
            bounds.setLeft(0);
            bean.setBounds(bounds);
            return bean;
        }

        @Override
        public double getLayoutRatio(WidgetBox box) {
            // The ratio rises from 1 to 1.5 once a third table opens a second table row.
            return box.getDetailTables().size() > 2 ? 1.5 : 1;
        }

    },
    /**
     * MIDDLE cuts the height into fifteenths: four cards in one row, three charts per row from
     * unit 3, and two detail tables per row from unit 11.
     */
    MIDDLE(4, 6) {
        @Override
        public Bounds getIndicatorsCardBounds(WidgetBox box) {
            int unitWidth = box.getScreenWidth() / 4;
            // The height is divided in integer arithmetic before widening to double, so 900 / 15
            // gives 60.0.
            double unitHeight = box.getScreenHeight() / 15;
            Bounds bounds = new Bounds();
            int num = box.getIndicatorsCards().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(unitHeight * 2);
            bounds.setTop(unitHeight);
            bounds.setLeft(num * unitWidth);
            return bounds;
        }

        @Override
        public Bounds getAnalysisChartBounds(WidgetBox box) {
            Bounds bounds = new Bounds();
            int unitWidth = box.getScreenWidth() / 3;
            double unitHeight = box.getScreenHeight() / 15;
            double startTop = 3 * unitHeight;
            double height = 4 * unitHeight;
            int num = box.getAnalysisCharts().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(4 * unitHeight);
            // With a unit of 60, chart 4 lands in the second row at 1 * 240 + 180 = 420, in the
            // second column.
            bounds.setTop(num / 3 * height + startTop);
            bounds.setLeft(num % 3 * unitWidth);
            return bounds;
        }

        @Override
        public Bounds getDetailTableBounds(WidgetBox box) {
            Bounds bounds = new Bounds();
            int unitWidth = box.getScreenWidth() / 2;
            double unitHeight = box.getScreenHeight() / 15;
            // Unit 11 lies just under the two chart rows from unit 3 that hold this layout's six
            // charts.
            double startTop = 11 * unitHeight;
            double height = 4 * unitHeight;
            int num = box.getDetailTables().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(height);
            bounds.setTop(num / 2 * height + startTop);
            bounds.setLeft(num % 2 * unitWidth);
            return bounds;
        }

        @Override
        public ReportInnerWidgetBean getTitleWidget(WidgetBox box, String dashboardName) {
            String titleJson =
                    ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation" +
                            "/widget/default_widget_title.json");
            titleJson = titleJson.replace("dashboardTitle", escapeJson(dashboardName));
            // Every "20px" in the template text becomes "18px"; MANY uses 16px, and FEW keeps the
            // template text.
            titleJson = titleJson.replace("20px", "18px");
            ReportInnerWidgetBean bean = WidgetObjectMapper.readValue(titleJson, ReportInnerWidgetBean.class);
            bean.getWidgetBean().setWid(UUIDUtil.generate());
            Bounds bounds = new Bounds();
            bounds.setWidth(box.getScreenWidth());
            bounds.setHeight(box.getScreenHeight() / 15);
            bounds.setTop(0);
            bounds.setLeft(0);
            bean.setBounds(bounds);
            return bean;
        }

        @Override
        public double getLayoutRatio(WidgetBox box) {
            return box.getDetailTables().size() > 2 ? 1.6 : 1.3;
        }
    },
    /**
     * MANY cuts the height into nineteenths: six cards in one row, charts from unit 3, and two
     * detail tables per row from unit 15.
     */
    MANY(6, 10) {
        @Override
        public Bounds getIndicatorsCardBounds(WidgetBox box) {
            int unitWidth = box.getScreenWidth() / 6;
            int unitHeight = box.getScreenHeight() / 19;
            Bounds bounds = new Bounds();
            int num = box.getIndicatorsCards().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(unitHeight * 2);
            bounds.setTop(unitHeight);
            bounds.setLeft(num * unitWidth);
            return bounds;
        }

        @Override
        public Bounds getAnalysisChartBounds(WidgetBox box) {
            Bounds bounds = new Bounds();
            int unitWidth = box.getScreenWidth() / 4;
            int unitHeight = box.getScreenHeight() / 19;
            int startTop = 3 * unitHeight;
            int height = 4 * unitHeight;
            int existNum = box.getAnalysisCharts().size();
            bounds.setHeight(height);
            // The first two charts are two units wide, half the screen each; later ones are one
            // unit, a quarter.
            bounds.setWidth(existNum < 2 ? unitWidth * 2 :
                    unitWidth);
            if (existNum < 2) {
                bounds.setTop(startTop);
                bounds.setLeft(existNum * unitWidth * 2);
            } else {
                // 前两个宽图表占第一行，其余从第二行起每行四个
                bounds.setTop(startTop + ((existNum - 2) / 4 + 1) * height);
                bounds.setLeft((existNum - 2) % 4 * unitWidth);
            }
            return bounds;
        }

        @Override
        public Bounds getDetailTableBounds(WidgetBox box) {
            Bounds bounds = new Bounds();
            int unitWidth = box.getScreenWidth() / 2;
            int unitHeight = box.getScreenHeight() / 19;
            // Unit 15 is just under three chart rows from unit 3: two wide charts, then two rows
            // of four, the ten charts of this layout.
            int startTop = 15 * unitHeight;
            int height = 4 * unitHeight;
            int num = box.getDetailTables().size();
            bounds.setWidth(unitWidth);
            bounds.setHeight(height);
            bounds.setTop(num / 2 * height + startTop);
            bounds.setLeft(num % 2 * unitWidth);
            return bounds;
        }

        @Override
        public ReportInnerWidgetBean getTitleWidget(WidgetBox box, String dashboardName) {
            String titleJson =
                    ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation" +
                            "/widget/default_widget_title.json");
            titleJson = titleJson.replace("dashboardTitle", escapeJson(dashboardName));
            titleJson = titleJson.replace("20px", "16px");
            ReportInnerWidgetBean bean = WidgetObjectMapper.readValue(titleJson, ReportInnerWidgetBean.class);
            bean.getWidgetBean().setWid(UUIDUtil.generate());
            Bounds bounds = new Bounds();
            bounds.setWidth(box.getScreenWidth());
            bounds.setHeight(box.getScreenHeight() / 19);
            bounds.setTop(0);
            bounds.setLeft(0);
            bean.setBounds(bounds);
            return bean;
        }

        @Override
        public double getLayoutRatio(WidgetBox box) {
            // More than four tables gives 2, three or four gives 1.6, and up to two gives 1.3.
            if ( box.getDetailTables().size() > 4) {
                return 2;
            }
            return box.getDetailTables().size() > 2 ? 1.6 : 1.3;
        }

    };

    /**
     * Counts set per constant: FEW 2 cards and 3 charts, MIDDLE 4 and 6, MANY 6 and 10; each
     * layout's unit widths let exactly these counts fill their rows or column.
     */
    private final int indicatorsCardNum;

    private final int analysisChartNum;

    public int getIndicatorsCardNum() {
        return indicatorsCardNum;
    }

    public int getAnalysisChartNum() {
        return analysisChartNum;
    }

    ChartWidgetLayout(int indicatorsCardNum, int analysisChartNum) {
        this.indicatorsCardNum = indicatorsCardNum;
        this.analysisChartNum = analysisChartNum;
    }
    /**
     * Up to 20 fields gives FEW, 21 to 70 gives MIDDLE, and 71 or more gives MANY; zero or
     * negative counts fall into FEW.
     */
    public static ChartWidgetLayout fromDataFieldNum(int allFieldNum) {
        if (allFieldNum <= 20) {
            return FEW;
        }
        if (allFieldNum <= 70) {
            return MIDDLE;
        }
        return MANY;
    }

    public abstract Bounds getIndicatorsCardBounds(WidgetBox box);

    public abstract Bounds getAnalysisChartBounds(WidgetBox box);

    public abstract Bounds getDetailTableBounds(WidgetBox box);

    public abstract ReportInnerWidgetBean getTitleWidget(WidgetBox box, String dashboardName);

    public abstract double getLayoutRatio(WidgetBox box);

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a"b becomes a\"b and a\b becomes a\\b. A null name throws
     * NullPointerException.
     */
    private static String escapeJson(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
