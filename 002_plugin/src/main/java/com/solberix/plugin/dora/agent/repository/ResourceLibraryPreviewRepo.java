/*
 * Declares storage for file previews: saved one at a time, found by file id and type, and listed
 * or removed by file id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryPreviewBean;

import java.util.List;

public interface ResourceLibraryPreviewRepo {
    void save(ResourceLibraryPreviewBean preview);

    ResourceLibraryPreviewBean findByFileIdAndType(String fileId, String type);

    List<ResourceLibraryPreviewBean> listByFileId(String fileId);

    void removeByFileId(String fileId);
}
