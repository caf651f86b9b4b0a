package host;

import com.solberix.burger.api.request.configuration.pack.FieldRelatedRequestBean;
import com.solberix.burger.api.request.configuration.table.TableAvailableRequestFilterableBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;

import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's package (folder) service over the sample data set
 * (host.SampleData): one package, holding no data-center metrics or dimensions. A user without
 * rights, or an unknown folder, gets an empty folder.
 */
public class SamplePackageService implements FinePackageService {

    @Override
    public SimpleFolderBean getRelatedFolderInfo(FieldRelatedRequestBean requestBean, UserAuthority userAuthority) {
        return folder(SampleData.get().getPackageId(), userAuthority);
    }

    @Override
    public SimpleFolderBean getFolderFullInfo(String folderId, UserAuthority userAuthority) {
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
        if (SampleData.get().getPackageId().equals(folderId) && FineSubjectServiceImpl.mayRead(userAuthority)) {
            folder.setId(folderId);
        }
        return folder;
    }
}
