/*
 * Picks the id to use for a field from its raw id and its name.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

public final class BiCatalogFieldIdUtils {

    private BiCatalogFieldIdUtils() {
    }

    public static String toStableFieldId(String fieldId, String fieldName) {
        if (StringUtils.isBlank(fieldId)) {
            return fieldName;
        }
        String decodedFieldId = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId);
        // A blank decode keeps the raw id, so a non-blank input id never yields a blank result.
        return StringUtils.isNotBlank(decodedFieldId) ? decodedFieldId : fieldId;
    }
}
