/*
 * Loads a fixed set of dashboard themes from JSON files and hands out copies at random. The static
 * table maps eleven integer codes to theme file paths, and each instance parses all of them into
 * TemplateStyle objects in its constructor. construct picks one of the caller's codes at random
 * and returns a clone of the matching theme, or of theme 1 when that code has no entry.
 */
package com.solberix.plugin.assistant.general.style;

import com.solberix.dashboard.api.bean.widget.style.TemplateStyle;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@AutoBind
public class DashboardStyleConstructor {

    private static final Map<Integer, String> STYLE_PATH = new HashMap<>();
    /**
     * Filled once per instance by the constructor and only read afterwards.
     */
    private final Map<Integer, TemplateStyle> STYLE = new HashMap<>();

    static {
        STYLE_PATH.put(1, "com/solberix/plugin/conversation/style/bi-theme-default.json");
        STYLE_PATH.put(2, "com/solberix/plugin/conversation/style/bi-theme-dark.json");
        STYLE_PATH.put(3, "com/solberix/plugin/conversation/style/bi-theme-default_light.json");
        STYLE_PATH.put(4, "com/solberix/plugin/conversation/style/bi-theme-default_dark.json");
        STYLE_PATH.put(7, "com/solberix/plugin/conversation/style/bi-theme-fresh_color.json");
        STYLE_PATH.put(8, "com/solberix/plugin/conversation/style/bi-theme-super_size_screen.json");
        STYLE_PATH.put(9, "com/solberix/plugin/conversation/style/bi-theme-light_green.json");
        STYLE_PATH.put(11, "com/solberix/plugin/conversation/style/bi-theme-style1.json");
        STYLE_PATH.put(12, "com/solberix/plugin/conversation/style/bi-theme-style2.json");
        STYLE_PATH.put(13, "com/solberix/plugin/conversation/style/bi-theme-style3.json");
        STYLE_PATH.put(14, "com/solberix/plugin/conversation/style/bi-theme-style4.json");
    }

    public DashboardStyleConstructor() {

        for (Map.Entry<Integer, String> entry : STYLE_PATH.entrySet()) {
            String dashboardStyle =
                    ConversationPluginFileUtils.readFileAsString(entry.getValue());
            STYLE.put(entry.getKey(),
                    WidgetObjectMapper.readValue(dashboardStyle, TemplateStyle.class));
        }
    }

    public TemplateStyle construct(int[] styleCodes) {
        Random random = new Random();
        // Each listed code is equally likely; an empty array makes nextInt(0) throw
        // IllegalArgumentException, and codes with no file, such as 5, 6 or 10, fall through to
        // the default.
        int styleCode = styleCodes[random.nextInt(styleCodes.length)];
        if (STYLE.containsKey(styleCode)) {
            // Returns clone() of the cached theme rather than the cached object itself.
            return STYLE.get(styleCode).clone();
        }
        // 默认样式
        return STYLE.get(1).clone();
    }

}
