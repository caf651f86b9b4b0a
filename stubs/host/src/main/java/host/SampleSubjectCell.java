package host;

import com.solberix.burger.api.request.configuration.model.BIBusinessModelAddRequestBean;
import com.solberix.burger.api.request.configuration.model.BIBusinessModelBean;
import com.solberix.burger.api.request.configuration.model.DefaultBIBusinessModelBean;
import com.solberix.burger.api.request.configuration.model.FieldCollectionBIBusinessModelBean;
import com.solberix.burger.api.response.configuration.model.SimpleBusinessModelInfoBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.SubjectCell;
import com.solberix.common.api.service.conf.SolbeRixBusinessModelService;
import com.solberix.common.api.vo.model.BIBusinessModelVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.modify.SubjectModifyChangesVO;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.conf.subject.FineSubjectAbsentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the platform's subject cell for the subjects created at run time (the plug-in's
 * temporary subjects), kept in memory with the names of the tables added to each
 * (FineAnalysisTableService) and the metric set's models added to each until the subject is
 * removed, and the business model service that adds the data center's models to them. The sample
 * subject stays in host.SampleData.
 */
public final class SampleSubjectCell implements SubjectCell, SolbeRixBusinessModelService {

    public static final SampleSubjectCell INSTANCE = new SampleSubjectCell();

    private final Map<String, FineSubjectVO> subjects = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tables = new ConcurrentHashMap<>();
    /** The metric set's models: model id to its subject. */
    private final Map<String, String> metricSetModels = new ConcurrentHashMap<>();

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
        metricSetModels.values().removeIf(subjectId::equals);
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
     * The metric set of a model added to a subject created here; null for any other model.
     */
    public String metricSet(String modelId) {
        return modelId != null && metricSetModels.containsKey(modelId) ? SampleData.get().property("metricset.id") : null;
    }

    /**
     * The names of the tables added to a subject created here; null for any other subject.
     */
    public List<String> tables(String subjectId) {
        return tables.get(subjectId);
    }

    /**
     * The models added to a subject created here, each in the subject under its own id and transfer
     * name; none for any other subject.
     */
    @Override
    public List<BIBusinessModelIndexBean> addModelInSubject(BIBusinessModelAddRequestBean requestBean, UserAuthority userAuthority) {
        List<BIBusinessModelIndexBean> added = new ArrayList<>();
        if (subjects.containsKey(requestBean.getSubjectId()) && requestBean.getSourceModels() != null) {
            for (BIBusinessModelBean model : requestBean.getSourceModels()) {
                if (model instanceof FieldCollectionBIBusinessModelBean) {
                    BIBusinessModelIndexBean index = new BIBusinessModelIndexBean();
                    index.setId(((FieldCollectionBIBusinessModelBean) model).getId());
                    index.setTransferName(((FieldCollectionBIBusinessModelBean) model).getTransferName());
                    added.add(index);
                } else if (model instanceof DefaultBIBusinessModelBean
                        && SampleData.get().property("metricset.id").equals(((DefaultBIBusinessModelBean) model).getSourceId())) {
                    // the data center's metric set: a model of a new id (no underscore, which parts a
                    // field id from its model's), kept with its subject until that is removed
                    BIBusinessModelIndexBean index = new BIBusinessModelIndexBean();
                    index.setId(UUID.randomUUID().toString().replace("-", ""));
                    index.setTransferName(((DefaultBIBusinessModelBean) model).getTransferName());
                    metricSetModels.put(index.getId(), requestBean.getSubjectId());
                    added.add(index);
                }
            }
        }
        return added;
    }

    /** The models' structures are not rebuilt: a neutral answer (host.NeutralStandIn). */
    @Override
    public SimpleBusinessModelInfoBean getModelStructure(String modelId, UserAuthority userAuthority) {
        return NeutralStandIn.of(SolbeRixBusinessModelService.class).getModelStructure(modelId, userAuthority);
    }

    @Override
    public BIBusinessModelVO getModelVOWithoutAuth(String modelId) {
        return NeutralStandIn.of(SolbeRixBusinessModelService.class).getModelVOWithoutAuth(modelId);
    }

    /**
     * Adds the table to a subject created here; false for any other subject.
     */
    public boolean addTable(String subjectId, String tableName) {
        List<String> subjectTables = tables.get(subjectId);
        return subjectTables != null && subjectTables.add(tableName);
    }
}
