/*
 * Wraps a platform UserAuthority and passes most calls through, while widening some answers for
 * conversation use. Subject packs count as manageable, every point is available and manageable,
 * and the available and queriable point sets are filled with every requested node. Pack visibility
 * always answers true. User info comes back wrapped in ConversationUserInfo. When the delegate
 * uses the platform calculator, a new one is built around the self reference and a default node
 * config adapter. Model availability and visibility are read from the delegate's usable model
 * filter.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilterBundle;
import com.solberix.common.api.cell.user.authority.PlatformAuthorityType;
import com.solberix.common.api.cell.user.authority.SubjectCreationType;
import com.solberix.common.api.cell.user.authority.TreeNodeFilterBundle;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.api.cell.user.authority.UserCalculateAuthority;
import com.solberix.common.api.cell.user.authority.UserInfo;
import com.solberix.common.api.cell.user.authority.structure.DesensitizationRuleResult;
import com.solberix.common.api.cell.user.authority.structure.FieldNode;
import com.solberix.common.api.cell.user.authority.structure.ModelNode;
import com.solberix.common.api.cell.user.authority.structure.Node;
import com.solberix.common.api.cell.user.authority.structure.NodeType;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.cell.user.authority.structure.RoleAvailableQueryParam;
import com.solberix.common.api.cell.user.authority.structure.RoleAvailableResult;
import com.solberix.common.api.cell.user.authority.structure.RowFilterResult;
import com.solberix.common.api.cell.user.authority.structure.TableRoleAvailableNode;
import com.solberix.common.api.cell.user.authority.structure.UserAuthorityOptional;
import com.solberix.common.api.cell.user.authority.structure.UserInfoOptional;
import com.solberix.common.api.cell.user.desensitization.DesensitizationRule;
import com.solberix.common.api.cell.user.desensitization.DesensitizationType;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.solberix.common.impl.cell.user.PlatformUserCalculatorAuthority;
import com.solberix.common.impl.cell.user.adapter.DefaultNodeConfigAdapter;
import com.solberix.common.impl.cell.user.adapter.NodeConfigAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationUserAuthority implements UserAuthority {

    /**
     * The wrapped authority; any method not widened here returns its answer unchanged.
     */
    private final UserAuthority delegate;

    /**
     * One adapter per wrapper, passed to every calculator built in getCalculator.
     */
    private final NodeConfigAdapter configAdapter = new DefaultNodeConfigAdapter();

    /**
     * The authority that calculators built here are given. It starts as this wrapper, and bindSelf
     * can replace it.
     */
    private UserAuthority self;

    public ConversationUserAuthority(UserAuthority delegate) {
        this.delegate = delegate;
        this.self = this;
    }

    /**
     * Package-private hook that lets an enclosing wrapper register itself. Calculators built
     * before the call keep the old reference, because self is read only when a calculator is
     * created.
     */
    void bindSelf(UserAuthority self) {
        this.self = self;
    }

    @Override
    public UserAuthorityHelper getHelper() {
        return delegate.getHelper();
    }

    @Override
    public UserCalculateAuthority getCalculator() {
        UserCalculateAuthority calculator = delegate.getCalculator();
        // Only the platform calculator type is replaced, with a fresh instance on each call, built
        // around self instead of the delegate. Any other calculator is returned as the delegate
        // gave it.
        if (calculator instanceof PlatformUserCalculatorAuthority) {
            return new PlatformUserCalculatorAuthority(self, configAdapter);
        }
        return calculator;
    }

    @Override
    public String getUserName() {
        return delegate.getUserName();
    }

    @Override
    public String getRealName() {
        return delegate.getRealName();
    }

    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public boolean isAdmin() {
        return delegate.isAdmin();
    }

    @Override
    public Set<PackNode> getManageablePacks(Collection<PackNode> collection) {
        // Starts from the delegate's set and adds every requested pack of type SUBJECT. The
        // delegate's set is changed in place, so it must be mutable. Example: for packs A (not a
        // subject, manageable by the delegate), B (not a subject, not manageable) and S (a
        // subject), the result is {A, S}.
        Set<PackNode> manageablePacks = delegate.getManageablePacks(collection);
        collection.stream().filter(x -> !manageablePacks.contains(x)).filter(x -> x.getType() == NodeType.SUBJECT)
                .forEach(manageablePacks::add);
        return manageablePacks;
    }

    @Override
    public Set<PackNode> getManageVisiblePacks(Collection<PackNode> collection) {
        return delegate.getManageVisiblePacks(collection);
    }

    @Override
    public Set<PackNode> getAvailablePacks(Collection<PackNode> collection) {
        return delegate.getAvailablePacks(collection);
    }

    @Override
    public boolean isManageablePack(PackNode packNode) {
        // Matches getManageablePacks: a subject pack is manageable even when the delegate says no.
        return delegate.isManageablePack(packNode) || packNode.getType() == NodeType.SUBJECT;
    }

    @Override
    public boolean isManageVisiblePack(PackNode packNode) {
        return delegate.isManageVisiblePack(packNode);
    }

    @Override
    public Set<PackNode> getVisiblePacks(Collection<PackNode> collection) {
        return delegate.getVisiblePacks(collection);
    }

    @Override
    public boolean isVisiblePack(PackNode packNode) {
        // Every pack is reported visible, whatever the delegate holds, while getVisiblePacks still
        // returns the delegate's set.
        return true;
    }

    @Override
    public Set<PackNode> getViewVisiblePacks(Collection<PackNode> collection) {
        return delegate.getViewVisiblePacks(collection);
    }

    @Override
    public Set<PackNode> getViewablePacks(Collection<PackNode> collection) {
        return delegate.getViewablePacks(collection);
    }

    @Override
    public boolean isViewVisiblePack(PackNode packNode) {
        return delegate.isViewVisiblePack(packNode);
    }

    @Override
    public boolean isViewablePack(PackNode packNode) {
        return delegate.isViewablePack(packNode);
    }

    @Override
    public boolean isAvailablePack(PackNode packNode) {
        return delegate.isAvailablePack(packNode);
    }

    @Override
    public Set<PointNode> getAvailablePoints(Collection<PointNode> collection) {
        // Adds each requested point the delegate left out, so the result holds the whole
        // collection; the delegate's set is changed in place here too.
        Set<PointNode> availablePoints = delegate.getAvailablePoints(collection);
        collection.stream().filter(x -> !availablePoints.contains(x)).forEach(availablePoints::add);
        return availablePoints;
    }

    @Override
    public Set<PointNode> getManageablePoints(Collection<PointNode> collection) {
        return delegate.getManageablePoints(collection);
    }

    @Override
    public Set<PointNode> getQueriablePoints(Collection<PointNode> collection) {
        // Filled the same way as getAvailablePoints, so every requested point ends up queriable,
        // yet isQueriablePoint still asks the delegate about a single point.
        Set<PointNode> queriablePoints = delegate.getQueriablePoints(collection);
        collection.stream().filter(x -> !queriablePoints.contains(x)).forEach(queriablePoints::add);
        return queriablePoints;
    }

    @Override
    public Set<PointNode> getViewablePoints(Collection<PointNode> collection) {
        return delegate.getViewablePoints(collection);
    }

    /**
     * Every point counts as manageable, while getManageablePoints still returns only the
     * delegate's set.
     */
    public boolean isManageablePoint(PointNode pointNode) {
        return true;
    }


    /**
     * Every point counts as available, in line with the filled set from getAvailablePoints.
     */
    public boolean isAvailablePoint(PointNode pointNode) {
        return true;
    }

    @Override
    public boolean isQueriablePoint(PointNode pointNode) {
        return delegate.isQueriablePoint(pointNode);
    }

    @Override
    public boolean isViewablePoint(PointNode pointNode) {
        return delegate.isViewablePoint(pointNode);
    }

    @Override
    public boolean isAuthorized(PlatformAuthorityType platformAuthorityType, PointNode pointNode) {
        // Authority-type checks on a point stay with the delegate, so they are not widened like
        // isAvailablePoint.
        return delegate.isAuthorized(platformAuthorityType, pointNode);
    }

    @Override
    public boolean isReportEditable(String s) {
        return delegate.isReportEditable(s);
    }

    @Override
    public boolean haveViewAuth() {
        return delegate.haveViewAuth();
    }

    @Override
    public boolean haveSaveAsAuth() {
        return delegate.haveSaveAsAuth();
    }

    @Override
    public boolean haveCreateReportAuth() {
        return delegate.haveCreateReportAuth();
    }

    @Override
    public boolean hasShareAuth() {
        return delegate.hasShareAuth();
    }


    public boolean isAvailableModel(ModelNode modelNode) {
        // Answered by the delegate's usable model filter, not by a direct delegate method.
        return delegate.modelFilter().usable().isAvailable(modelNode);
    }

    @Override
    public boolean isManageableModel(ModelNode modelNode) {
        return delegate.isManageableModel(modelNode);
    }


    public boolean isVisibleModel(ModelNode modelNode) {
        return delegate.modelFilter().usable().isVisible(modelNode);
    }


    /**
     * Set form of the usable-filter lookup, also used by getVisibleModels below.
     */
    public Set<ModelNode> getAvailableModels(Collection<ModelNode> collection) {
        return delegate.modelFilter().usable().getAvailable(collection);
    }

    @Override
    public Set<ModelNode> getManageableModels(Collection<ModelNode> collection) {
        return delegate.getManageableModels(collection);
    }


    public Set<ModelNode> getVisibleModels(Collection<ModelNode> collection) {
        return delegate.modelFilter().usable().getVisible(collection);
    }

    @Override
    public Set<ModelNode> getManageVisibleModels(Collection<ModelNode> collection) {
        return delegate.getManageVisibleModels(collection);
    }

    @Override
    public UserAuthority tryPromoteToAdmin() {
        // The promoted authority is wrapped again, but the new wrapper's self is itself, so a self
        // bound on this wrapper does not carry over.
        return new ConversationUserAuthority(delegate.tryPromoteToAdmin());
    }

    /**
     * Promotes through the delegate's tryPromoteToAdmin, the same call as the method above, and
     * wraps the result the same way.
     */
    public UserAuthority tryPromoteToAdminForce() {
        return new ConversationUserAuthority(delegate.tryPromoteToAdmin());
    }

    @Override
    public boolean isConnectionAvailable(String s) {
        return delegate.isConnectionAvailable(s);
    }

    @Override
    public boolean isServerTableAvailable(String s) {
        return delegate.isServerTableAvailable(s);
    }

    @Override
    public boolean isJDYConnectionAvailable(String s) {
        return delegate.isJDYConnectionAvailable(s);
    }

    @Override
    public Collection<Node> editCooperatingNodes() {
        return delegate.editCooperatingNodes();
    }

    @Override
    public Collection<Node> editRefuseCooperatingNodes() {
        return delegate.editRefuseCooperatingNodes();
    }

    @Override
    public boolean isEditCooperated(Node node) {
        return delegate.isEditCooperated(node);
    }

    @Override
    public Collection<Node> viewCooperatingNodes() {
        return delegate.viewCooperatingNodes();
    }

    @Override
    public Collection<Node> viewRefuseCooperatingNodes() {
        return delegate.viewRefuseCooperatingNodes();
    }

    @Override
    public boolean isViewCooperated(Node node) {
        return delegate.isViewCooperated(node);
    }

    @Override
    public Map<Node, Boolean> isAnyPathBelongToUser(Collection<? extends Node> collection) {
        return delegate.isAnyPathBelongToUser(collection);
    }

    @Override
    public boolean isAnyPathBelongToUser(Node node) {
        return delegate.isAnyPathBelongToUser(node);
    }

    @Override
    public Collection<Node> rootLevelViewCooperatingNodes() {
        return delegate.rootLevelViewCooperatingNodes();
    }

    @Override
    public boolean isRootLevelViewCooperatingNodes(Node node) {
        return delegate.isRootLevelViewCooperatingNodes(node);
    }

    @Override
    public boolean isPublicLinkUseEnable() {
        return delegate.isPublicLinkUseEnable();
    }

    @Override
    public boolean isResourceExportEnable() {
        return delegate.isResourceExportEnable();
    }

    @Override
    public List<String> getShareToMeReportIds() {
        return delegate.getShareToMeReportIds();
    }

    @Override
    public boolean isReportShared(String s) {
        return delegate.isReportShared(s);
    }

    @Override
    public boolean haveShareRoleFrom(String s) {
        return delegate.haveShareRoleFrom(s);
    }

    @Override
    public Map<String, Boolean> getViewAvailable(Collection<String> collection) {
        return delegate.getViewAvailable(collection);
    }

    @Override
    public boolean getViewAvailable(String s) {
        return delegate.getViewAvailable(s);
    }

    @Override
    public Map<String, Boolean> getExportAvailable(Collection<String> collection) {
        return delegate.getExportAvailable(collection);
    }

    @Override
    public boolean getExportAvailable(String s) {
        return delegate.getExportAvailable(s);
    }

    @Override
    public boolean isTemplateExportAvailale(String s, String s1) {
        return delegate.isTemplateExportAvailale(s, s1);
    }

    @Override
    public boolean isDirectoryEntryExportAvailable(String s) {
        return delegate.isDirectoryEntryExportAvailable(s);
    }

    @Override
    public NodeFilterBundle<PackNode, PackNode> packFilter() {
        // Filters are returned as the delegate gave them, not wrapped by this class.
        return delegate.packFilter();
    }

    @Override
    public NodeFilterBundle<PointNode, PackNode> pointFilter() {
        return delegate.pointFilter();
    }

    @Override
    public TreeNodeFilterBundle packTreeFilter() {
        return delegate.packTreeFilter();
    }

    @Override
    public NodeFilterBundle<ModelNode, ModelNode> modelFilter() {
        return delegate.modelFilter();
    }

    @Override
    public TreeNodeFilterBundle modelTreeFilter() {
        return delegate.modelTreeFilter();
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, PlatformAuthorityType platformAuthorityType, RoleAvailableQueryParam roleAvailableQueryParam) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes, platformAuthorityType, roleAvailableQueryParam);
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, PlatformAuthorityType platformAuthorityType) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes, platformAuthorityType);
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, RoleAvailableQueryParam roleAvailableQueryParam) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes, roleAvailableQueryParam);
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes);
    }

    @Override
    public UserAuthorityOptional<RowFilterResult> getRowFiltersOptional() {
        return delegate.getRowFiltersOptional();
    }

    @Override
    public RowFilterResult getRowFilters() throws FineAuthorityExecuteException {
        return delegate.getRowFilters();
    }

    @Override
    public UserInfo getInfo() throws FineAuthorityExecuteException {
        // Info read through this wrapper comes back as a ConversationUserInfo around the
        // delegate's info.
        return new ConversationUserInfo(delegate.getInfo());
    }

    public UserInfoOptional getOptional() {
        // A failure in getInfo becomes a failed optional instead of an escaping exception; on
        // success the optional holds the wrapped ConversationUserInfo.
        try {
            return UserInfoOptional.create(getInfo());
        } catch (FineAuthorityExecuteException e) {
            return UserInfoOptional.createFail(e);
        }
    }

    @Override
    public Map<FieldNode, DesensitizationRule> getFieldDesensitizationRules(List<FieldNode> list, DesensitizationType desensitizationType) {
        return delegate.getFieldDesensitizationRules(list, desensitizationType);
    }

    @Override
    public DesensitizationRuleResult getAllFieldDesensitizationRules(DesensitizationType desensitizationType) throws FineAuthorityExecuteException {
        return delegate.getAllFieldDesensitizationRules(desensitizationType);
    }

    @Override
    public boolean isModelCenterAvailable() {
        return delegate.isModelCenterAvailable();
    }

    @Override
    public boolean isTagManageAvailable() {
        return delegate.isTagManageAvailable();
    }

    @Override
    public boolean isAccelerateManageAvailable() {
        return delegate.isAccelerateManageAvailable();
    }

    @Override
    public boolean isDatasetCreationAvailable(String s) {
        return delegate.isDatasetCreationAvailable(s);
    }

    @Override
    public boolean isSubjectCreationAvailable(SubjectCreationType subjectCreationType) {
        return delegate.isSubjectCreationAvailable(subjectCreationType);
    }

    /**
     * Gives the unwrapped authority, whose answers lack the widening applied above.
     */
    public UserAuthority getDelegate() {
        return delegate;
    }
}
