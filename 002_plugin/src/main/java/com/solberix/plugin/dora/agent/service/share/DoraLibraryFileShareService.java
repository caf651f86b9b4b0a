/*
 * Declares sharing for files in a resource library and reuses ArtifactShareDTO as the result of
 * create and update. Owner operations take a UserAuthority, and visitor reads take a ShareVisitor.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileShareDetailDTO;

public interface DoraLibraryFileShareService {

    /**
     * A share is identified by the library file id alone, with no agent or session id.
     */
    ArtifactShareDTO createLibraryFileShare(String libraryFileId,
                                            String visibility,
                                            UserAuthority userAuthority);

    ArtifactShareDTO updateLibraryFileShareConfig(String shareId,
                                                  String visibility,
                                                  UserAuthority userAuthority);

    ResourceLibraryFileShareDetailDTO getLibraryFileShareDetail(String shareId,
                                                                ShareVisitor visitor);

    /**
     * Returns the file DTO itself rather than a detail view, for a visitor who holds only the
     * share id.
     */
    ResourceLibraryFileDTO getVisibleLibraryFile(String shareId,
                                                 ShareVisitor visitor);
}
