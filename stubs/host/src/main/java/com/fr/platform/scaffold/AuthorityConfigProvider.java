package com.fr.platform.scaffold;

/**
 * Host stand-in: the BI platform's authority settings. The stand-in platform has no graded
 * (delegated) authority mode, so it is off.
 */
public class AuthorityConfigProvider {

    public boolean isGradeAuthority() {
        return false;
    }
}
