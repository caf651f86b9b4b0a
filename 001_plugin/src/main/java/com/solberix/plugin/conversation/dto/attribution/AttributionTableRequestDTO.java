/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.solberix.plugin.conversation.dto.attribution;

public class AttributionTableRequestDTO {
}
