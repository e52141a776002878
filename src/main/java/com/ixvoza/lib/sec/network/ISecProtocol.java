package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;

public interface ISecProtocol {

	Response makeRequest(Context context, IRequest request, String url) throws SecProtocolException;
}
