package com.solberix.plugin.conversation.service.benchmark.v2;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkSetImportRequest;

import java.io.OutputStream;
import java.util.List;
import java.util.Optional;

public interface BenchmarkSetService {
    /**
     * Create or update benchmark set
     */
    BenchmarkSetBean save(BenchmarkSetBean bean, UserAuthority userAuthority);

    /**
     * List all benchmark sets for user
     */
    List<BenchmarkSetBean> listAll(UserAuthority userAuthority);

    /**
     * Get benchmark set by ID
     */
    Optional<BenchmarkSetBean> getById(String id, UserAuthority userAuthority);

    /**
     * Delete benchmark set
     */
    void delete(String id, UserAuthority userAuthority);

    /**
     * Export benchmark queries to Excel
     */
    void exportQueries(String setId, OutputStream outputStream, UserAuthority userAuthority);

    /**
     * Import queries from Excel
     */
    BenchmarkSetBean importQueries(BenchmarkSetImportRequest request, UserAuthority userAuthority);
}
