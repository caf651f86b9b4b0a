package com.solberix.common.impl.cell.dashboard.helper;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's FineFieldToTableHelper, with only the members the plug-in calls.
 */
public class FineFieldToTableHelper {

    /**
     * The table a field belongs to. No engine tables exist in this stand-in, so none is found.
     */
    public static Optional<String> getTableNameOptional(String fieldId) {
        return Optional.empty();
    }
}
