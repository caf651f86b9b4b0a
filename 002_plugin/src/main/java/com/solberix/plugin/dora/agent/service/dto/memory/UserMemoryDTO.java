/*
 * Lombok supplies accessors, a builder and constructors; user and history are untyped string-keyed
 * maps, facts is a list of UserMemoryFactDTO, and version and lastUpdated are plain strings.
 */
package com.solberix.plugin.dora.agent.service.dto.memory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * A user's memory of one agent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMemoryDTO {

    private String version;
    private String lastUpdated;
    private Map<String, Object> user;
    private Map<String, Object> history;
    private List<UserMemoryFactDTO> facts;
}
