package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

/**
 * 负责将计算好的组件进行可视化的封装配置
 */
public interface WidgetVisualizationAssembly {

    /**
     * Apply the model computation to widget.
     *
     * @param context 中间态组件，主要是field的组装
     */
    void assemble(WidgetGenerationContext context);
}
