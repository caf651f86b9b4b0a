package host;

import com.solberix.burger.api.bean.IdNameBean;
import com.solberix.common.api.cell.PackageCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.item.BaseItemVO;
import com.solberix.common.api.vo.pack.FinePackageTreeVO;
import com.solberix.common.api.vo.pack.FinePackageVO;
import com.solberix.common.api.vo.position.FinePackagePositionVO;
import com.solberix.common.api.vo.position.FinePositionWrapperVO;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Host stand-in: the platform's package cell over the data center of the sample data set
 * (host.SampleDataCenter): the root group holds the sample package, which holds the data center's
 * dimensions and indexes. Any other package id finds nothing.
 */
public final class SamplePackageCell implements PackageCell {

    public static final SamplePackageCell INSTANCE = new SamplePackageCell();

    private SamplePackageCell() {
    }

    /**
     * The root group (no items of its own) or the sample package with its name and items.
     */
    @Override
    public Optional<FinePackageVO> getPackage(String packageId) {
        IdNameBean[] path = SampleDataCenter.packagePath();
        for (int i = 0; i < path.length; i++) {
            if (path[i].getId().equals(packageId)) {
                boolean holdsItems = i == path.length - 1;
                FinePackageVO pack = new FinePackageVO();
                pack.setName(path[i].getName());
                pack.setChildDimensionItems(holdsItems ? items(false) : new ArrayList<>());
                pack.setChildIndexItems(holdsItems ? items(true) : new ArrayList<>());
                return Optional.of(pack);
            }
        }
        return Optional.empty();
    }

    private static List<BaseItemVO> items(boolean indexes) {
        List<BaseItemVO> items = new ArrayList<>();
        for (SampleData.Field field : SampleDataCenter.INSTANCE.items(indexes)) {
            BaseItemVO item = new BaseItemVO();
            item.setId(SampleDataCenter.itemId(field));
            items.add(item);
        }
        return items;
    }

    /**
     * The root group, holding the sample package when the user may read it.
     */
    @Override
    public Optional<FinePackageTreeVO> getPackageTree(UserAuthority userAuthority) {
        IdNameBean[] path = SampleDataCenter.packagePath();
        FinePackageTreeVO root = tree(path[0].getId());
        if (FineSubjectServiceImpl.mayRead(userAuthority)) {
            root.getChildTrees().add(tree(path[1].getId()));
        }
        return Optional.of(root);
    }

    private FinePackageTreeVO tree(String packageId) {
        FinePackageTreeVO tree = new FinePackageTreeVO();
        tree.setVo(getPackage(packageId).orElse(null));
        tree.setChildTrees(new ArrayList<>());
        return tree;
    }

    /**
     * The root group and the sample package each lie in their own folder (the root group above the
     * package is not listed); any other id lies in none.
     */
    @Override
    public List<FinePositionWrapperVO> getPositions(List<String> packageIds) {
        List<FinePositionWrapperVO> wrappers = new ArrayList<>();
        for (String packageId : packageIds) {
            FinePositionWrapperVO wrapper = new FinePositionWrapperVO();
            for (IdNameBean folder : SampleDataCenter.packagePath()) {
                if (folder.getId().equals(packageId)) {
                    wrapper.getPositions().add(new FinePackagePositionVO().setId(folder.getId()).setShowName(folder.getName()));
                }
            }
            wrappers.add(wrapper);
        }
        return wrappers;
    }
}
