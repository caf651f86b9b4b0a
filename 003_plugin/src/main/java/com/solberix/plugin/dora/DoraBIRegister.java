/*
 * Attaches DoraComponentMain's resources as a client of the platform's MainComponent through the
 * web resource provider hook.
 */
package com.solberix.plugin.dora;

import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.decision.web.MainComponent;
import com.fr.web.struct.Atom;

public class DoraBIRegister extends AbstractWebResourceProvider {

    @Override
    public Atom attach() {
        return MainComponent.KEY;
    }

    @Override
    public Atom[] clients() {
        return new Atom[]{DoraComponentMain.KEY};
    }
}
