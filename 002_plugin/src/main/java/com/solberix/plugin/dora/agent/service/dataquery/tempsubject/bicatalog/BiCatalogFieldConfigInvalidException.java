package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

/**
 * Business error raised when the BI catalog metric attribute configuration is invalid.
 */
public class BiCatalogFieldConfigInvalidException extends RuntimeException {
    /**
     * Unchecked, so it propagates without throws clauses on callers.
     */
    public BiCatalogFieldConfigInvalidException() {
        super("BI catalog metric attribute configuration is invalid");
    }
}
