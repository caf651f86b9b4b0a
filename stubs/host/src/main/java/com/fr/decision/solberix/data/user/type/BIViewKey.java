package com.fr.decision.solberix.data.user.type;

import com.fr.decision.authority.data.extra.ExtraPropertyKey;

/**
 * Host stand-in: the BI platform's BIViewKey, with only the members the plug-in calls.
 */
public class BIViewKey extends ExtraPropertyKey {
}
