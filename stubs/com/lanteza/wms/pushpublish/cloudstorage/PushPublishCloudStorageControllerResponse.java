// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.cloudstorage;

public class PushPublishCloudStorageControllerResponse
{
	public boolean success = false;
	public String message = null;
	public int status = 0;
}
