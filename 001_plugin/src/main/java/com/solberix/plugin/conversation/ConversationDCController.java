/*
 * Serves HTTP endpoints under ai/dc for the data center: browsing folders and packages, searching
 * fields, reading and refreshing the preloaded schema, counting and locating preload nodes, and
 * analysis-plan field lookups. Every handler puts its work in a lambda and passes it, with an
 * error message, to the shared exception handler. Most handlers first build a UserAuthority from
 * the request and pass it to a service, so results depend on the caller. The services are looked
 * up once, when the controller is created, and the same instances serve every request.
 */
package com.solberix.plugin.conversation;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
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
     * These service references are resolved in field initializers, so ConversationContext must be
     * able to supply each bean at the moment this controller is instantiated, not at first
     * request.
     */
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    /**
     * The persistence held by the SCHEMA entry is cast here, so if that entry ever held another
     * type, creating the controller would fail with a ClassCastException.
     */
    private final SchemaPersistence schemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);
    private final DCAnalysisPlanConfigService dcAnalysisPlanConfigService = ConversationContext.getBean(DCAnalysisPlanConfigService.class);
    /**
     * Each endpoint passes this handler a Response-producing lambda and a message naming the
     * operation, so service exceptions surface through one place.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 获取 DC 包内的文件夹信息
     *
     * @param packId packId
     * @param request request
     * @return 包内文件夹信息树 {@link SimpleFolderBean}
     */
    @GetMapping(value = "/packs/search/{packId}")
    @ResponseBody
    public Response getFolderInfo(@FinePathVariable("packId") String packId, HttpServletRequest request) {
        // The packId path variable and the caller's authority go to the service together; the
        // resulting folder tree is what the service returns for that user.
        return aiExceptionHandler.handleException(() -> {
            // The user is built inside the lambda, so a failure while reading the request goes
            // through the same handler as a service failure.
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean folderInfo = dcPackageService.getFilterFolderInfo(packId, authorityUser);
            return Response.ok(folderInfo);
        }, "get dc folder info error");
    }

    /**
     * 获取用户有权限的一级文件夹和包
     *
     * @param request request
     * @return 用户具有权限的一级文件夹和包
     * @throws FineEngineException exception
     */
    @ResponseBody
    @GetMapping(value = "/packs/search/folders")
    public Response getFirstLevelFolders(HttpServletRequest request) throws FineEngineException {
        // Unlike the call above, this takes no package id and asks the service only for the top
        // level of folders and packages visible to the user.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean result = dcPackageService.getFilterFirstLevelFolders(authorityUser);
            return Response.ok(result);
        }, "get dc first level folder error");
    }

    /**
     * 获取所有文件夹和包的信息
     *
     * @param request request
     * @return 数据中心所有文件夹和包的具体信息
     * @throws FineEngineException exception
     */
    @ResponseBody
    @GetMapping("/packs/get/all")
    public Response getAllFolderInfo(HttpServletRequest request) throws FineEngineException {
        // The authority is still passed although the endpoint is described as returning every
        // folder and package, so any filtering is left to getAllFolderInfo.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            SimpleFolderBean result = dcPackageService.getAllFolderInfo(authorityUser);
            return Response.ok(result);
        }, "get dc all folder info error");
    }

    /**
     * 数据中心相关指标、维度进行搜索
     *
     * @param searchBean 搜索配置，搜索名、页码和数量
     * @param request http request
     * @return response
     * @throws FineEngineException exception
     */
    @ResponseBody
    @PostMapping(value = {"/packages/search"})
    public Response search(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request)
            throws FineEngineException {
        // Three search endpoints take the same PackageSearchRequestBean but call different service
        // methods: searchAndFilter here, search for /search/all and searchPageAndFilter for
        // /search/page.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc packages error");
    }

    /**
     * 数据中心指标视图的相关字段进行搜索
     *
     * @param metricId 指标 ID
     * @param searchBean 搜索配置，搜索名、页码和数量
     * @param request http request
     * @return response
     * @throws FineEngineException exception
     */
    @ResponseBody
    @PostMapping(value = {"/packages/search/related"})
    public Response searchRelated(@RequestParam String metricId, @RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request)
            throws FineEngineException {
        // The metric id comes from the query string while the search options come from the JSON
        // body, and both go to searchAndFilterRelated with the user.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchAndFilterRelated(metricId, searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc packages error");
    }

    /**
     * 搜索所有权限范围内的指标或维度
     *
     * @param searchBean 搜索配置
     * @param request 请求
     * @return response
     */
    @ResponseBody
    @PostMapping("/packages/search/all")
    public Response searchAll(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request)
            throws FineEngineException {
        // Routes to the service's plain search method with the user, whereas the /packages/search
        // endpoint uses searchAndFilter.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.search(searchBean, authorityUser);
            return Response.ok(result);
        }, "search all dc packages error");
    }

    /**
     * 分页查询DC包
     *
     * @param searchBean 搜索配置，搜索名、页码和数量
     * @param request 请求
     * @return response
     */
    @ResponseBody
    @PostMapping("/packages/search/page")
    public Response page(@RequestBody PackageSearchRequestBean searchBean, HttpServletRequest request)
            throws FineEngineException {
        // The paging values carried in the search bean reach searchPageAndFilter unchanged; this
        // handler does no paging of its own.
        return aiExceptionHandler.handleException(()-> {
            UserAuthority authorityUser = UserAuthorityUtil.constructUser(request);
            PackageResponseBean result = dcPackageService.searchPageAndFilter(searchBean, authorityUser);
            return Response.ok(result);
        }, "search dc pages error");
    }

    /**
     * 获取 schema 树的元数据
     *
     * @return schema info
     */
    @ResponseBody
    @GetMapping("/schema/get")
    public Response getSchema() throws FineEngineException {
        // No request or user is used here, so every caller receives the same stored schema.
        return aiExceptionHandler.handleException(() -> {
            // The schema is read under one fixed key. When nothing is stored, the empty Optional
            // becomes a RuntimeException carrying the localized not-preloaded text, which the
            // handler then receives.
            Optional<SubjectSchemaBean> schemaBean = schemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID");
            return Response.ok(
                    schemaBean.orElseThrow(() -> new RuntimeException(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_DataNotPreloaded"))));
        }, "get dc schema error");
    }

    /**
     * 主动刷新 dc schema
     * 
     * @return refresh result
     * @throws FineEngineException ex
     */
    @ResponseBody
    @PostMapping("/schema/refresh")
    public Response refreshSchema() throws FineEngineException {
        // No authority is built, so the rebuild is not tied to the calling user; the response
        // carries only success.
        return aiExceptionHandler.handleException(() -> {
            dcPreloadService.refreshSchema();
            return Response.success();
        }, "refresh dc schema error");
    } 

    /**
     *  获取当前用户的预加载列表中业务包的字段个数
     * @return PreloadItemCountDTO dimension:维度字段个数 metric:指标字段个数
     */
    @ResponseBody
    @GetMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request) throws FineEngineException {
        // The dimension count and the metric count come from two separate service calls for the
        // same user and are passed in that order to the DTO constructor.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getPreloadDimensionCount(userAuthority), dcPreloadService.getPreloadMetricCount(userAuthority));
            return Response.ok(preloadItemCountDTO);
        }, "get preload item count error");
    }


    /**
     * 获取预加载的所有节点(包括文件夹、业务包和单个字段)对应的字段个数
     * @return PreloadItemCountDTO dimension:维度字段个数 metric:指标字段个数
     */
    @ResponseBody
    @PostMapping("/preload/count")
    public Response getPreloadItemCount(HttpServletRequest request, @RequestBody List<PreloadDCNodeDTO> preloadDCNodeDTOS) throws FineEngineException {
        // This overload shares the /preload/count path with the GET above and is told apart by the
        // POST method and body. It counts the posted nodes with two calls that differ only by the
        // type string, "Dimension" or "Metric".
        return aiExceptionHandler.handleException(() -> {
            UserAuthorityUtil.constructUser(request);
            PreloadItemCountDTO preloadItemCountDTO = new PreloadItemCountDTO(dcPreloadService.getItemCount(preloadDCNodeDTOS, "Dimension"), dcPreloadService.getItemCount(preloadDCNodeDTOS, "Metric"));
            return Response.ok(preloadItemCountDTO);
        }, "get prelade item count error");
    }


    /**
     *  删除预加载树上的节点(包括文件夹、业务包和字段)
     */
    @ResponseBody
    @PostMapping("/preload/node/remove")
    public Response removePreloadNode(HttpServletRequest request, @RequestBody PreloadDCNodeDTO dcNodeDTO) throws FineEngineException {
        // The posted node goes straight to the service, with no user built from the request.
        return aiExceptionHandler.handleException(() -> {
            dcPreloadService.removePreloadNode(dcNodeDTO);
            return Response.success();
        }, "remove preload node error");
    }


    /**
     * Fills in each posted node's path in place from its type and id, then returns the same list
     * in the same order. An empty list comes back empty.
     */
    @ResponseBody
    @PostMapping("/node/position/get")
    public Response getNodePosition(HttpServletRequest request, @RequestBody List<PreloadDCNodeDTO> preloadDCNodeDTOS) throws FineEngineException {
        return aiExceptionHandler.handleException(() -> {
            preloadDCNodeDTOS.forEach(n-> {
                n.setPath(dcPreloadService.getNodePath(n.getType(), n.getId()));
            });
            return Response.ok(preloadDCNodeDTOS);
        }, "get node position error");
    }

    /**
     * 分析方案配置-获取可授权参数列表
     *
     * @return 可授权参数列表
     */
    @ResponseBody
    @GetMapping("/analysis/plan/authorized/params")
    public Response getAuthorizedParams(@RequestParam String fieldId, HttpServletRequest request) {
        // Note the argument order: this service call takes the user first and the field id second,
        // while getRelatedFields takes the field id first.
        return aiExceptionHandler.handleException(
                () -> Response.ok(dcAnalysisPlanConfigService.getAuthorizedParams(UserAuthorityUtil.constructUser(request), fieldId)),
                "Get authorized params error");
    }

    /**
     * 获取与选择的字段相关的其他字段
     *
     * @param fieldId 字段 ID
     * @return 相关的字段列表
     */
    @ResponseBody
    @GetMapping("/related/fields")
    public Response getRelatedFields(@RequestParam String fieldId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(dcAnalysisPlanConfigService.getRelatedFields(fieldId, UserAuthorityUtil.constructUser(request))),
                "Get related fields error");
    }

    /**
     * 从具有和当前选择的指标视图相关字段的包中获取具有权限的 top n 的文件夹和包
     *
     * @param metricId 指标 ID
     * @return top n 文件夹和包
     */
    @ResponseBody
    @GetMapping("/packs/first/folders/related")
    public Response getFirstRelatedFolderBean(@RequestParam String metricId, HttpServletRequest request) {
        // Returns only the first-level folders and packages related to the metric; use the
        // /packs/folder/related endpoint to go one level below a given folder.
        return aiExceptionHandler.handleException(
                () -> Response.ok(dcAnalysisPlanConfigService.getFirstRelatedFolderBean(metricId, UserAuthorityUtil.constructUser(request))),
                "Get related folder error");
    }

    /**
     * 获取给定的文件夹内与该指标视图相关的包和文件夹（仅查询下一级）
     *
     * @param metricId 指标 ID
     * @return 该指标视图相关的包和文件夹
     */
    @ResponseBody
    @GetMapping("/packs/folder/related")
    public Response getRelatedPackBean(@RequestParam String metricId,
                                       @RequestParam String folderId,
                                       HttpServletRequest request) {
        // Only the direct children of folderId are requested, so a client walks the tree one call
        // per level.
        return aiExceptionHandler.handleException(
                () -> Response.ok(dcAnalysisPlanConfigService.getRelatedFolderBean(metricId, UserAuthorityUtil.constructUser(request), folderId)),
                "Get related folder error");
    }

    /**
     * 获取 field 对应的描述文本
     *
     * @param fieldListDTO 字段 ID 列表
     * @return 对应的描述文本
     */
    @ResponseBody
    @PostMapping("/fields/desc")
    public Response getFieldDescription(@RequestBody DCFieldListDTO fieldListDTO, HttpServletRequest request) {
        // The ids are taken from the wrapper DTO; a body without fieldIds passes null to the
        // service.
        return aiExceptionHandler.handleException(
                () -> Response.ok(dcAnalysisPlanConfigService.getFieldDescriptions(fieldListDTO.getFieldIds(), UserAuthorityUtil.constructUser(request))),
                "Get fields desc error");
    }

    /**
     * Lombok generates the getters that serialize dimension and metric. The all-args constructor
     * takes dimension first, so swapping the arguments at a call site would silently swap the two
     * counts.
     */
    @Data
    @AllArgsConstructor
    private static class PreloadItemCountDTO {
        private int dimension;

        private int metric;
    }

    /**
     * The no-args constructor and the Lombok setters allow a JSON body of the form {fieldIds:
     * [...]} to be bound into this wrapper.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class DCFieldListDTO {
        private List<String> fieldIds;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class PackageRelatedSearchRequestBean {
        private PackageSearchRequestBean requestBean;

        private String metricId;
    }
}
