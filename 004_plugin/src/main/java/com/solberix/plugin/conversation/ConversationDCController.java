/*
 * Exposes HTTP endpoints under ai/dc for browsing and searching data-center packages and folders,
 * reading and refreshing the stored data-center schema, and counting and locating preload nodes.
 * It also answers queries for analysis-plan fields, parameters and related folders. Each handler
 * runs its body inside aiExceptionHandler.handleException, along with a message that names the
 * operation. Most handlers first build a UserAuthority from the request through
 * UserAuthorityUtil.constructUser and pass it to the service call. The services and the schema
 * persistence are obtained once, in field initialisers, and the controller keeps no per-request
 * state.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.request.configuration.search.PackageFilterRequestBean;
import com.solberix.burger.api.request.configuration.search.PackageSearchRequestBean;
import com.solberix.burger.api.request.configuration.search.result.PackageSearchResultBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanConfigService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.stereotype.Controller;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.ResponseBody;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * The annotations give this controller the refer plugin-bi-intelligent-qa and prefix every route
 * below with ai/dc.
 */
@Controller
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("ai/dc")
public class ConversationDCController {

    /**
     * These lookups run when the controller is constructed, so ConversationContext must already be
     * able to supply these beans at that point.
     */
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    /**
     * Cast from the persistence held by ConversationPersistenceManager.SCHEMA. If that object is
     * not a SchemaPersistence, construction fails with a ClassCastException.
     */
    private final SchemaPersistence schemaPersistence = ((SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence());

    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    private final DCAnalysisPlanConfigService dcAnalysisPlanConfigService = ConversationContext.getBean(DCAnalysisPlanConfigService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * Looks up one pack's folder through getFilterFolderInfo, passing the caller's authority along
     * with the pack id taken from the path.
     */
    @GetMapping("/packs/search/{packId}")
    @ResponseBody
    public Response getFolderInfo(@FinePathVariable("packId") String packId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean folderInfo = dcPackageService.getFilterFolderInfo(packId, authorityUser);
            return Response.ok(folderInfo);
        }, "get dc folder info error");
    }

    @ResponseBody
    @GetMapping("/packs/search/folders")
    public Response getFirstLevelFolders(HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean result = dcPackageService.getFilterFirstLevelFolders(authorityUser);
            return Response.ok(result);
        }, "get dc first level folder error");
    }

    /**
     * search calls searchAndFilter, while searchAll below calls search. Both take the same request
     * bean, return the same result type and differ only in which service method runs.
     */
    @ResponseBody
    @PostMapping("/packages/search")
    public Response search(@RequestBody PackageSearchRequestBean searchBean,
                           HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageSearchResultBean result = dcPackageService.searchAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc packages error");
    }

    @ResponseBody
    @PostMapping("/packages/search/all")
    public Response searchAll(@RequestBody PackageSearchRequestBean searchBean,
                              HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageSearchResultBean result = dcPackageService.search(searchBean, authorityUser);
            return Response.ok(result);
        }, "search all dc packages error");
    }

    /**
     * Paging takes a different request type, PackageFilterRequestBean, than the two search
     * endpoints, and calls searchPageAndFilter.
     */
    @ResponseBody
    @PostMapping("/packages/search/page")
    public Response page(@RequestBody PackageFilterRequestBean searchBean,
                         HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageSearchResultBean result = dcPackageService.searchPageAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc pages error");
    }

    @ResponseBody
    @GetMapping("/schema/get")
    public Response getSchema() throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            // The schema is read under one fixed key with no user involved, so every caller gets
            // the same data-center schema.
            Optional<SubjectSchemaBean> schemaBean = schemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID");
            // An empty Optional becomes a RuntimeException whose Chinese message says the
            // preloaded data has no data-center metrics or dimensions and asks for a preload
            // first. It is thrown while handleException runs the lambda.
            return Response.ok(schemaBean.orElseThrow(() -> new RuntimeException("预加载数据不包含数据中心的指标和维度，请先预加载")));
        }, "get dc schema error");
    }

    @ResponseBody
    @PostMapping("/schema/refresh")
    public Response refreshSchema() throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            // Refresh takes no user and answers with Response.success and no body. The rebuilt
            // schema is read afterwards through /schema/get.
            dcPreloadService.refreshSchema();
            return Response.success();
        }, "refresh dc schema error");
    }

    @ResponseBody
    @GetMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Counts the preload items for the current user. The dimension count is passed first
            // and the metric count second, matching the field order of PreloadItemCountDTO.
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getPreloadDimensionCount(userAuthority), dcPreloadService.getPreloadMetricCount(userAuthority));
            return Response.ok(preloadItemCountDTO);
        }, "get preload item count error");
    }

    @ResponseBody
    @PostMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request, @RequestBody List<PreloadDCNodeDTO> preloadDCNodeDTOS) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthorityUtil.constructUser(request);
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getItemCount(preloadDCNodeDTOS, "Dimension"), dcPreloadService.getItemCount(preloadDCNodeDTOS, "Metric"));
            return Response.ok(preloadItemCountDTO);
        }, "get prelade item count error");
    }

    @ResponseBody
    @PostMapping("/preload/node/remove")
    public Response removePreloadNode(HttpServletRequest request, @RequestBody PreloadDCNodeDTO dcNodeDTO) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            // Answers with Response.success and no body once the service call returns.
            dcPreloadService.removePreloadNode(dcNodeDTO);
            return Response.success();
        }, "remove preload node error");
    }

    @ResponseBody
    @PostMapping("/node/position/get")
    public Response getNodePosition(HttpServletRequest request,
                                    @RequestBody List<PreloadDCNodeDTO>  preloadDCNodeDTOS) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            // Sets each DTO's path in place from its type and id, then returns the same list the
            // client sent, so the response echoes the request with paths filled in. An empty list
            // comes back empty.
            preloadDCNodeDTOS.forEach(n -> n.setPath(dcPreloadService.getNodePath(n.getType(), n.getId())));
            return Response.ok(preloadDCNodeDTOS);
        }, "get node position error");
    }

    @ResponseBody
    @GetMapping("/analysis/plan/authorized/params")
    public Response getAuthorizedParams(@RequestParam String fieldId, HttpServletRequest request) {
        // Argument order differs between the service calls below: getAuthorizedParams takes the
        // user first, getRelatedFields takes the field id first, and getRelatedFolderBean takes
        // the metric id, then the user, then the folder id.
        return aiExceptionHandler.handleException(() -> Response.ok(dcAnalysisPlanConfigService.getAuthorizedParams(UserAuthorityUtil.constructUser(request), fieldId)), "Get authorized params error");
    }

    @ResponseBody
    @GetMapping("/related/fields")
    public Response getRelatedFields(@RequestParam String fieldId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> Response.ok(dcAnalysisPlanConfigService.getRelatedFields(fieldId, UserAuthorityUtil.constructUser(request))), "Get related fields error");
    }

    @ResponseBody
    @GetMapping("/packs/first/folders/related")
    public Response getFirstRelatedFolderBean(@RequestParam String metricId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> Response.ok(dcAnalysisPlanConfigService.getFirstRelatedFolderBean(metricId, UserAuthorityUtil.constructUser(request))), "Get related folder error");
    }

    @ResponseBody
    @GetMapping("/packs/folder/related")
    public Response getRelatedPackBean(@RequestParam String metricId, @RequestParam String folderId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> Response.ok(dcAnalysisPlanConfigService.getRelatedFolderBean(metricId, UserAuthorityUtil.constructUser(request), folderId)), "Get related folder error");
    }

    @ResponseBody
    @PostMapping("/fields/desc")
    public Response getFieldDescription(@RequestBody DCFieldListDTO fieldListDTO, HttpServletRequest request) {
        // Reads the id list from the DCFieldListDTO body and asks the service for descriptions of
        // those fields for the current user.
        return aiExceptionHandler.handleException(() -> Response.ok(dcAnalysisPlanConfigService.getFieldDescriptions(fieldListDTO.getFieldIds(), UserAuthorityUtil.constructUser(request))), "Get fields desc error");
    }


    @Data
    @AllArgsConstructor
    private static class PreloadItemCountDTO {
        private int dimension;
        private int metric;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class DCFieldListDTO {
        private List<String> fieldIds;
    }
}
