package com.solberix.common.api.cell;

import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserBean;
import com.solberix.common.api.cell.engine.TableDataCell;
import com.solberix.common.api.cell.model.DcBusinessModelCell;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionDetailVO;
import com.solberix.data.fusion.api.vo.index.FineIndexDetailVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.impl.cell.user.session.AbstractUserAuthorityHelperSupplier;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.data.fusion.api.vo.index.FineIndexVO;
import com.solberix.data.fusion.api.vo.metricset.MetricSetFullVO;
import com.solberix.data.fusion.api.vo.metricset.MetricSetVO;
import com.solberix.data.fusion.api.vo.metric.SematicMetricDetailVO;
import host.NeutralStandIn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Map;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's CellManager, with only the members the plug-in calls.
 */
public class CellManager {
    /**
     * The engine's cells. The BI engine is not rebuilt: every cell is a neutral stand-in whose
     * queries find nothing.
     */
    public static Cells getCell() {
        return CELLS;
    }

    private static final UserCell USER_CELL = (UserCell) Proxy.newProxyInstance(UserCell.class.getClassLoader(),
            new Class<?>[]{UserCell.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "construct":
                        if (args != null && args.length == 1 && args[0] instanceof HttpServletRequest) {
                            // a request without a log-in runs as the platform's unknown user: no id, no rights
                            String user = ((HttpServletRequest) args[0]).getRemoteUser();
                            return user == null ? user(null, null, null, false) : platformUser(user, null);
                        }
                        return args != null && args.length == 1 && args[0] instanceof String ? platformUser(null, (String) args[0])
                                : NeutralStandIn.neutralValue(method.getReturnType());
                    case "constructByUserName":
                        return platformUser((String) args[0], null);
                    case "constructAdministrator":
                        return administrator();
                    case "toString":
                        return "UserCell stand-in";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return NeutralStandIn.neutralValue(method.getReturnType());
                }
            });

    private static final Cells CELLS = (Cells) Proxy.newProxyInstance(Cells.class.getClassLoader(),
            new Class<?>[]{Cells.class}, (proxy, method, args) -> "userCell".equals(method.getName())
                    ? USER_CELL : "tableRouteCell".equals(method.getName()) ? CellManager.TABLE_ROUTE_CELL
                    : "subjectCell".equals(method.getName()) ? host.SampleSubjectCell.INSTANCE
                    : "packageCell".equals(method.getName()) ? host.SamplePackageCell.INSTANCE
                    : "metricSetCell".equals(method.getName()) ? host.SampleDataCenter.METRIC_SET_CELL
                    : "model".equals(method.getName()) ? host.SampleDataCenter.MODEL_CELLS
                    : "indexCell".equals(method.getName()) ? host.SampleDataCenter.INDEX_CELL
                    : "dimensionCell".equals(method.getName()) ? host.SampleDataCenter.DIMENSION_CELL
                    : "indexPublishCell".equals(method.getName()) ? host.SampleDataCenter.INDEX_PUBLISH_CELL
                    : "dimensionPublishCell".equals(method.getName()) ? host.SampleDataCenter.DIMENSION_PUBLISH_CELL
                    : NeutralStandIn.neutralValue(method.getReturnType()));

    /**
     * The engine of each table: the sample data set's table (host.SampleData) stands in the
     * sample engine; the host knows no other table.
     */
    private static final TableRouteCell TABLE_ROUTE_CELL = tableName -> {
        if (!host.SampleData.get().isTable(tableName)) {
            return Optional.empty();
        }
        EngineCellTagVO tag = new EngineCellTagVO();
        tag.setValue(host.SampleEngineTableService.ENGINE_TYPE);
        return Optional.of(tag);
    };

    /**
     * The platform's user of that name (or id) as the user service keeps it: its id, its name, its
     * real name and whether it is an administrator; a user the service does not know stands under
     * the name (or id) given, as no administrator.
     */
    private static UserAuthority platformUser(String userName, String userId) {
        try {
            DecisionUserServiceProvider<?, ?, ?> users = DecisionServiceManager
                    .getInstance().getService(DecisionUserServiceProvider.class);
            String id = userId;
            String name = userName;
            if (userName != null) {
                User found = users.getUserByUserName(userName);
                id = found == null ? null : found.getId();
            } else if (userId != null) {
                UserBean found = users.getUser(userId);
                name = found == null ? null : found.getUsername();
            }
            if (id != null && name != null) {
                return user(id, name, users.getUser(id).getRealName(), users.getAdminIdSet().contains(id));
            }
        } catch (Exception ignored) {
            // no user service: the user stands under what the caller named
        }
        String known = userName != null ? userName : userId;
        return user(known, known, known, false);
    }

    /**
     * The platform's administrator, its first user, as the user service keeps it; without a user
     * service or an administrator, an administrator known by no id.
     */
    private static UserAuthority administrator() {
        try {
            List<User> admins = DecisionServiceManager.getInstance()
                    .getService(DecisionUserServiceProvider.class).getAdminUserList();
            if (!admins.isEmpty()) {
                return user(admins.get(0).getId(), admins.get(0).getUserName(), admins.get(0).getRealName(), true);
            }
        } catch (Exception ignored) {
            // no user service: no administrator's id
        }
        return user(null, null, null, true);
    }

    /**
     * A user known only by id, name and real name (its name when it has none): the sign-in of the
     * host is not rebuilt, so the user comes from the servlet request's authenticated user or from
     * the id the caller names. It is an administrator only when built as one; every other question
     * gets a neutral answer.
     */
    private static UserAuthority user(String userId, String userName, String realName, boolean admin) {
        return (UserAuthority) Proxy.newProxyInstance(UserAuthority.class.getClassLoader(),
                new Class<?>[]{UserAuthority.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getUserId":
                                return userId;
                            case "getUserName":
                                return userName;
                            case "getRealName":
                            case "getDisplayName":
                                return realName == null || realName.isEmpty() ? userName : realName;
                            case "isAdmin":
                                return admin;
                            case "isAvailablePoint":
                            case "isAvailablePack":
                            case "isManageablePack":
                                // rights to packs and points: the sample data set's subject and package, and the
                                // package's dimensions and indexes, for its user
                                return isSampleNode(args[0]) && (host.SampleData.get().mayRead(userId) || host.SampleData.get().mayRead(userName));
                            case "getAvailablePoints":
                                // the set form: the given points that the single question allows
                                return ((Collection<?>) args[0]).stream().map(PointNode.class::cast)
                                        .filter(((UserAuthority) proxy)::isAvailablePoint).collect(Collectors.toSet());
                            case "tryPromoteToAdmin":
                            case "tryPromoteToAdminForce":
                                return proxy;
                            case "toString":
                                return "UserAuthority(" + userId + ")";
                            case "hashCode":
                                return Objects.hashCode(userId);
                            case "equals":
                                return proxy == args[0];
                            default:
                                return NeutralStandIn.neutralValue(method.getReturnType());
                        }
                    }
                });
    }

    private static boolean isSampleNode(Object node) {
        if (node instanceof PointNode) {
            return host.SampleDataCenter.INSTANCE.field(((PointNode) node).getId()) != null;
        }
        String id = node instanceof PackNode
                ? ((PackNode) node).getId() : null;
        return host.SampleData.get().isSubject(id) || host.SamplePackageCell.INSTANCE.getPackage(id).isPresent();
    }

    public static EngineCell getEngineCell(EngineCellTagVO engineCellTag) {
        return NeutralStandIn.of(EngineCell.class);
    }

    public interface Cells {
        UserCell userCell();

        IndexCell indexCell();

        DimensionCell dimensionCell();

        SubjectCell subjectCell();

        DcBusinessModelCell businessModelCell();

        TableRouteCell tableRouteCell();

        PackageCell packageCell();

        PublishCell indexPublishCell();

        PublishCell dimensionPublishCell();

        ModelCells model();

        MetricCell metricCell();

        MetricSetCell metricSetCell();
    }

    /**
     * The semantic model cells.
     */
    public interface ModelCells {
        MetricSetCalculateCell metricSetCalculateCell();
    }

    /**
     * Metric sets with their fields and calibers.
     */
    public interface MetricSetCalculateCell {
        Optional<MetricSetFullVO> getAvailableMetricSet(String metricSetId, UserAuthority userAuthority);
    }

    /**
     * Metrics of the semantic layer.
     */
    public interface MetricCell {
        Map<String, SematicMetricDetailVO> getMetricsInDetail(Collection<String> metricIds);
    }

    /**
     * Metric sets a user may use.
     */
    public interface MetricSetCell {
        Optional<MetricSetVO> getAvailableMetricSet(String metricSetId, UserAuthority userAuthority);
    }

    public interface UserCell {
        UserAuthority construct(HttpServletRequest request);

        UserAuthority construct(String userId);

        UserAuthority constructAdministrator();

        UserAuthority constructByUserName(String userName);

        void registerHelperSupplier(String name, AbstractUserAuthorityHelperSupplier supplier);
    }

    public interface IndexCell {
        Optional<FineIndexDetailVO> getIndexWithExtraProperty(String indexId, UserAuthority userAuthority);

        Optional<EngineCellTagVO> getEngineType(String indexId);

        Optional<FineIndexVO> getIndex(String indexId);
    }

    public interface DimensionCell {
        Optional<FineDimensionDetailVO> getDimensionWithExtraProperty(String dimensionId, UserAuthority userAuthority);

        Optional<EngineCellTagVO> getEngineType(String dimensionId);

        Optional<FineDimensionVO> getDimension(String dimensionId);
    }

    public interface TableRouteCell {
        Optional<EngineCellTagVO> getEngineType(String tableName);
    }

    public interface EngineCell {
        TableDataCell tableDataCell();
    }

    /**
     * Publish state of the data center's metrics or dimensions.
     */
    public interface PublishCell {
        boolean isPublished(String id);
    }

    /**
     * The data engine's cells: the direct engine's tables are the sample data set's
     * (host.SampleEditCells); this host has no other data engine.
     */
    public static Optional<EngineCellProvider> getEngineCell(String engineType) {
        return "direct".equals(engineType) ? Optional.of(host.SampleEditCells.ENGINE) : Optional.empty();
    }
}
