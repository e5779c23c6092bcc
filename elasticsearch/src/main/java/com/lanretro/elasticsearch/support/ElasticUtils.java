package com.lanretro.elasticsearch.support;

import com.lanretro.lib.msg.Message;

import java.util.Map;

import org.slf4j.MDC;

public final class ElasticUtils {
	public static final String DailyIndexFormat = "yyyy-MM-dd";

	/**
	 * Ten characters. Time strings are cut to this length to form the date suffix of an index
	 * name.
	 */
	public static final int DateLength = DailyIndexFormat.length();

	private static final String MDC_KEY_DOMAIN_ID   = "domainId";
	private static final String MDC_KEY_SESSION_ID  = "sessionId";
	private static final String MDC_KEY_CUSTOMER_ID = "customerId";

	private ElasticUtils() {	
	}
	
	/**
	 * Removes only the three keys this class sets; other MDC entries stay.
	 */
	public static void clearMDCContext() {
		MDC.remove(MDC_KEY_SESSION_ID);
		MDC.remove(MDC_KEY_CUSTOMER_ID);
		MDC.remove(MDC_KEY_DOMAIN_ID);
	}
	
	/**
	 * An absent header leaves any earlier MDC value in place, so clear the context after each
	 * message.
	 */
	public static void setMDCContext(Message msg) {
		if (msg != null) {
			final Map<String, Object> headers = msg.metadata();
			if (headers != null) {
				setMDCParam(MDC_KEY_SESSION_ID, headers.get("x-epmp-session-id"));
				setMDCParam(MDC_KEY_CUSTOMER_ID, headers.get("x-epmp-customer-id"));
				setMDCParam(MDC_KEY_DOMAIN_ID, headers.get("x-epmp-domain-id"));
			}
		}
	}
	
	private static void setMDCParam(String name, Object value) {
		if (value != null) {
			MDC.put(name, value.toString());
		}
	}
	
	/**
	 * Check a scroll ID is valid or not.
	 * Empty scroll id is considered as an invalid scroll id.
	 * Zero scroll id is considered as an invalid scroll id.
	 * 
	 * @param scrollID ID to check
	 * @return true if the given scroll id is valid otherwise false.
	 */
	public static boolean isValidScrollId(String scrollID) {
		return scrollID != null && !scrollID.isEmpty() && !scrollID.equals("0");
	}
}
