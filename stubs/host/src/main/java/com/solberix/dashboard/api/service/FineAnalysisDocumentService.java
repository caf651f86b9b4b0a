package com.solberix.dashboard.api.service;

/**
 * Host stand-in: the BI platform's FineAnalysisDocumentService, with only the members the plug-in calls.
 */
public class FineAnalysisDocumentService {
}
