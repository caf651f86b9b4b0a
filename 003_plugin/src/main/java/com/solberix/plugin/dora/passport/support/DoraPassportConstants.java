package com.solberix.plugin.dora.passport.support;

/**
 * The passport module's marker: DoraPassportExtensionSupport probes for this class by name, and
 * while it loads, the passport controllers, login filter and logout action are registered.
 */
public final class DoraPassportConstants {

    private DoraPassportConstants() {
    }
}
