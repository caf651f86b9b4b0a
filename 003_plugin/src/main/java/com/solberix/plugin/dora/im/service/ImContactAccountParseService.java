package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImContactAccountParseResultDTO;
import com.fr.third.springframework.web.multipart.MultipartFile;

public interface ImContactAccountParseService {

    /**
     * Parses accounts from an uploaded file for the given channel type, reading the Dora user name
     * and the external identity from the named columns.
     */
    ImContactAccountParseResultDTO parseAccounts(String channelType, String doraUserNameColumn, String externalIdentityColumn, MultipartFile file);

}
