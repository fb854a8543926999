// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public IVHost getVHost();
	public String getStreamStorageDir();
}
