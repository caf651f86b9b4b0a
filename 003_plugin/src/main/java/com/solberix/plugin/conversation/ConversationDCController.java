/*
 * Exposes HTTP endpoints under ai/dc for three jobs: browsing and searching data-center packages
 * and folders, reading and refreshing a stored subject schema, and managing the preload
 * configuration. Most handlers build a UserAuthority from the servlet request and pass it to
 * DCPackageService or DCPreloadService, so results are computed per user. The preload endpoints
 * first run checkDCPreloadConfigAuthority. Each handler body is passed as a lambda to
 * ExceptionHandler.handleException together with a message string for that endpoint. The services
 * and the schema persistence are looked up once per controller instance, in field initializers.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.plugin.conversation.exception.DCPreloadConfigNoAuthorityException;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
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

@Controller
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("ai/dc")
public class ConversationDCController {
    /**
     * These beans are resolved when the controller is constructed, not per request, so
     * ConversationContext must already be able to supply them at that point.
     */
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    /**
     * The persistence object is cast to SchemaPersistence. If the SCHEMA entry returns another
     * type, construction fails with ClassCastException.
     */
    private final SchemaPersistence schemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationAuthService authService = ConversationContext.getBean(ConversationAuthService.class);

    /**
     * Returns the folder named by the packId path segment, filtered for the requesting user by
     * getFilterFolderInfo. Unlike the other handlers, it declares no checked exception.
     */
    @GetMapping("/packs/search/{packId}")
    @ResponseBody
    public Response getFolderInfo(@FinePathVariable("packId") String packId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The user's authority is rebuilt from the request on every call, so the controller
            // keeps no per-user state between requests.
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean folderInfo = dcPackageService.getFilterFolderInfo(packId, authorityUser);
            return Response.ok(folderInfo);
        }, "get dc folder info error");
    }

    /**
     * The three folder reads differ only in the service method they call. This one asks for the
     * user-filtered first level, and /packs/get/all asks getAllFolderInfo for everything visible
     * to the user.
     */
    @ResponseBody
    @GetMapping("/packs/search/folders")
    public Response getFirstLevelFolders(HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean result = dcPackageService.getFilterFirstLevelFolders(authorityUser);
            return Response.ok(result);
        }, "get dc first level folder error");
    }

    @ResponseBody
    @GetMapping("/packs/get/all")
    public Response getAllFolderInfo(HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean result = dcPackageService.getAllFolderInfo(authorityUser);
            return Response.ok(result);
        }, "get dc all folder info error");
    }

    /**
     * The JSON body is bound to PackageSearchRequestBean and forwarded unchanged with the user to
     * searchAndFilter. The sibling endpoints swap in search, searchPageAndFilter or
     * searchAndFilterRelated.
     */
    @ResponseBody
    @PostMapping("/packages/search")
    public Response search(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc packages error");
    }

    /**
     * metricId is taken from the query string and the search criteria from the JSON body. Both go,
     * together with the user, to searchAndFilterRelated.
     */
    @ResponseBody
    @PostMapping("/packages/search/related")
    public Response searchRelated(@RequestParam String metricId, @RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchAndFilterRelated(metricId, searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc packages error");
    }

    /**
     * Calls the plain search method rather than searchAndFilter, although the user authority is
     * still passed along.
     */
    @ResponseBody
    @PostMapping("/packages/search/all")
    public Response searchAll(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.search(searchBean, authorityUser);
            return Response.ok(result);
        }, "search all dc packages error");
    }

    @ResponseBody
    @PostMapping("/packages/search/page")
    public Response page(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchPageAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc pages error");
    }


    /**
     * Reads the schema stored under the fixed key QA_DATA_CENTER_SUBJECT_ID; no user authority is
     * built here. An empty Optional becomes a RuntimeException whose text is the localized
     * Fine-Plugin-ChatBI_Error_DataNotPreloaded entry, and it is thrown inside the handleException
     * lambda.
     */
    @ResponseBody
    @GetMapping("/schema/get")
    public Response getSchema() throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            Optional<SubjectSchemaBean> schemaBean = schemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID");
            return Response.ok(schemaBean.orElseThrow(() -> new RuntimeException(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_DataNotPreloaded"))));
        }, "get dc schema error");
    }


    /**
     * Delegates the whole rebuild to DCPreloadService.refreshSchema and answers with a bare
     * success response. No user authority is built or checked here.
     */
    @ResponseBody
    @PostMapping("/schema/refresh")
    public Response refreshSchema() throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            dcPreloadService.refreshSchema();
            return Response.success();
        }, "refresh dc schema error");
    }


    /**
     * The GET form counts dimensions and metrics from the user's current preload configuration.
     * The POST overload below counts them from a node list sent in the body.
     */
    @ResponseBody
    @GetMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The authority check runs before any service call. A user without the preload config
            // authority gets DCPreloadConfigNoAuthorityException, and nothing is counted.
            checkDCPreloadConfigAuthority(userAuthority);
            // The constructor takes dimension first and metric second. Both are int, so swapping
            // the arguments would still compile but would report each count under the other name.
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getPreloadDimensionCount(userAuthority), dcPreloadService.getPreloadMetricCount(userAuthority));
            return Response.ok(preloadItemCountDTO);
        }, "get preload item count error");
    }

    @ResponseBody
    @PostMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request, @RequestBody List<PreloadDCNodeDTO> preloadDCNodeDTOS) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            checkDCPreloadConfigAuthority(userAuthority);
            // The same posted list is counted twice, once with the type string Dimension and once
            // with Metric, and the two results fill the DTO in that order.
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getItemCount(preloadDCNodeDTOS, "Dimension"),
                    dcPreloadService.getItemCount(preloadDCNodeDTOS, "Metric"));
            return Response.ok(preloadItemCountDTO);
        }, "get prelade item count error");
    }

    @ResponseBody
    @PostMapping("/preload/node/remove")
    public Response removePreloadNode(HttpServletRequest request, @RequestBody PreloadDCNodeDTO dcNodeDTO) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            checkDCPreloadConfigAuthority(userAuthority);
            // Removes the single node described by the body. Because the authority check runs
            // first, a rejected call removes nothing.
            dcPreloadService.removePreloadNode(dcNodeDTO);
            return Response.success();
        }, "remove preload node error");
    }

    @ResponseBody
    @PostMapping("/node/position/get")
    public Response getNodePosition(HttpServletRequest request, @RequestBody List<PreloadDCNodeDTO> preloadDCNodeDTOS) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            checkDCPreloadConfigAuthority(userAuthority);
            // Each posted DTO is changed in place: its path is set from its type and id. The same
            // list is then echoed back, so an empty list returns an empty list with no service
            // calls.
            preloadDCNodeDTOS.forEach(n -> n.setPath(dcPreloadService.getNodePath(n.getType(), n.getId())));
            return Response.ok(preloadDCNodeDTOS);
        }, "get node position error");
    }

    /**
     * Shared guard for the four preload endpoints. It throws DCPreloadConfigNoAuthorityException
     * when ConversationAuthService denies the QA preload config authority, and the surrounding
     * handleException call decides the response.
     */
    private void checkDCPreloadConfigAuthority(UserAuthority userAuthority) {
        if (!authService.hasQaPreloadConfigAuthority(userAuthority)) {
            throw new DCPreloadConfigNoAuthorityException();
        }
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

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class PackageRelatedSearchRequestBean {
        private PackageSearchRequestBean requestBean;
        private String metricId;
    }
}
