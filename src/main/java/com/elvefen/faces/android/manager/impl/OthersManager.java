/*
 * Builds plain-text reports of stored and in-memory state, each returned as one string with lines
 * ending in "\r\n". getTableContents joins the text of each database table with separator lines.
 * getSPContents lists every entry of the freepp_config preferences. getManagerContents gathers, in
 * fixed sections, the current account, local profiles and pending invitations, plus the friends
 * and conversations of a given account, from their managers. A single instance is created on first
 * use.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.SharedPreferences;

import com.elvefen.faces.android.db.dao.TestGetTableContentsDao;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;

import java.util.Map;

public class OthersManager
{

	private static OthersManager mManager;

	private OthersManager()
	{
	}

	public static OthersManager getInstance()
	{
		// The instance is created lazily on the first call, and every later call reuses it.
		if (mManager == null)
		{
			mManager = new OthersManager();
		}
		return mManager;
	}

	public String getTableContents()
	{
		TestGetTableContentsDao testGetTableContentsDao = new TestGetTableContentsDao();
		String[] tables = testGetTableContentsDao.getAllTables();
		StringBuffer sb = new StringBuffer();
		int len = tables.length;
		for (int count = 0; count < len; count++)
		{
			String table = tables[count];
			// These two tables hold SQLite and Android bookkeeping rather than app data, so they
			// are left out.
			if (("sqlite_sequence".equals(table)) || ("android_metadata".equals(table)))
			{
				continue;
			}
			String tableinfo = testGetTableContentsDao.getTableInfo(table);
			sb.append(tableinfo);
			// The separator goes after every table but the last index. For tables [a, b, c] the
			// output is a, separator, b, separator, c.
			if (count != len - 1)
			{
				sb.append("============================================\r\n");
			}
		}
		return sb.toString();
	}

	public String getSPContents()
	{
		Map<String, ?> map = null;
		// Mode 0 is Context.MODE_PRIVATE. getAll returns every key, whatever its value type.
		SharedPreferences preferences = Freepp.context.getSharedPreferences("freepp_config", 0);
		map = preferences.getAll();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, ?> entry : map.entrySet())
		{
			// StringBuffer.append(Object) uses String.valueOf, so a null value prints as "null".
			sb.append(entry.getKey()).append(" = ").append(entry.getValue());
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * A current account must exist, since its toString is called directly. accountId selects only
	 * the friend and conversation sections.
	 */
	public String getManagerContents(String accountId)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("======================Account======================\r\n");
		stringBuilder.append(NIMAccountManager.getInstance().getCurrentAccount().toString());
		stringBuilder.append("\r\n");
		stringBuilder.append("\n");
		stringBuilder.append("======================LocalProfile======================\r\n");
		Map<?, ?> currentLocalProfiles = NIMProfileManager.getInstance().getCurrentLocalProfiles();
		for (Map.Entry<?, ?> entry : currentLocalProfiles.entrySet())
		{
			// Local profiles use toString, while the later sections use toJsonString.
			stringBuilder.append(entry.getValue().toString());
			stringBuilder.append("\r\n");
		}
		stringBuilder.append("\n");
		stringBuilder.append("======================FriendProfile======================\r\n");
		Map<String, FriendProfile> currentFriendProfiles = NIMFriendManager.getInstance().getCurrentFriendProfiles(accountId);
		for (Map.Entry<String, FriendProfile> entry : currentFriendProfiles.entrySet())
		{
			stringBuilder.append(entry.getValue().toJsonString());
			stringBuilder.append("\r\n");
		}
		stringBuilder.append("\n");
		stringBuilder.append("======================InvitationProfile======================\r\n");
		Map<String, InvitationReceivedProfile> currentInvitationReceivedProfiles = InvitationManager.getInstance()
				.getCurrentInvitationReceivedProfiles();
		for (Map.Entry<String, InvitationReceivedProfile> entry : currentInvitationReceivedProfiles.entrySet())
		{
			stringBuilder.append(entry.getValue().toJsonString());
			stringBuilder.append("\r\n");
		}
		stringBuilder.append("\n");
		stringBuilder.append("======================Conversations======================\r\n");
		Map<String, Conversation> currentConversations = MessageManager.getInstance().getCurrentConversations(accountId);
		for (Map.Entry<String, Conversation> entry : currentConversations.entrySet())
		{
			stringBuilder.append(entry.getValue().toJsonString());
			stringBuilder.append("\r\n");
		}
		return stringBuilder.toString();
	}

}
