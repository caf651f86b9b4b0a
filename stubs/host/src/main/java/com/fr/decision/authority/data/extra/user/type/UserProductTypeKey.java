package com.fr.decision.authority.data.extra.user.type;

import com.fr.decision.authority.data.extra.ExtendPropertyKey;

/**
 * Host stand-in: the BI platform's UserProductTypeKey, with only the members the plug-in calls.
 */
public class UserProductTypeKey extends ExtendPropertyKey {
}
