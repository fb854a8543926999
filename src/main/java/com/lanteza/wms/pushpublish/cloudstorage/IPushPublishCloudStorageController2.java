/*
 * Contract for cloud storage controllers exposing CDN host, path prefix and single-file download.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

public interface IPushPublishCloudStorageController2 {

	public String getCdnHostName();
	public String getPrefix();
	public boolean getFile(String srcFilename, String dstFilename);
}
