package com.fr.decision.authority.data;

import com.fr.stable.db.data.BaseDataRecord;

/**
 * Host stand-in: the BI platform's Authority, with only the members the plug-in calls.
 */
public class Authority extends BaseDataRecord {
}
