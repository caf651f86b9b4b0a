package host;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.fun.impl.AbstractLocaleFinder;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's texts: the bundles that the plug-in's locale finders name, read as
 * properties bundles of the asked locale (falling back to the default bundle); a key that no
 * bundle holds is its own text. The host has no locale files of its own, so its keys stay keys.
 */
public final class HostTexts {

    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static final List<Object[]> BUNDLES = new CopyOnWriteArrayList<>();

    private HostTexts() {
    }

    /**
     * Takes the bundle that each locale finder among the plug-in's extensions names.
     */
    static void readLocaleFinders(List<Object> extensions) {
        for (Object extension : extensions) {
            if (extension instanceof AbstractLocaleFinder) {
                String path = ((AbstractLocaleFinder) extension).find();
                String name = path == null ? "" : path.replace('/', '.');
                if (!name.isEmpty() && BUNDLES.stream().noneMatch(bundle -> bundle[0].equals(name))) {
                    BUNDLES.add(new Object[]{name, extension.getClass().getClassLoader()});
                    FineLoggerFactory.getLogger().info("[HostStart] texts of {}", path);
                }
            }
        }
    }

    /**
     * The text of the key in the locale (the default locale when none is given), or the key.
     */
    public static String text(Locale locale, String key) {
        for (Object[] bundle : BUNDLES) {
            try {
                ResourceBundle texts = ResourceBundle.getBundle((String) bundle[0],
                        locale == null ? Locale.getDefault() : locale, (ClassLoader) bundle[1], CONTROL);
                if (key != null && texts.containsKey(key)) {
                    return texts.getString(key);
                }
            } catch (MissingResourceException e) {
                // a finder that names no bundle holds no texts
            }
        }
        return key;
    }
}
