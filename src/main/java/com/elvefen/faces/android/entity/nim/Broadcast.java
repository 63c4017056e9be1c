/*
 * Holds one broadcast's ids, sender and message list. The sender and list are created empty with
 * the object and have no setters, so whoever fills a Broadcast does so through getBroadcaster and
 * getMsgs, which return the live objects.
 */
package com.elvefen.faces.android.entity.nim;

import java.util.ArrayList;
import java.util.List;

/**
 * One broadcast pushed to the user: its id (pmid), the profile it was sent to, who sent it and its
 * messages.
 */
public class Broadcast
{
	private String pmid;
	private String ownerId;
	private Broadcaster broadcaster = new Broadcaster();
	private List<BaseMessage> msgs = new ArrayList<BaseMessage>();

	public String getPmid()
	{
		return pmid;
	}

	public void setPmid(String pmid)
	{
		this.pmid = pmid;
	}

	public String getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}

	public Broadcaster getBroadcaster()
	{
		return broadcaster;
	}

	public List<BaseMessage> getMsgs()
	{
		return msgs;
	}
}
