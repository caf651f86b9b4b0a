/*
 * Declares a system option entry with id plugin-dora-platform-chat, shown as Dora at sort index
 * 30, whose page resources come from DoraChatComponentMain.KEY.
 */
package com.solberix.plugin.dora;

import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class DoraChatComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-dora-platform-chat";
    }

    @Override
    public String displayName() {
        return "Dora";
    }

    @Override
    public int sortIndex() {
        return 30;
    }

    @Override
    public Atom attach() {
        return DoraChatComponentMain.KEY;
    }

}
