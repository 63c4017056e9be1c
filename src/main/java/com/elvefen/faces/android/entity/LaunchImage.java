/*
 * Plain holder for a launch image's address and id; the expiry time and score both start at zero.
 */
package com.elvefen.faces.android.entity;

public class LaunchImage
{

	public String	m_imageAddress;
	public int		m_id;
	public long		m_expireTtime	= 0L;
	public int		m_score			= 0;

}
