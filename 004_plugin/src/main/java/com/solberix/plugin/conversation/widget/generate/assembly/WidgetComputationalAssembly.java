package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

/**
 * 将数据进行计算处理转化为可视化的组件
 */
public interface WidgetComputationalAssembly {

    /**
     * Apply the model computation to widget.
     *
     * @param context 中间态组件，主要是field的组装
     */
    void assemble(WidgetGenerationContext context);

    /**
     * 顺序
     */
    default int getAssembleOrder() {
        // Implementations that do not override this share order 0.
        return 0;
    }

}
