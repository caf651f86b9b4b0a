/*
 * Holds how a metric's numbers are displayed, and copies that setting field by field to and from
 * MetricDataFormatBean. fromBean and the static toBean each build a fresh object and set all six
 * fields one at a time. A field added to this class must therefore be added to both copy methods,
 * or it is silently dropped on conversion. The instance toBean delegates to the static one, so
 * both forms give the same result.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

/**
 * 指标数值格式化信息
 */
@Data
public class MetricDataFormatDTO {
    // 数字格式
    private FormatStyle formatStyle;
    // 后缀自定义
    private String suffix;
    // 精度
    private int precision;
    // 数值单位
    private NumberUnit numberUnit;
    // 逗号千分位
    private boolean thousandSeparator;
    // 显示环比
    private boolean showHeaderPercent;

    /**
     * The annotation does not stop a null argument from arriving; a null bean throws a
     * NullPointerException at the first getter call.
     */
    public static MetricDataFormatDTO fromBean(@NotNull MetricDataFormatBean metricDataFormatBean) {
        MetricDataFormatDTO dataFormatDTO = new MetricDataFormatDTO();
        dataFormatDTO.setFormatStyle(metricDataFormatBean.getFormatStyle());
        dataFormatDTO.setSuffix(metricDataFormatBean.getSuffix());
        // Precision is a primitive int, so an unset value arrives here as 0 rather than null.
        dataFormatDTO.setPrecision(metricDataFormatBean.getPrecision());
        dataFormatDTO.setNumberUnit(metricDataFormatBean.getNumberUnit());
        dataFormatDTO.setThousandSeparator(metricDataFormatBean.isThousandSeparator());
        dataFormatDTO.setShowHeaderPercent(metricDataFormatBean.isShowHeaderPercent());
        return dataFormatDTO;
    }

    public static MetricDataFormatBean toBean(@NotNull MetricDataFormatDTO metricDataFormatDTO) {
        MetricDataFormatBean dataFormatBean = new MetricDataFormatBean();
        dataFormatBean.setFormatStyle(metricDataFormatDTO.getFormatStyle());
        dataFormatBean.setSuffix(metricDataFormatDTO.getSuffix());
        dataFormatBean.setPrecision(metricDataFormatDTO.getPrecision());
        dataFormatBean.setNumberUnit(metricDataFormatDTO.getNumberUnit());
        dataFormatBean.setThousandSeparator(metricDataFormatDTO.isThousandSeparator());
        dataFormatBean.setShowHeaderPercent(metricDataFormatDTO.isShowHeaderPercent());
        return dataFormatBean;
    }

    public MetricDataFormatBean toBean() {
        return toBean(this);
    }

}
