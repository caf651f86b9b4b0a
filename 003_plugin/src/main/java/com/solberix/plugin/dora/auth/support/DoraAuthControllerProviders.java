/*
 * Returns the auth module's two controller classes as one list for a caller to register.
 */
package com.solberix.plugin.dora.auth.support;

import com.solberix.plugin.dora.auth.controller.DoraAuthConfigController;
import com.solberix.plugin.dora.auth.controller.DoraUserController;

import java.util.Arrays;
import java.util.List;

public final class DoraAuthControllerProviders {
    private DoraAuthControllerProviders() {
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<Class<?>> controllers() {
        return Arrays.<Class<?>>asList(
                DoraAuthConfigController.class,
                DoraUserController.class
        );
    }
}
