/*
 * Request body with one flag switching public sharing on or off.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class DoraShareConfigSaveRequest {

	private boolean publicShareEnabled;
}
