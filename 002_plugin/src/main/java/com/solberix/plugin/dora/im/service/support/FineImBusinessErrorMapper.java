/*
 * Turns a status code reported by the IM service into a typed ImBusinessException for the caller
 * to throw. The code is trimmed, and a null or blank code becomes "UNKNOWN". A switch then picks
 * either a dedicated exception subclass or a generic ImBusinessException built from an error code
 * and an i18n key. The detail message passes through unchanged in every branch.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImChannelConnectFailedException;
import com.solberix.plugin.dora.im.exception.ImChannelDeliveryFailedException;
import com.solberix.plugin.dora.im.exception.ImCredentialInvalidException;

public final class FineImBusinessErrorMapper {

	private FineImBusinessErrorMapper() {
	}

	/**
	 * Returns the exception and does not throw it, so callers write "throw map(...)". Example: "
	 * IM003 " trims to "IM003" and yields error code 81217016 with the connection-not-found key.
	 */
	public static ImBusinessException map(String statusCode, String detailMessage) {
		String normalizedStatusCode = normalizeStatusCode(statusCode);
		// Matching is exact and case-sensitive after trimming, so "im001" does not match IM001 and
		// falls to the default branch.
		switch (normalizedStatusCode) {
			case "IM001":
				return new ImCredentialInvalidException(detailMessage);
			case "IM002":
				return businessException("81217030", "Fine-Plugin-ChatBI_Dora_IM_Unsupported_Channel_Type",
						detailMessage);
			case "IM003":
				return businessException("81217016", "Fine-Plugin-ChatBI_Dora_IM_Connection_Not_Found",
						detailMessage);
			case "IM004":
				return businessException("81217021", "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Endpoint_Invalid",
						detailMessage);
			case "IM005":
				return businessException("81217025", "Fine-Plugin-ChatBI_Dora_IM_Wecom_Config_Invalid",
						detailMessage);
			// Three spellings lead to the same credential exception: the short code and two
			// symbolic names.
			case "IM006":
			case "INVALID_WECOM_USERID_RESOLVER_CREDENTIAL":
			case "FineIMStatusCode.INVALID_WECOM_USERID_RESOLVER_CREDENTIAL":
				return businessException("81217026", "Fine-Plugin-ChatBI_Dora_IM_Wecom_Credential_Invalid",
						detailMessage);
			case "IM101":
				return new ImChannelConnectFailedException(detailMessage);
			case "IM102":
				return businessException("81217017", "Fine-Plugin-ChatBI_Dora_IM_Channel_Health_Check_Failed",
						detailMessage);
			case "IM103":
				return new ImChannelDeliveryFailedException(detailMessage);
			case "IM104":
				return businessException("81217018", "Fine-Plugin-ChatBI_Dora_IM_Channel_Disconnect_Failed",
						detailMessage);
			case "IM105":
				return businessException("81217019", "Fine-Plugin-ChatBI_Dora_IM_System_Health_Check_Failed",
						detailMessage);
			case "IM106":
				return businessException("81217020", "Fine-Plugin-ChatBI_Dora_IM_Chat_Context_Failed",
						detailMessage);
			case "IM107":
				return businessException("81217022", "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Config_Update_Failed",
						detailMessage);
			case "IM108":
				return businessException("81217023", "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Config_Read_Failed",
						detailMessage);
			case "IM109":
				return businessException("81217024", "Fine-Plugin-ChatBI_Dora_IM_User_Info_Fetch_Failed",
						detailMessage);
			case "IM110":
				return businessException("81217027", "Fine-Plugin-ChatBI_Dora_IM_Wecom_Config_Update_Failed",
						detailMessage);
			case "IM111":
				return businessException("81217028", "Fine-Plugin-ChatBI_Dora_IM_Wecom_Connection_Failed",
						detailMessage);
			// Catch-all branch that also passes the normalized status code as a fourth argument,
			// so the raw code stays available. Example: a null statusCode becomes "UNKNOWN" and
			// yields 81217029 carrying "UNKNOWN".
			default:
				return new ImBusinessException(
						"81217029",
						"Fine-Plugin-ChatBI_Dora_IM_Request_Failed",
						detailMessage,
						normalizedStatusCode
				);
		}
	}

	private static ImBusinessException businessException(String errorCode, String i18nKey, String detailMessage) {
		return new ImBusinessException(errorCode, i18nKey, detailMessage);
	}

	private static String normalizeStatusCode(String statusCode) {
		if (statusCode == null || statusCode.trim().isEmpty()) {
			return "UNKNOWN";
		}
		return statusCode.trim();
	}
}
