package com.solberix.dashboard.api.bean.widget.geom.attr.granularity;

import com.fr.third.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Host stand-in: the BI platform's GranularityAttr, with only the members the plug-in calls.
 * It holds none, so it is marked for Jackson to be written as an empty object.
 */
@JsonAutoDetect
public class GranularityAttr {
}
