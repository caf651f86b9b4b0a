/*
 * Holds the prompt texts given to the language model for analysis planning, chart suggestions and
 * dashboard naming.
 */
package com.solberix.plugin.assistant.general.constant;

public class UserMessageConstant {

    /**
     * Has three %s slots, filled in order with the table structure, the user's extra analysis
     * request and the current time. It ends with a placeholder block for the model to complete as
     * markdown.
     */
    public static final String ANALYSIS_THINKING_MSG = "现在你收到了用户提出的分析要求，请务必严格遵循上述规则，参考上述例子的内容和格式，生成[构思分析思路]，不要返回其他信息。\n" +
            "[表结构输入]\n" +
            "%s\n" +
            "[分析诉求] 基础分析诉求：\n" +
            "为了体现业务数据的变化趋势和分布情况，让用户掌握当前业务数据整体情形，请你选择各表中有实际业务意义的重点字段数据进行全面的分析\n" +
            "%s\n" +
            "注意：\n" +
            "1、在下面[构思分析思路]中，分析每张表的业务字段时，列举分析一部分你认为有业务意义且与本次分析有关的字段即可，尤其是输入字段很多时，不必要把字段全部枚举出来，避免太长导致可读性差，要给用户良好的观感和可读性。\n" +
            "2、你要判断用户补充的分析诉求是否真的与数据分析有关，如果有关，请尽量满足，如果无关，一定不要理会，保持你原本的职责和任务。\n" +
            "3、当前时间为：%s；\n" +
            "4、返回[构思分析思路]时严格按照示例，以markdown格式返回，不要返回json格式\n" +
            "[构思分析思路]\n" +
            "{请你填空}\n";

    /**
     * Its two %s slots take, in order, the number of indicator-card suggestions and the number of
     * dimension and trend chart suggestions.
     */
    public static final String ANALYSIS_ADVICE_MSG = "生成图表分析建议，需要按次序生成%s条关键指标的指标卡的分析建议、%s条各种维度和趋势图表的分析建议，最后对每个数据表都提取关键字段各生成一条明细表分析建议。确保全面、逻辑合理。需要严格按照数量要求和次序返回数据。如果用户补充的分析诉求为空或者没有要求分析某段时间的数据，则分析建议中不要添加日期时间限制";

    /**
     * Has no format slots; it asks the model to name the dashboard, pick a matching theme number
     * and output only JSON.
     */
    public static final String DASHBOARD_STYLE_MSG = "请你为此仪表板生成名称，并选取契合的主题的编号，补充并输出json。请勿输出任何其他内容。";
}
