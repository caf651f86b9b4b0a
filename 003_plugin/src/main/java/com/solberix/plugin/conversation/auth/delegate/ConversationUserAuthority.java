/*
 * Wraps another UserAuthority and passes most questions through unchanged, but widens a few
 * answers. Subject packs count as manageable and every single pack is visible. Every single point
 * is available and manageable, and point collections asked for availability or queryability come
 * back complete. When the delegate uses the platform calculator, a new one is built around this
 * wrapper, so its calculations see the widened answers. Promotion to admin re-wraps the promoted
 * authority, and user info is returned wrapped in ConversationUserInfo, so a caller holding this
 * wrapper does not fall back to the plain rules.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.NodeFilterBundle;
import com.solberix.common.api.cell.user.authority.PlatformAuthorityType;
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
import com.solberix.plugin.conversation.auth.service.ConversationAuthorityService;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationUserAuthority implements UserAuthority {

    /**
     * Looked up from ConversationContext each time a wrapper is built, including the wrappers the
     * promote methods create, so the context must be ready before any wrapper exists.
     */
    private final ConversationAuthorityService AUTHORITY_SERVICE = ConversationContext.getBean(ConversationAuthorityService.class);

    /**
     * The wrapped authority, which answers every question not widened here; the constructor does
     * not check it for null.
     */
    private final UserAuthority delegate;

    /**
     * Handed to each platform calculator that getCalculator builds; one adapter instance is shared
     * by all of them.
     */
    private final NodeConfigAdapter configAdapter = new DefaultNodeConfigAdapter();

    private Boolean isViewUser;

    private Boolean isEditUser;

    public ConversationUserAuthority(UserAuthority delegate) {
        this.delegate = delegate;
    }

    @Override
    public UserAuthorityHelper getHelper() {
        return delegate.getHelper();
    }

    @Override
    public UserCalculateAuthority getCalculator() {
        // Only the platform calculator is rebuilt, and it is rebuilt around this wrapper so its
        // calls come back through the overrides here. Any other calculator type is returned as the
        // delegate gave it. A new calculator object is created on every call.
        UserCalculateAuthority calculator = delegate.getCalculator();
        if (calculator instanceof PlatformUserCalculatorAuthority) {
            return new PlatformUserCalculatorAuthority(this, configAdapter);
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
    public Set<PackNode> getManageablePacks(Collection<PackNode> nodes) {
        // Adds every input pack of type SUBJECT that the delegate left out into the delegate's own
        // set, which must therefore accept add. Example: inputs A (SUBJECT, not manageable), B
        // (other type, not manageable) and C (manageable) give {C, A}.
        Set<PackNode> manageablePacks = delegate.getManageablePacks(nodes);
        nodes.stream().filter(n -> !manageablePacks.contains(n))
                .filter(n -> n.getType() == NodeType.SUBJECT)
                .forEach(manageablePacks::add);
        return manageablePacks;
    }

    @Override
    public Set<PackNode> getManageVisiblePacks(Collection<PackNode> nodes) {
        // Not widened: a subject pack can be manageable through this wrapper yet still be missing
        // from this set.
        return delegate.getManageVisiblePacks(nodes);
    }

    @Override
    public Set<PackNode> getAvailablePacks(Collection<PackNode> nodes) {
        return delegate.getAvailablePacks(nodes);
    }

    @Override
    public boolean isManageablePack(PackNode node) {
        // Applies the same rule as getManageablePacks to one node: SUBJECT packs pass without
        // asking the delegate.
        return node.getType() == NodeType.SUBJECT || delegate.isManageablePack(node);
    }

    @Override
    public boolean isManageVisiblePack(PackNode node) {
        return delegate.isManageVisiblePack(node);
    }

    @Override
    public Set<PackNode> getVisiblePacks(Collection<PackNode> nodes) {
        // The set form defers to the delegate, while isVisiblePack below grants every node.
        return delegate.getVisiblePacks(nodes);
    }

    @Override
    public boolean isVisiblePack(PackNode node) {
        // Returns true without touching the node, so any pack, null included, counts as visible.
        return true;
    }

    @Override
    public Set<PackNode> getViewVisiblePacks(Collection<PackNode> nodes) {
        return delegate.getViewVisiblePacks(nodes);
    }

    @Override
    public Set<PackNode> getViewablePacks(Collection<PackNode> nodes) {
        return delegate.getViewablePacks(nodes);
    }

    @Override
    public boolean isViewVisiblePack(PackNode node) {
        return delegate.isViewVisiblePack(node);
    }

    @Override
    public boolean isViewablePack(PackNode node) {
        return delegate.isViewablePack(node);
    }

    @Override
    public boolean isAvailablePack(PackNode node) {
        return delegate.isAvailablePack(node);
    }

    @Override
    public Set<PointNode> getAvailablePoints(Collection<PointNode> nodes) {
        Set<PointNode> availablePoints = delegate.getAvailablePoints(nodes);
        // The result holds every input point, because the missing ones are added into the
        // delegate's set; this agrees with isAvailablePoint, which returns true. Example: inputs
        // P1 and P2 with the delegate returning {P1} give {P1, P2}.
        nodes.stream().filter(n -> !availablePoints.contains(n)).forEach(availablePoints::add);
        return availablePoints;
    }

    @Override
    public Set<PointNode> getManageablePoints(Collection<PointNode> nodes) {
        // The set form defers to the delegate, even though isManageablePoint below grants every
        // point.
        return delegate.getManageablePoints(nodes);
    }

    @Override
    public Set<PointNode> getQueriablePoints(Collection<PointNode> nodes) {
        Set<PointNode> queriablePoints = delegate.getQueriablePoints(nodes);
        // Widens the result the same way as getAvailablePoints, while the single-point
        // isQueriablePoint below still defers to the delegate.
        nodes.stream().filter(n -> !queriablePoints.contains(n)).forEach(queriablePoints::add);
        return queriablePoints;
    }

    @Override
    public Set<PointNode> getViewablePoints(Collection<PointNode> nodes) {
        return delegate.getViewablePoints(nodes);
    }

    public boolean isManageablePoint(PointNode node) {
        return true;
    }

    @Override
    public boolean isAvailablePoint(PointNode node) {
        // Grants every point, null included, matching the widened getAvailablePoints.
        return true;
    }

    @Override
    public boolean isQueriablePoint(PointNode node) {
        return delegate.isQueriablePoint(node);
    }

    @Override
    public boolean isViewablePoint(PointNode node) {
        return delegate.isViewablePoint(node);
    }

    @Override
    public boolean isAuthorized(PlatformAuthorityType authType, PointNode point) {
        // Defers to the delegate, so a point that isAvailablePoint grants can still fail this
        // check for a given authority type.
        return delegate.isAuthorized(authType, point);
    }

    @Override
    public boolean isReportEditable(String reportId) {
        // Report-level rights are neither widened nor narrowed by the wrapper.
        return delegate.isReportEditable(reportId);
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

    /**
     * Model checks pass through unchanged; the wrapper widens only packs and points.
     */
    @Override
    public boolean isAvailableModel(ModelNode node) {
        return delegate.isAvailableModel(node);
    }

    @Override
    public boolean isManageableModel(ModelNode node) {
        return delegate.isManageableModel(node);
    }

    @Override
    public boolean isVisibleModel(ModelNode node) {
        return delegate.isVisibleModel(node);
    }

    @Override
    public Set<ModelNode> getAvailableModels(Collection<ModelNode> nodes) {
        return delegate.getAvailableModels(nodes);
    }

    @Override
    public Set<ModelNode> getManageableModels(Collection<ModelNode> nodes) {
        return delegate.getManageableModels(nodes);
    }

    @Override
    public Set<ModelNode> getVisibleModels(Collection<ModelNode> nodes) {
        return delegate.getVisibleModels(nodes);
    }

    @Override
    public Set<ModelNode> getManageVisibleModels(Collection<ModelNode> nodes) {
        return delegate.getManageVisibleModels(nodes);
    }

    @Override
    public UserAuthority tryPromoteToAdmin() {
        // Re-wraps the promoted authority so the widened rules survive promotion; the result is a
        // new wrapper that does its own bean lookup.
        return new ConversationUserAuthority(delegate.tryPromoteToAdmin());
    }

    @Override
    public UserAuthority tryPromoteToAdminForce() {
        // Applies the same re-wrapping to the forced promotion.
        return new ConversationUserAuthority(delegate.tryPromoteToAdminForce());
    }

    @Override
    public boolean isConnectionAvailable(String connectionId) {
        // Connection and server-table checks come from the delegate as they are.
        return delegate.isConnectionAvailable(connectionId);
    }

    @Override
    public boolean isServerTableAvailable(String tableName) {
        return delegate.isServerTableAvailable(tableName);
    }

    @Override
    public boolean isJDYConnectionAvailable(String connectionId) {
        return delegate.isJDYConnectionAvailable(connectionId);
    }

    /**
     * Cooperation lookups in both the edit and view directions pass through unchanged.
     */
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
    public Map<Node, Boolean> isAnyPathBelongToUser(Collection<? extends Node> nodes) {
        // Both overloads of this path-ownership check defer to the delegate.
        return delegate.isAnyPathBelongToUser(nodes);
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
        // Feature switches for public links and resource export follow the delegate.
        return delegate.isPublicLinkUseEnable();
    }

    @Override
    public boolean isResourceExportEnable() {
        return delegate.isResourceExportEnable();
    }

    @Override
    public List<String> getShareToMeReportIds() {
        // Sharing and export answers, for single reports and for batches, are the delegate's own.
        return delegate.getShareToMeReportIds();
    }

    @Override
    public boolean isReportShared(String reportId) {
        return delegate.isReportShared(reportId);
    }

    @Override
    public boolean haveShareRoleFrom(String sourceUserId) {
        return delegate.haveShareRoleFrom(sourceUserId);
    }

    @Override
    public Map<String, Boolean> getViewAvailable(Collection<String> reportIds) {
        return delegate.getViewAvailable(reportIds);
    }

    @Override
    public boolean getViewAvailable(String reportId) {
        return delegate.getViewAvailable(reportId);
    }

    @Override
    public Map<String, Boolean> getExportAvailable(Collection<String> reportIds) {
        return delegate.getExportAvailable(reportIds);
    }

    @Override
    public boolean getExportAvailable(String reportId) {
        return delegate.getExportAvailable(reportId);
    }

    @Override
    public boolean isTemplateExportAvailale(String reportId, String templateId) {
        return delegate.isTemplateExportAvailale(reportId, templateId);
    }

    @Override
    public boolean isDirectoryEntryExportAvailable(String entryId) {
        return delegate.isDirectoryEntryExportAvailable(entryId);
    }

    @Override
    public NodeFilterBundle<PackNode, PackNode> packFilter() {
        // Filter bundles are returned as the delegate built them, not rebuilt around this wrapper
        // the way getCalculator is.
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
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> collection, PlatformAuthorityType platformAuthorityType, RoleAvailableQueryParam roleAvailableQueryParam) {
        // All four table-role overloads forward their arguments unchanged.
        return delegate.getTableRoleAvailableStatus(collection, platformAuthorityType, roleAvailableQueryParam);
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, PlatformAuthorityType type) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes, type);
    }

    @Override
    public RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, RoleAvailableQueryParam param) {
        return delegate.getTableRoleAvailableStatus(tableRoleAvailableNodes, param);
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
        // Row filters come from the delegate, and any FineAuthorityExecuteException it throws
        // reaches the caller.
        return delegate.getRowFilters();
    }

    @Override
    public UserInfo getInfo() throws FineAuthorityExecuteException {
        // Builds a new ConversationUserInfo around the delegate's info on each call; an exception
        // from the delegate propagates before any wrapping happens.
        return new ConversationUserInfo(delegate.getInfo());
    }

    public UserInfoOptional getOptional() {
        try {
            // Goes through getInfo rather than the delegate, so a success result carries the
            // wrapped info. A failure is returned as a failed result holding the exception instead
            // of being thrown.
            return UserInfoOptional.create(getInfo());
        } catch (FineAuthorityExecuteException e) {
            return UserInfoOptional.createFail(e);
        }
    }

    @Override
    public Map<FieldNode, DesensitizationRule> getFieldDesensitizationRules(List<FieldNode> list, DesensitizationType desensitizationType) {
        // Desensitization rules for fields are taken from the delegate unchanged.
        return delegate.getFieldDesensitizationRules(list, desensitizationType);
    }

    @Override
    public DesensitizationRuleResult getAllFieldDesensitizationRules(DesensitizationType desensitizationType) throws FineAuthorityExecuteException {
        return delegate.getAllFieldDesensitizationRules(desensitizationType);
    }

    @Override
    public boolean isModelCenterAvailable() {
        // Module availability flags and dataset creation rights are forwarded as they are.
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
    public boolean isDatasetCreationAvailable(String sourceId) {
        return delegate.isDatasetCreationAvailable(sourceId);
    }
}
