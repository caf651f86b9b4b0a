package com.solberix.foundation.api.reponse;

/**
 * Host stand-in: the BI platform's FineRespond, with only the members the plug-in calls.
 */
public class FineRespond {
}
