package com.solberix.plugin.conversation.model.intent

/**
 * 时间结构化
 *
 */
abstract class DateFilter(open val display_mention: String?) : IntentModel
