package com.solberix.common.api.cell.model;

/**
 * Host stand-in: the BI platform's DcBusinessModelCell, with only the members the plug-in calls.
 */
public class DcBusinessModelCell {
}
