package host;

import com.solberix.common.api.cell.SubjectCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.modify.SubjectModifyChangesVO;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.conf.subject.FineSubjectAbsentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the platform's subject cell for the subjects created at run time (the plug-in's
 * temporary subjects), kept in memory with the names of the tables added to each
 * (FineAnalysisTableService) until the subject is removed. The sample subject stays in
 * host.SampleData.
 */
public final class SampleSubjectCell implements SubjectCell {

    public static final SampleSubjectCell INSTANCE = new SampleSubjectCell();

    private final Map<String, FineSubjectVO> subjects = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tables = new ConcurrentHashMap<>();

    private SampleSubjectCell() {
    }

    @Override
    public void addSubject(FineSubjectVO subjectVO, String parentId, UserAuthority userAuthority) {
        subjects.put(subjectVO.getId(), subjectVO);
        tables.put(subjectVO.getId(), new ArrayList<>());
    }

    @Override
    public SubjectModifyChangesVO removeSubject(String subjectId, UserAuthority userAuthority) {
        if (subjects.remove(subjectId) == null) {
            throw new FineSubjectAbsentException();
        }
        tables.remove(subjectId);
        SubjectModifyChangesVO changes = new SubjectModifyChangesVO();
        changes.setSuccess(true);
        return changes;
    }

    @Override
    public Map<String, Optional<FineSubjectVO>> getSubject(List<String> subjectIds, UserAuthority userAuthority) {
        Map<String, Optional<FineSubjectVO>> found = new HashMap<>();
        subjectIds.forEach(subjectId -> found.put(subjectId, Optional.ofNullable(subjects.get(subjectId))));
        return found;
    }

    /**
     * The name of a subject created here; null for any other.
     */
    public String name(String subjectId) {
        FineSubjectVO subject = subjects.get(subjectId);
        return subject == null ? null : subject.getName();
    }

    /**
     * The names of the tables added to a subject created here; null for any other subject.
     */
    public List<String> tables(String subjectId) {
        return tables.get(subjectId);
    }

    /**
     * Adds the table to a subject created here; false for any other subject.
     */
    public boolean addTable(String subjectId, String tableName) {
        List<String> subjectTables = tables.get(subjectId);
        return subjectTables != null && subjectTables.add(tableName);
    }
}
