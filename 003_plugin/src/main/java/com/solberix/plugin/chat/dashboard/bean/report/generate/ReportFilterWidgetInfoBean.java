package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description 根据大纲生成相应报表时 指定的筛选组件 id、名称和属于当前组件筛选值的规则（语言描述）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportFilterWidgetInfoBean {
    /**指定的筛选组件的id和名称*/
    private WidgetMetaInfo filterWidgetMetaInfo;
    /** 属于当前筛选组件选择值的规则语言描述*/
    private String filterRule;
}
