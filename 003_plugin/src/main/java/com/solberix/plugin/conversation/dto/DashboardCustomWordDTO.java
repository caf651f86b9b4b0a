/*
 * Holds a scenario string and its aliases. Lombok @Data generates the accessors.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.Data;

@Data
public class DashboardCustomWordDTO {
    private String scenario;
    private List<String> aliases;

}
