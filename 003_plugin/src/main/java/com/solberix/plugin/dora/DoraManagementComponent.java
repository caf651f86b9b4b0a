/*
 * Declares the Dora配置 system option (id plugin-dora-platform, sort index 31), backed by
 * DoraComponentMain, so it shares the script and stylesheet that DoraBIRegister adds to the main
 * page.
 */
package com.solberix.plugin.dora;

import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class DoraManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-dora-platform";
    }

    @Override
    public String displayName() {
        return "Dora配置";
    }

    @Override
    public int sortIndex() {
        return 31;
    }

    @Override
    public Atom attach() {
        return DoraComponentMain.KEY;
    }

}
