package com.solberix.plugin.dora.agent.service.artifact;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;

import javax.servlet.http.HttpServletResponse;

/**
 * 产物流式输出服务接口。
 *
 * 主要用于产物下载、预览等场景，将产物内容以流的形式直接输出到 HTTP 响应，避免大文件加载到内存。
 * 支持会话产物、分享产物、产物视图分享等多种场景。
 */
public interface AgentArtifactTransferService {
    /**
     * 将会话产物以流的形式输出到 HTTP 响应。
     * 适用于大文件下载场景，避免将文件全部加载到内存。
     *
     * @param sessionId      会话 ID
     * @param path           产物路径
     * @param format         请求格式
     * @param page           页码
     * @param userAuthority  当前登录用户
     * @param response       HTTP 响应对象
     */
    void streamToResponse(String sessionId, String path, String format, Integer page,
                          UserAuthority userAuthority, HttpServletResponse response);

    /**
     * 将分享快照中的产物以流的形式输出到 HTTP 响应。
     *
     * @param shareId   分享快照 ID
     * @param path      产物路径
     * @param format    请求格式
     * @param page      页码
     * @param visitor   访问信息
     * @param response  HTTP 响应对象
     */
    void streamShareToResponse(String shareId, String path, String format, Integer page,
                               ShareVisitor visitor, HttpServletResponse response);

    /**
     * 将产物视图分享以流的形式输出到 HTTP 响应。
     *
     * @param shareId   产物分享 ID
     * @param format    请求格式
     * @param page      页码
     * @param visitor   访问信息
     * @param response  HTTP 响应对象
     */
    void streamArtifactShareToResponse(String shareId, String format, Integer page,
                                       ShareVisitor visitor, HttpServletResponse response);
}
