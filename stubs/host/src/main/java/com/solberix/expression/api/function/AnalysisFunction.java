package com.solberix.expression.api.function;

import com.fr.script.CalculatorEmbeddedFunction;

/**
 * Host stand-in: the BI platform's AnalysisFunction, with only the members the plug-in calls.
 */
public enum AnalysisFunction {
    DEF_ADD(new CalculatorEmbeddedFunction("DEF_ADD")),
    DEF_SUB(new CalculatorEmbeddedFunction("DEF_SUB"));

    private final CalculatorEmbeddedFunction function;

    AnalysisFunction(CalculatorEmbeddedFunction function) {
        this.function = function;
    }

    public CalculatorEmbeddedFunction getFunction() {
        return function;
    }
}
