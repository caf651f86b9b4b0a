/*
 * Collects preload outcomes keyed by name: a success flag per subject, a success flag per data
 * node entry, and the names of failed dashboards. The two getters filter the flag maps down to the
 * keys marked false.
 */
package com.solberix.plugin.conversation.dto.preload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class PreloadResultDTO {
    private Map<String, Boolean> subjectPreloadResult = new HashMap<>();
    private Map<String, Boolean> dcPreloadResult = new HashMap<>();
    private List<String> failedDashboardNames = new ArrayList<String>();

    public void addFailedDashboardName(String name) {
        this.failedDashboardNames.add(name);
    }

    public void addSubjectPreloadResult(String key, Boolean value) {
        // Putting an existing key overwrites its earlier flag, so the last reported result wins.
        subjectPreloadResult.put(key, value);
    }

    public void addDcPreloadResult(String key, Boolean value) {
        dcPreloadResult.put(key, value);
    }

    public List<String> getFailedSubjects() {
        // Only entries whose value is false are returned, and a null value would throw when
        // unboxed. The order follows HashMap iteration, not insertion.
        return subjectPreloadResult.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public List<String> getFailedIndexDimension() {
        return dcPreloadResult.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
