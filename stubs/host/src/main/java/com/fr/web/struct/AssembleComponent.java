package com.fr.web.struct;

/**
 * Host stand-in: the BI platform's AssembleComponent, with only the members the plug-in calls.
 */
public abstract class AssembleComponent extends Component {

    /**
     * Components assembled into this one.
     */
    public Atom[] children() {
        return new Atom[0];
    }
}
