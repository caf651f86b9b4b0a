package com.solberix.expression.api.function;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Host stand-in: the BI platform's AnalysisFunctionManager, with only the members the plug-in calls.
 */
public class AnalysisFunctionManager {
    /**
     * The analysis functions that refer to other rows (DEF functions).
     */
    public static final Set<AnalysisFunction> DEF_NAMES = Collections.unmodifiableSet(EnumSet.allOf(AnalysisFunction.class));
}
