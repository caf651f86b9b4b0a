/*
 * Filter behaviour adding no fields; equality and hashing come from AbstractFilter.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

@Model("DetailFilter")
public class DetailFilter extends AbstractFilter {
}
