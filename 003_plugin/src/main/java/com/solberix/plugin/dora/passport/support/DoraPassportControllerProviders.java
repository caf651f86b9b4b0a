/*
 * Lists the passport module's controller classes for registration.
 */
package com.solberix.plugin.dora.passport.support;

import com.solberix.plugin.dora.passport.controller.DoraPassportActivityController;
import com.solberix.plugin.dora.passport.controller.DoraPassportConfigController;
import com.solberix.plugin.dora.passport.controller.DoraPassportLogoutController;

import java.util.Arrays;
import java.util.List;

public final class DoraPassportControllerProviders {
    /**
     * The private constructor blocks instantiation of this static holder.
     */
    private DoraPassportControllerProviders() {
    }

    /**
     * The passport module's controller classes, returned as a fixed-size list from Arrays.asList.
     */
    public static List<Class<?>> controllers() {
        // Each call builds a new list; elements can be replaced, but adding or removing throws
        // UnsupportedOperationException.
        return Arrays.<Class<?>>asList(
                DoraPassportConfigController.class,
                DoraPassportActivityController.class,
                DoraPassportLogoutController.class
        );
    }
}
