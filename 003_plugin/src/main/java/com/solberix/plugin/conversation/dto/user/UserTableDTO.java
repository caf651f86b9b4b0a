/*
 * Lombok data holder with no all-args constructor, so each field of the page is filled through its
 * setter.
 */
package com.solberix.plugin.conversation.dto.user;

import java.util.List;

import lombok.Data;

/**
 * 用户列表的一页：本页的用户、用户总数、页码，以及是否有上一页和下一页
 */
@Data
public class UserTableDTO {
    private List<UserDTO> users;

    private long totalCount;

    private int pageNo;

    private boolean hasPrev;

    private boolean hasNext;
}
