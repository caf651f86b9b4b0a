/*
 * Collects preload outcomes. It keeps a success flag per subject name and a list of the dashboard
 * names that failed. The failed subjects are derived from those flags when asked for.
 */
package com.solberix.plugin.conversation.dto.preload;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Data
public class PreloadResultDTO {
    //是否成功，Key是主题名
    private Map<String, Boolean> subjectPreloadResult=new HashMap<String, Boolean>();
    private List<String> failedDashboardNames=new ArrayList<String>();

    public void addFailedDashboardName(String name) {
        this.failedDashboardNames.add(name);
    }

    /**
     * Adding the same subject name again overwrites its earlier flag.
     */
    public void addSubjectPreloadResult(String key, Boolean value) {
        this.subjectPreloadResult.put(key,value);
    }

    /**
     * Returns the names whose flag is false, in HashMap iteration order. A null flag throws
     * NullPointerException when the filter unboxes it.
     */
    public List<String> getFailedSubjects() {
        return this.subjectPreloadResult.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
