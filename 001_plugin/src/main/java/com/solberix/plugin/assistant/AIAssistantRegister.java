/*
 * Web resource provider that attaches to the subject page component and lists AIAssistantComponent
 * as its only client, so the assistant component is tied to that page.
 */
package com.solberix.plugin.assistant;

import com.solberix.conf.internalimp.component.SubjectPageComponent;
import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.plugin.transform.FunctionRecorder;
import com.fr.web.struct.Atom;

@FunctionRecorder
public class AIAssistantRegister extends AbstractWebResourceProvider {
    @Override
    public Atom attach() {
        return SubjectPageComponent.KEY;
    }

    @Override
    public Atom[] clients() {
        return new Atom[]{
                AIAssistantComponent.KEY
        };
    }

}
