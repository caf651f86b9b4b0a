/*
 * Localizes the default labels of a generated widget for any context language other than
 * simplified Chinese in China. The map zoom and wheel titles, the forecast tooltip key and default
 * text of the graphic and entire chart attributes, and the Chinese word in the widget name are
 * each replaced with text looked up by key from the international provider.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.common.api.provider.InternationalProvider;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.geom.TextAndWordCloudAttr;
import com.solberix.dashboard.api.bean.widget.setting.table.GisBackgroundStyleBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;

import java.util.Locale;

@AutoBind
public class I18nDefaultWidgetAssembly implements WidgetVisualizationAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        // Locale.equals matches both language and country, so only zh_CN skips localization; other
        // Chinese locales, and a null language, fall through and are localized.
        if (Locale.CHINA.equals(context.getContextLanguage())) {
            return;
        }
        InternationalProvider internationalProvider = ProviderFactory.INSTANCE.getInternationalProvider();
        TableWidgetBean widget = context.getWidget();
        GisBackgroundStyleBean gisBackground = widget.getSettings().getGisBackground();
        gisBackground.setZoomIn(internationalProvider.getLocalText("BI-Design_Map_Zoom_In_Title"));
        gisBackground.setZoomOut(internationalProvider.getLocalText("BI-Design_Map_Zoom_Out_Title"));
        gisBackground.setEnableWheelTitle(internationalProvider.getLocalText("BI-Design_Map_Enable_Wheel_Title"));
        gisBackground.setDisableWheelTitle(internationalProvider.getLocalText("BI-Design_Map_Disable_Wheel_Title"));
        // The attribute map is keyed by name; a missing entry gives null, which fails the
        // instanceof test below and leaves that attribute untouched.
        GeomAttr graphic = widget.getSettings().getChartAttr().get("graphic");
        // 检查 graphic 是否是有效的 TextAndWordCloudAttr 类型
        if (graphic instanceof TextAndWordCloudAttr) {
            graphic.getTooltip().setForecastKey(internationalProvider.getLocalText("BI-Design_Predict"));
            ((TextAndWordCloudAttr) graphic).getText().setDefaultContent(internationalProvider.getLocalText("BI-Basic_Text"));
        }
        GeomAttr entire = widget.getSettings().getChartAttr().get("entire");
        // 检查 entire 是否是有效的 TextAndWordCloudAttr 类型
        if (entire instanceof TextAndWordCloudAttr) {
            entire.getTooltip().setForecastKey(internationalProvider.getLocalText("BI-Design_Predict"));
            ((TextAndWordCloudAttr) entire).getText().setDefaultContent(internationalProvider.getLocalText("BI-Basic_Text"));
        }
        // String.replace swaps every occurrence of the literal, so a name that does not contain it
        // stays as it was.
        widget.setName(widget.getName().replace("组件", internationalProvider.getLocalText("BI-Component_Widget")));
    }
}
