package com.fr.script;

/**
 * Host stand-in: the BI platform's CalculatorEmbeddedFunction, with only the members the plug-in calls.
 */
public class CalculatorEmbeddedFunction {
    private final String name;

    public CalculatorEmbeddedFunction(String name) {
        this.name = name;
    }

    /**
     * The function's name as written in a formula, for example DEF_ADD.
     */
    public String getName() {
        return name;
    }
}
