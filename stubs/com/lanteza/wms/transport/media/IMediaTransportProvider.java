// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

import com.lanteza.wms.pushpublish.cloudstorage.MediaTransportProviderListener;

public interface IMediaTransportProvider
{
	public void setTransportProviderConfiguration(MediaTransportProviderConfiguration config);
	public void setDebug(boolean debug);
	public void init();
	public void setTransportProcessType(int transportProcessType);
	public void addProviderListener(MediaTransportProviderListener listener);
	public boolean isReady();
	public IMediaTransportResponse transportObjectJSON(IMediaTransportObject thisObject);

	// answers the object through transportObjectJSON and tells the listeners before it returns
	public void transportObject(IMediaTransportObject thisObject);
}
