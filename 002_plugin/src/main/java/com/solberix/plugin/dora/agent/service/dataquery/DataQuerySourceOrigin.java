/*
 * Tells whether a data query's source came from the data center or a selection.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

public enum DataQuerySourceOrigin {
    DATA_CENTER,
    SELECTED
}
