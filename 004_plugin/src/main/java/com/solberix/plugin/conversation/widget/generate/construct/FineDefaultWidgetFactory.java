/*
 * Chooses a widget bean constructor by chart type and passes the call to it. The constructor
 * collects every WidgetBeanConstructor that ConversationContext.getBeans returns into a map keyed
 * by its getChartType. construct(chartType) looks up that map and calls the match's construct().
 */
package com.solberix.plugin.conversation.widget.generate.construct;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.DefaultWidgetFactory;
import com.solberix.plugin.conversation.widget.generate.WidgetBeanConstructor;

import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineDefaultWidgetFactory implements DefaultWidgetFactory {

    private final Map<ChartType, WidgetBeanConstructor> widgetBeanConstructors;

    public FineDefaultWidgetFactory() {
        // Collectors.toMap throws IllegalStateException when two constructors report the same
        // chart type, so each ChartType may have only one registered constructor.
        this.widgetBeanConstructors = ConversationContext.getBeans(WidgetBeanConstructor.class)
                .stream()
                .collect(Collectors.toMap(
                        widgetBeanConstructor -> widgetBeanConstructor.getChartType(),
                        widgetBeanConstructor -> widgetBeanConstructor));
    }

    @Override
    public WidgetBean construct(ChartType chartType) {
        WidgetBeanConstructor widgetBeanConstructor=widgetBeanConstructors.get(chartType);
        if(widgetBeanConstructor!=null){
            return widgetBeanConstructor.construct();
        }
        // A chart type with no registered constructor ends here with an unchecked exception naming
        // that type, not with a null result.
        throw new RuntimeException("construct widget but unsupported chart type: "+chartType);
    }
}
