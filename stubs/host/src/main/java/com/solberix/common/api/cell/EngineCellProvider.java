package com.solberix.common.api.cell;

import com.solberix.common.api.cell.engine.TableConfigCell;
import com.solberix.common.exception.FineEngineException;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's EngineCellProvider, the cells of one data engine, with only
 * the members the plug-in calls.
 */
public interface EngineCellProvider {

    TableConfigCell analysisTableCell();

    BusinessModelCell biBusinessModelCell();

    /**
     * Business models kept by the engine.
     */
    interface BusinessModelCell {
        Optional<Object> getModel(String modelId) throws FineEngineException;
    }
}
