/*
 * Describes one user's identity and permissions. The abstract members give the id, names, admin
 * flag, user info, promotion to admin, and point and pack checks. Every default member ignores its
 * arguments and returns a fixed null, false, empty set, empty list or empty map. An implementation
 * that overrides none of them therefore answers false or empty to those checks. Callers that chain
 * on getHelper, getCalculator or the filter methods get a NullPointerException.
 */
package com.solberix.common.api.cell.user.authority;

import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;

import java.util.Collection;
import java.util.Set;
import java.util.Collections;
import com.solberix.common.api.cell.user.desensitization.DesensitizationRule;
import com.solberix.common.api.cell.user.authority.structure.DesensitizationRuleResult;
import com.solberix.common.api.cell.user.desensitization.DesensitizationType;
import com.solberix.common.api.cell.user.authority.structure.FieldNode;
import java.util.List;
import java.util.Map;
import com.solberix.common.api.cell.user.authority.structure.ModelNode;
import com.solberix.common.api.cell.user.authority.structure.Node;
import com.solberix.common.api.cell.user.authority.structure.RoleAvailableQueryParam;
import com.solberix.common.api.cell.user.authority.structure.RoleAvailableResult;
import com.solberix.common.api.cell.user.authority.structure.RowFilterResult;
import com.solberix.common.api.cell.user.authority.structure.TableRoleAvailableNode;
import com.solberix.common.api.cell.user.authority.structure.UserAuthorityOptional;

/**
 * Host stand-in: the BI platform's UserAuthority, with only the members the plug-in calls.
 */
public interface UserAuthority {

    String getUserId();

    String getUserName();

    boolean isAdmin();

    String getRealName();

    UserInfo getInfo() throws FineAuthorityExecuteException;

    Set<PointNode> getAvailablePoints(Collection<PointNode> nodes);

    UserAuthority tryPromoteToAdmin();

    boolean isAvailablePoint(PointNode pointNode);

    boolean isAvailablePack(PackNode packNode);

    boolean isManageablePack(PackNode packNode);

    default UserAuthorityHelper getHelper() {
        return null;
    }

    default UserCalculateAuthority getCalculator() {
        return null;
    }

    default String getDisplayName() {
        return null;
    }

    default Set<PackNode> getManageablePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default Set<PackNode> getManageVisiblePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default Set<PackNode> getAvailablePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default boolean isManageVisiblePack(PackNode packNode) {
        return false;
    }

    default Set<PackNode> getVisiblePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default boolean isVisiblePack(PackNode packNode) {
        return false;
    }

    default Set<PackNode> getViewVisiblePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default Set<PackNode> getViewablePacks(Collection<PackNode> collection) {
        return Collections.emptySet();
    }

    default boolean isViewVisiblePack(PackNode packNode) {
        return false;
    }

    default boolean isViewablePack(PackNode packNode) {
        return false;
    }

    default Set<PointNode> getManageablePoints(Collection<PointNode> collection) {
        return Collections.emptySet();
    }

    default Set<PointNode> getQueriablePoints(Collection<PointNode> collection) {
        return Collections.emptySet();
    }

    default Set<PointNode> getViewablePoints(Collection<PointNode> collection) {
        return Collections.emptySet();
    }

    default boolean isQueriablePoint(PointNode pointNode) {
        return false;
    }

    default boolean isViewablePoint(PointNode pointNode) {
        return false;
    }

    default boolean isAuthorized(PlatformAuthorityType platformAuthorityType, PointNode pointNode) {
        return false;
    }

    default boolean isReportEditable(String reportId) {
        return false;
    }

    default boolean haveViewAuth() {
        return false;
    }

    default boolean haveSaveAsAuth() {
        return false;
    }

    default boolean haveCreateReportAuth() {
        return false;
    }

    default boolean hasShareAuth() {
        return false;
    }

    default boolean isManageableModel(ModelNode modelNode) {
        return false;
    }

    default Set<ModelNode> getManageableModels(Collection<ModelNode> collection) {
        return Collections.emptySet();
    }

    default Set<ModelNode> getManageVisibleModels(Collection<ModelNode> collection) {
        return Collections.emptySet();
    }

    default boolean isConnectionAvailable(String s) {
        return false;
    }

    default boolean isServerTableAvailable(String tableName) {
        return false;
    }

    default boolean isJDYConnectionAvailable(String s) {
        return false;
    }

    default Collection<Node> editCooperatingNodes() {
        return Collections.emptyList();
    }

    default Collection<Node> editRefuseCooperatingNodes() {
        return Collections.emptyList();
    }

    default boolean isEditCooperated(Node node) {
        return false;
    }

    default Collection<Node> viewCooperatingNodes() {
        return Collections.emptyList();
    }

    default Collection<Node> viewRefuseCooperatingNodes() {
        return Collections.emptyList();
    }

    default boolean isViewCooperated(Node node) {
        return false;
    }

    default Map<Node, Boolean> isAnyPathBelongToUser(Collection<? extends Node> collection) {
        return Collections.emptyMap();
    }

    default Collection<Node> rootLevelViewCooperatingNodes() {
        return Collections.emptyList();
    }

    default boolean isRootLevelViewCooperatingNodes(Node node) {
        return false;
    }

    default boolean isPublicLinkUseEnable() {
        return false;
    }

    default boolean isResourceExportEnable() {
        return false;
    }

    default List<String> getShareToMeReportIds() {
        return Collections.emptyList();
    }

    default boolean isReportShared(String reportId) {
        return false;
    }

    default boolean haveShareRoleFrom(String s) {
        return false;
    }

    default Map<String, Boolean> getViewAvailable(Collection<String> reportIds) {
        return Collections.emptyMap();
    }

    default Map<String, Boolean> getExportAvailable(Collection<String> reportIds) {
        return Collections.emptyMap();
    }

    default boolean isTemplateExportAvailale(String reportId, String templateId) {
        return false;
    }

    default boolean isDirectoryEntryExportAvailable(String entryId) {
        return false;
    }

    default NodeFilterBundle<PackNode, PackNode> packFilter() {
        return null;
    }

    default NodeFilterBundle<PointNode, PackNode> pointFilter() {
        return null;
    }

    default TreeNodeFilterBundle packTreeFilter() {
        return null;
    }

    default NodeFilterBundle<ModelNode, ModelNode> modelFilter() {
        return null;
    }

    default TreeNodeFilterBundle modelTreeFilter() {
        return null;
    }

    default RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, PlatformAuthorityType platformAuthorityType, RoleAvailableQueryParam roleAvailableQueryParam) {
        return null;
    }

    default RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, PlatformAuthorityType platformAuthorityType) {
        return null;
    }

    default RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes) {
        return null;
    }

    default UserAuthorityOptional<RowFilterResult> getRowFiltersOptional() {
        return null;
    }

    default RowFilterResult getRowFilters() throws FineAuthorityExecuteException  {
        return null;
    }

    default Map<FieldNode, DesensitizationRule> getFieldDesensitizationRules(List<FieldNode> list, DesensitizationType desensitizationType) {
        return Collections.emptyMap();
    }

    default DesensitizationRuleResult getAllFieldDesensitizationRules(DesensitizationType desensitizationType) throws FineAuthorityExecuteException  {
        return null;
    }

    default boolean isModelCenterAvailable() {
        return false;
    }

    default boolean isTagManageAvailable() {
        return false;
    }

    default boolean isAccelerateManageAvailable() {
        return false;
    }

    default boolean isDatasetCreationAvailable(String sourceId) {
        return false;
    }

    default boolean isSubjectCreationAvailable(SubjectCreationType subjectCreationType) {
        return false;
    }

    default boolean isAnyPathBelongToUser(Node node) {
        return false;
    }

    default boolean getViewAvailable(String reportId) {
        return false;
    }

    default boolean getExportAvailable(String reportId) {
        return false;
    }

    default RoleAvailableResult getTableRoleAvailableStatus(Collection<TableRoleAvailableNode> tableRoleAvailableNodes, RoleAvailableQueryParam roleAvailableQueryParam) {
        return null;
    }
}
