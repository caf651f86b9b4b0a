package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectModelMapping;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One temporary subject built for a chat session or shared by all sessions of a user: the subject
 * ids, the edit session that holds it open and the models mapped into it.
 *
 * @param <M> model mapping type of the datasource kind
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraTempSubjectContext<M extends DoraTempSubjectModelMapping> {

    private DatasourceType datasourceType;
    /**
     * Subject id that stays the same across rebuilds of the temporary subject.
     */
    private String stableSubjectId;
    /**
     * Subject id the AI side addresses.
     */
    private String aiSubjectId;
    private String tempSubjectPrefix;
    private String sessionId;
    private String userId;
    private String tempSubjectId;
    private String tempSubjectName;
    private EditSession editSession;
    private List<M> modelMappings;
    private long createTime;
    private long lastAccessTime;
    /**
     * Whether the schema was loaded for the session itself rather than shared.
     */
    private boolean sessionSchemaLoaded;

    /**
     * Marks the context as used now.
     */
    public void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * @return the first mapping that matches the ref, if any
     */
    public Optional<M> findMapping(String ref) {
        if (ref == null || modelMappings == null) {
            return Optional.empty();
        }
        return modelMappings.stream()
                .filter(Objects::nonNull)
                .filter(mapping -> mapping.matches(ref))
                .findFirst();
    }

    /**
     * A ref matches when it names one of the subject ids of this context or one of its mappings.
     */
    public boolean matchesRef(String ref) {
        if (ref == null) {
            return false;
        }
        return ref.equals(tempSubjectId) || ref.equals(stableSubjectId) || ref.equals(aiSubjectId)
                || findMapping(ref).isPresent();
    }
}
