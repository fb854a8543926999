/*
 * Extends the Oracle Cloud push-publish controller with CDN playback settings read from
 * properties, a playback URL builder and a blocking single-file download, and keeps the inherited
 * transport provider. getFile sends a GET through the inherited mediaTransport under apiLock,
 * passing the region as options when one is set, and writes the returned bytes to a local file.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transport.media.MediaTransportDataObject;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PushPublishCloudStorageControllerOracleCloud2 extends PushPublishCloudStorageControllerOracleCloud implements IPushPublishCloudStorageController2 {
	public static final Class<PushPublishCloudStorageControllerOracleCloud2> CLASS = PushPublishCloudStorageControllerOracleCloud2.class;

	String cdnHostName = "unknown";
	String prefix = "1";
	boolean playbackSSL = true;
	int timeout = 2000;

	@Override
	public String getCdnHostName() {
		return cdnHostName;
	}
	
	@Override
	public String getPrefix() {
		return prefix;
	}
	
	@Override
	public boolean init(WMSProperties props, boolean debugLog) {

		// The parent init result is ignored, and this method returns true in every case. Missing
		// properties keep the field defaults, for example prefix '1'.
		super.init(props, debugLog);

		cdnHostName = this.props.getPropertyStr("host", cdnHostName);
		playbackSSL = this.props.getPropertyBoolean("playbackSSL", playbackSSL);
		prefix = this.props.getPropertyStr("prefix", prefix);
		timeout = this.props.getPropertyInt("timeout", timeout);

		logger.info("CloudStorageControllerOracleCloud2:cdnHostName: " + cdnHostName);
		logger.info("CloudStorageControllerOracleCloud2:playbackSSL: " + playbackSSL);
		logger.info("CloudStorageControllerOracleCloud2:timeout: " + timeout);
		logger.info("CloudStorageControllerOracleCloud2:prefix: " + prefix);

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
		// Removes every "../" substring from the parent's full path, not just leading ones, until
		// none is left.
		while (retVal.contains("../"))
			retVal = retVal.replace("../", "");
		return retVal;
	}

	@Override
	public boolean getFile(String srcFilename, String dstFilename) {
		Boolean retVal = false;
		PushPublishCloudStorageControllerResponse resp = new PushPublishCloudStorageControllerResponse();

		srcFilename = getFileFullPath(srcFilename);

		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> options = new HashMap<String, String>();

		headers.putAll(transportObjHeaders);

		// With region 'r1' the options carry regionEnabled=true and region=r1. With a null region
		// the options map stays empty.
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

			// apiLock serialises calls that share responseObject. Clearing the field first means
			// only a response assigned while addTransportDataObject runs is read, never one from
			// an earlier call.
			synchronized (apiLock) 
			{	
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

							// dstFilename is overwritten; if write throws, the stream is still
							// closed.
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
