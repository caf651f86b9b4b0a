package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImContactAccountParseResultDTO;
import com.fr.third.springframework.web.multipart.MultipartFile;

public interface ImContactAccountParseService {

    /**
     * Parses accounts from an uploaded file for the given user, doraUserName and source.
     */
    ImContactAccountParseResultDTO parseAccounts(String channelType, String doraUserNameColumn, String externalIdentityColumn, MultipartFile file);

}
