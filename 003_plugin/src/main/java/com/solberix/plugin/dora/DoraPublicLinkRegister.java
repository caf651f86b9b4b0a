/*
 * Adds DoraPublicLinkComponent as a web resource client of SubjectPubLinkPageComponent, so the
 * Dora front-end assets are registered for that public-link page too.
 */
package com.solberix.plugin.dora;

import com.solberix.conf.internalimp.component.SubjectPubLinkPageComponent;
import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.web.struct.Atom;

public class DoraPublicLinkRegister extends AbstractWebResourceProvider {

    @Override
    public Atom attach() {
        return SubjectPubLinkPageComponent.KEY;
    }

    @Override
    public Atom[] clients() {
        return new Atom[]{DoraPublicLinkComponent.KEY};
    }

}
