// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.MediaTransportProviderOracleCloud;

public class PushPublishCloudStorageControllerOracleCloud extends PushPublishCloudStorageControllerBase
{
	protected IMediaTransportProvider createTransportProvider()
	{
		return new MediaTransportProviderOracleCloud();
	}
}
