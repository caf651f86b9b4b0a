/*
 * Resolves localized text through the platform's international provider and fills template
 * placeholders, turning every failure into a fallback value instead of an exception. The plain
 * lookups return the key itself when no text is found or the lookup throws. The argument forms
 * render that result with arguments converted to strings, so a missing translation still yields
 * readable output.
 */
package com.solberix.plugin.dora.i18n;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;

class FineDoraI18nProvider implements DoraI18nProvider {
    private static final String[] EMPTY_STRING_ARGS = new String[0];

    @Override
    public String getText(String key) {
        if (key == null) {
            return "";
        }
        try {
            String text = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(key);
            // A missing translation returns the key, e.g. an unknown key "Dora-X" comes back as
            // "Dora-X".
            return text != null ? text : key;
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Get local text failed, key={}", key, ex);
            return key;
        }
    }

    @Override
    public String getText(String key, Object... args) {
        return renderTemplate(getText(key), args);
    }

    @Override
    public String getText(Locale locale, String key) {
        if (key == null) {
            return "";
        }
        // A null locale falls back to Locale.CHINA rather than to any caller or request locale.
        Locale targetLocale = locale != null ? locale : Locale.CHINA;
        try {
            String text = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(targetLocale, key);
            return text != null ? text : key;
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Get local text failed, key={}, locale={}", key, targetLocale, ex);
            return key;
        }
    }

    @Override
    public String getText(Locale locale, String key, Object... args) {
        return renderTemplate(getText(locale, key), args);
    }

    private String renderTemplate(String template, Object... args) {
        String safeTemplate = template != null ? template : "";
        try {
            return I18nTemplateUtil.render(safeTemplate, toStringArgs(args));
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Render i18n template failed, template={}", safeTemplate, ex);
            // Falls back to the unrendered template, so its placeholders stay visible in the
            // output.
            return safeTemplate;
        }
    }

    private String[] toStringArgs(Object... args) {
        if (args == null || args.length == 0) {
            return EMPTY_STRING_ARGS;
        }

        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Null arguments become empty strings, e.g. (3, null) becomes {"3", ""}.
            stringArgs[i] = args[i] == null ? "" : String.valueOf(args[i]);
        }
        return stringArgs;
    }
}
