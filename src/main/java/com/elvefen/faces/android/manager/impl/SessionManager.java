/*
 * Static helpers that remove cached file-server, account and feature keys from config; kicked also
 * stops the web socket service, and forbid does exactly what kicked does.
 */
package com.elvefen.faces.android.manager.impl;

import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;

public class SessionManager
{
	public static void clean()
	{
		Freepp.getConfig().remove("key.file.ip");
		Freepp.getConfig().remove("key.file.port");
		Freepp.getConfig().remove("key.cur.account.css");
		Freepp.getConfig().remove("key.client.features");
	}
	
	public static void kicked()
	{
		SessionManager.clean();
		WebSocketOperator.stopWebSocketService();
	}
	
	public static void forbid()
	{
		kicked();
	}
}
