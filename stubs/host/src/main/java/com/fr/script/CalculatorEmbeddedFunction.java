package com.fr.script;

/**
 * Host stand-in: the BI platform's CalculatorEmbeddedFunction, with only the members the plug-in calls.
 */
public class CalculatorEmbeddedFunction {
}
