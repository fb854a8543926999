// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.transport.media.IMediaTransportResponse;

/**
 * Hands each response of the provider to its controller's responseObject.
 */
public class MediaTransportProviderListener
{
	private PushPublishCloudStorageControllerBase controller;

	public MediaTransportProviderListener(PushPublishCloudStorageControllerBase controller)
	{
		this.controller = controller;
	}

	public void onTransportObjectStatus(IMediaTransportResponse response)
	{
		controller.responseObject = response;
	}
}
