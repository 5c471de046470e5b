/*
 * Refers to a resource either by package resource id or by path. Any id other than -1 wins and
 * drops the path, while -1 keeps the path. So (5, "a.png") is a package resource, and (-1,
 * "a.png") is a path whose locality ResourceUtils decides.
 */
package com.jalvonex.tabletize.commons;

import com.jalvonex.tabletize.utils.ResourceUtils;

public class TAndroidResourceWrapper {

	private int mresId;
	private String mresPath;
	
	public TAndroidResourceWrapper (int resId, String resPath)
	{
		if (resId != -1)
		{
			this.mresId = resId;
			this.mresPath = null;
		}
		else
		{	
			this.mresId = -1;
			this.mresPath = resPath;
		}
	}
	
	public boolean isRemoteResource()
	{
		return (this.mresPath != null && !ResourceUtils.isLocalPath(this.mresPath));
	}
	
	public boolean isPackageResource()
	{
		return (this.mresPath == null && this.mresId != -1);
	}
	
	public String getResourcePath() { return this.mresPath; }
	public int getResourceId() { return this.mresId; }
	
}
