package com.solberix.dashboard.api.bean.widget.dimension.setting;

import com.fr.third.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Host stand-in: the BI platform's TableDimensionShapeBean, with only the members the plug-in calls.
 * It holds none, so it is marked for Jackson to be written as an empty object.
 */
@JsonAutoDetect
public class TableDimensionShapeBean {
}
