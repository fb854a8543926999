/*
 * Reads host, prefix, SSL and timeout settings from properties after the parent S3 init. It uses
 * host, prefix and the inherited bucket root path to build a playback URL. getFile sends a GET
 * through the inherited mediaTransport while holding apiLock, adds region options when a region is
 * configured, and writes the returned bytes to dstFilename.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transport.media.MediaTransportDataObject;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * S3 controller adding CDN playback settings and single-file download.
 */
public class PushPublishCloudStorageControllerS32 extends PushPublishCloudStorageControllerS3 implements IPushPublishCloudStorageController2 {
	public static final Class<PushPublishCloudStorageControllerS32> CLASS = PushPublishCloudStorageControllerS32.class;

	String cdnHostName = "unknown";
	String prefix = "1";
	boolean playbackSSL = true;
	int timeout = 2000;

	public String getCdnHostName() {
		return cdnHostName;
	}
	public String getPrefix() {
		return prefix;
	}

	@Override
	public boolean init(WMSProperties props, boolean debugLog) {

		// The parent init result is ignored, and this method returns true in every case. Missing
		// properties keep the field defaults, such as cdnHostName 'unknown'.
		super.init(props, debugLog);

		cdnHostName = this.props.getPropertyStr("host", cdnHostName);
		playbackSSL = this.props.getPropertyBoolean("playbackSSL", playbackSSL);
		prefix = this.props.getPropertyStr("prefix", prefix);
		timeout = this.props.getPropertyInt("timeout", timeout);

		logger.info("CloudStorageControllerS32:cdnHostName: " + cdnHostName);
		logger.info("CloudStorageControllerS32:playbackSSL: " + playbackSSL);
		logger.info("CloudStorageControllerS32:timeout: " + timeout);
		logger.info("CloudStorageControllerS32:prefix: " + prefix);

		return true;
	}
	
	@Override
	protected PushPublishCloudStorageControllerResponse deleteFile(String filename, Map<String, String> headers, Map<String, String> options)
	{
		logInfo("deleteFile", "Deleting file:" + filename);
		return  super.deleteFile(filename, headers, options);
	}

	public String getBucketPlaybackURL()
	{
		String retVal = "http";

		if (playbackSSL)
			retVal += "s";
		retVal += "://" + cdnHostName + "/" + prefix + (bucketRootPath != null ? bucketRootPath + "/" : "");


		return retVal;
	}

	@Override
	protected String getFileFullPath(String filename) {
		String retVal = super.getFileFullPath(filename);
		// Every "../" occurrence is removed, again until none is left, so "x/../y" becomes "x/y".
		while (retVal.contains("../"))
			retVal = retVal.replace("../", "");
		return retVal;
	}

	/**
	 * Returns true only after the response bytes are written to dstFilename. A missing
	 * configuration, a failed response, null data or any exception yields false.
	 */
	public boolean getFile(String srcFilename, String dstFilename) {
		Boolean retVal = false;
		PushPublishCloudStorageControllerResponse resp = new PushPublishCloudStorageControllerResponse();

		srcFilename = getFileFullPath(srcFilename);

		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> options = new HashMap<String, String>();

		headers.putAll(transportObjHeaders);

		// With region 'r1' the options carry regionEnabled=true and region=r1. With a null region
		// no options are sent.
		if(region != null) {
			options.put("regionEnabled", "true");
			options.put("region", region);
		}

		if (mediaTransportProviderConfig == null || mediaTransportProvider == null) {
			logError("getFile", "Failed to get configuration or transport model, no data can be sent.");
			return retVal;
		}

		logDebug("getFile", "Starting to get file (" + System.currentTimeMillis() + ")");

		try
		{
			// create the command and options to download the file
			MediaTransportDataObject transportDataObject = new MediaTransportDataObject();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				transportDataObject.setHeader(header.getKey(), header.getValue());
			}
			for (Map.Entry<String, String> option : options.entrySet()) {
				transportDataObject.setOption(option.getKey(), option.getValue());
			}

			transportDataObject.setPath(srcFilename); 
			transportDataObject.setCommand("GET"); // Get

			synchronized (apiLock) 
			{	
				// apiLock serialises calls that share responseObject. Clearing the field first
				// means only a response assigned while addTransportDataObject runs is read, never
				// a stale one.
				responseObject = null;

				// Send request to get the file.
				mediaTransport.addTransportDataObject(transportDataObject);

				// Read the response set by the provider listener.
				if (responseObject != null) {
					resp.success = responseObject.getSuccess();
					resp.message = responseObject.getBasicMessage();
				}


				if (resp.success)
				{
					// Reached only if resp.success is already true without any response being
					// read. It logs a warning and the method returns false.
					if (responseObject == null)
					{
						logWarn("onTransportObjectStatus", srcFilename + ":resp.status:" + resp.status + " responseObject:NULL file:");
					}
					else
					{
						byte[] responseData = responseObject.getSuccessData("responseData");
						if (responseData != null)
						{
							logDebug("onTransportObjectStatus", srcFilename + ":responseData Length: " + responseData.length);

							// Overwrites dstFilename; on a write failure the stream is closed and
							// the error goes to the catch below.
							try (FileOutputStream fileOS = new FileOutputStream(dstFilename)) {
								fileOS.write(responseData);
							}

							retVal = true;
						}
					}
				}
				else
				{
					// A 'NOTFOUND' message is logged at info and any other failure message at
					// warn; both paths return false.
					if("NOTFOUND".equals(resp.message))
						logInfo("onTransportObjectStatus", srcFilename + ":"  + resp.message);
					else
						logWarn("onTransportObjectStatus", srcFilename + ":"  + resp.message);
				}

			} // end of synced
		}
		catch (Exception badFile)
		{
			logError("getFile", "Command Get File: Failed: " + badFile.toString(), badFile);
		}

		logDebug("getFile", "Finished getting File (" + System.currentTimeMillis() + ")");

		return retVal;
	}
}
