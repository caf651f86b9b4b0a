package host;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.engine.FineEngineTableService;
import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.vo.table.TableVO;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the engine table service of the sample data set's table (host.SampleData). Its
 * fields carry the host's field type codes: 16 text (dimension), 32 number (measure), 48 date.
 */
public class SampleEngineTableService implements FineEngineTableService {

    public static final String ENGINE_TYPE = "sample";

    @Override
    public TableFullConfigVO getTableFullConfigVOByTableName(String tableName, UserAuthority userAuthority) {
        // the sample table under its own name, read straight from its rows (no data source steps)
        if (!SampleData.get().isTable(tableName) || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return null;
        }
        TableVO table = new TableVO();
        table.setName(SampleData.get().getTableName());
        TableFullConfigVO config = new TableFullConfigVO();
        config.setTable(table);
        return config;
    }

    @Override
    public String getEngineType() {
        return ENGINE_TYPE;
    }

    @Override
    public List<BusinessFieldBean> getFieldBeansByTableName(String tableName, UserAuthority userAuthority) {
        List<BusinessFieldBean> fields = new ArrayList<>();
        SampleData data = SampleData.get();
        if (!data.isTable(tableName) || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return fields;
        }
        for (SampleData.Field field : data.getFields()) {
            BusinessFieldBean bean = new BusinessFieldBean();
            bean.setId(field.getId());
            bean.setName(field.getColumn());
            bean.setTransferName(field.getName());
            bean.setType(typeCode(field.getKind()));
            bean.setEnable(true);
            fields.add(bean);
        }
        return fields;
    }

    /**
     * The host's type code of a field kind.
     */
    public static int typeCode(SampleData.Kind kind) {
        switch (kind) {
            case MEASURE:
                return 32;
            case DATE:
                return 48;
            default:
                return 16;
        }
    }
}
