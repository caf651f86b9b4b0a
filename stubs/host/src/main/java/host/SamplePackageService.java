package host;

import com.solberix.burger.api.request.configuration.pack.FieldRelatedRequestBean;
import com.solberix.burger.api.request.configuration.table.TableAvailableRequestFilterableBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.dimension.DimensionCollectionResponseBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.IndexCollectionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.exception.conf.pack.FinePackageAbsentException;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;

import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's package (folder) service over the sample data set
 * (host.SampleData): one package, holding the data center's dimensions and indexes
 * (host.SampleDataCenter). A user without rights gets an empty folder; an unknown folder is absent.
 */
public class SamplePackageService implements FinePackageService {

    @Override
    public SimpleFolderBean getRelatedFolderInfo(FieldRelatedRequestBean requestBean, UserAuthority userAuthority) {
        return folder(SampleData.get().getPackageId(), userAuthority);
    }

    @Override
    public SimpleFolderBean getFolderFullInfo(String folderId, UserAuthority userAuthority) {
        if (!SampleData.get().getPackageId().equals(folderId)) {
            throw new FinePackageAbsentException();
        }
        return folder(folderId, userAuthority);
    }

    @Override
    public SimpleFolderBean getFirstLevelFoldersForSearch(UserAuthority userAuthority) {
        SimpleFolderBean root = new SimpleFolderBean();
        root.setFolders(new ArrayList<>());
        if (FineSubjectServiceImpl.mayRead(userAuthority)) {
            root.getFolders().add(folder(SampleData.get().getPackageId(), userAuthority));
        }
        return root;
    }

    @Override
    public SimpleFolderBean getFolderInfoForField(TableAvailableRequestFilterableBean requestBean, UserAuthority userAuthority) {
        return folder(SampleData.get().getPackageId(), userAuthority);
    }

    private static SimpleFolderBean folder(String folderId, UserAuthority userAuthority) {
        SimpleFolderBean folder = new SimpleFolderBean();
        folder.setFolders(new ArrayList<>());
        folder.setDimensions(new DimensionCollectionResponseBean());
        folder.getDimensions().setAvailableDimensions(new ArrayList<>());
        folder.setIndexes(new IndexCollectionResponseBean());
        folder.getIndexes().setAvailableIndexes(new ArrayList<>());
        if (SampleData.get().getPackageId().equals(folderId) && FineSubjectServiceImpl.mayRead(userAuthority)) {
            folder.setId(folderId);
            folder.setName(SampleData.get().getPackageName());
            for (SampleData.Field field : SampleDataCenter.INSTANCE.items(false)) {
                SimpleDimensionResponseBean dimension = new SimpleDimensionResponseBean();
                dimension.setId(SampleDataCenter.itemId(field));
                folder.getDimensions().getAvailableDimensions().add(dimension);
            }
            for (SampleData.Field field : SampleDataCenter.INSTANCE.items(true)) {
                SimpleIndexResponseBean index = new SimpleIndexResponseBean();
                index.setId(SampleDataCenter.itemId(field));
                folder.getIndexes().getAvailableIndexes().add(index);
            }
        }
        return folder;
    }
}
