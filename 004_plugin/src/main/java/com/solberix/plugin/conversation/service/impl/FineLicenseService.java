/*
 * Reports the conversation feature license: the overall status from VT4QA, plus one function point
 * per VT4QA constant in declaration order, each with its marker, locale key and whether it is
 * supported.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.LicenseDTO;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.service.LicenseService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineLicenseService implements LicenseService {

    @Override
    public LicenseDTO getLicenseDTO() {
        LicenseDTO licenseDTO = new LicenseDTO();
        licenseDTO.setStatus(VT4QA.getLicenseStatus());
        List<LicenseDTO.FunctionPoint> points = Arrays.stream(VT4QA.values()).map(f -> new LicenseDTO.FunctionPoint(f.getMarker(), f.getLocaleKey(), f.isSupport())).collect(Collectors.toList());
        licenseDTO.setFunctionPoints(points);
        return licenseDTO;
    }
}
