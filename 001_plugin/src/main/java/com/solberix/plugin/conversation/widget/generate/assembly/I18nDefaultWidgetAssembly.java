/*
 * When the conversation language is not Locale.CHINA, built-in display texts on a generated widget
 * are replaced with text fetched from InternationalProvider by key. These are the map background's
 * zoom and wheel titles, and the forecast tooltip key and default text of the "graphic" and
 * "entire" chart attributes. The literal "组件" in the widget name is replaced too. For Locale.CHINA
 * the widget is left exactly as built.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.common.api.provider.InternationalProvider;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.geom.TextAndWordCloudAttr;
import com.solberix.dashboard.api.bean.widget.setting.table.GisBackgroundStyleBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

import java.util.Locale;

@AutoBind
public class I18nDefaultWidgetAssembly implements WidgetVisualizationAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        // Locale.equals compares language, country and variant. A Chinese locale with another or
        // no country, such as Locale.TAIWAN or plain "zh", therefore still gets the replaced
        // texts.
        if (Locale.CHINA.equals(context.getContextLanguage())) {
            return;
        }
        InternationalProvider internationalProvider = ProviderFactory.INSTANCE.getInternationalProvider();
        TableWidgetBean widget = context.getWidget();
        // The map background texts are set for every widget, whatever its chart type.
        GisBackgroundStyleBean gisBackground = widget.getSettings().getGisBackground();
        gisBackground.setZoomIn(internationalProvider.getLocalText("BI-Design_Map_Zoom_In_Title"));
        gisBackground.setZoomOut(internationalProvider.getLocalText("BI-Design_Map_Zoom_Out_Title"));
        gisBackground.setEnableWheelTitle(internationalProvider.getLocalText("BI-Design_Map_Enable_Wheel_Title"));
        gisBackground.setDisableWheelTitle(internationalProvider.getLocalText("BI-Design_Map_Disable_Wheel_Title"));
        // A missing "graphic" entry casts to null, fails the instanceof check and is skipped. Only
        // text and word-cloud attributes get the tooltip and default-text update.
        GeomAttr graphic = (GeomAttr) widget.getSettings().getChartAttr().get("graphic");
        if (graphic instanceof TextAndWordCloudAttr) {
            graphic.getTooltip().setForecastKey(internationalProvider.getLocalText("BI-Design_Predict"));
            ((TextAndWordCloudAttr) graphic).getText().setDefaultContent(internationalProvider.getLocalText("BI-Basic_Text"));
        }
        GeomAttr entire = (GeomAttr) widget.getSettings().getChartAttr().get("entire");
        if (entire instanceof TextAndWordCloudAttr) {
            entire.getTooltip().setForecastKey(internationalProvider.getLocalText("BI-Design_Predict"));
            ((TextAndWordCloudAttr) entire).getText().setDefaultContent(internationalProvider.getLocalText("BI-Basic_Text"));
        }
        // String.replace swaps every occurrence, and a name without that literal is left
        // unchanged.
        widget.setName(widget.getName().replace("组件", internationalProvider.getLocalText("BI-Component_Widget")));
    }
}
