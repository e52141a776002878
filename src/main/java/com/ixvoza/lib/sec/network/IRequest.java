package com.ixvoza.lib.sec.network;

import java.util.Map;

/**
 * A request to the analytics server: a null payload is sent as a GET, any other as a POST.
 */
public interface IRequest {

	Map<String, String> getHeaders();

	String getPayload();

	String getContentType();
}
