/*
 * Chooses whether an effective subject may overwrite an earlier choice.
 */
package com.solberix.plugin.conversation.type;

public enum EffectRule {
    //不论之前是否有设置生效主题
    FORCE,
    //如果之前选择了生效主题则不会覆盖之前的生效主题，如果之前没有选择过生效主题才会设置
    SMART
}
