/*
 * Extends the Google Cloud Storage push-publish controller with CDN playback settings read from
 * properties, a playback URL builder and a blocking single-file download. init also builds a
 * MediaTransportProviderGoogleCloud2 and installs it in place of the inherited provider when it
 * reports ready. getFile sends a GET through the shared mediaTransport while holding apiLock. It
 * then reads the reply from the shared responseObject field and writes the returned bytes to a
 * local file.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.MediaTransportDataObject;
import com.lanteza.wms.transport.media.MediaTransportProviderGoogleCloud2;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PushPublishCloudStorageControllerGCS2 extends PushPublishCloudStorageControllerGCS implements IPushPublishCloudStorageController2 {
	public static final Class<PushPublishCloudStorageControllerGCS2> CLASS = PushPublishCloudStorageControllerGCS2.class;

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

		// The parent init result is ignored, and this method returns true in every case. Property
		// lookups fall back to the field defaults, so a missing 'host' leaves cdnHostName as
		// 'unknown'.
		super.init(props, debugLog);

		cdnHostName = this.props.getPropertyStr("host", cdnHostName);
		playbackSSL = this.props.getPropertyBoolean("playbackSSL", playbackSSL);
		prefix = this.props.getPropertyStr("prefix", prefix);
		timeout = this.props.getPropertyInt("timeout", timeout);

		logger.info("CloudStorageControllerGCS2:cdnHostName: " + cdnHostName);
		logger.info("CloudStorageControllerGCS2:playbackSSL: " + playbackSSL);
		logger.info("CloudStorageControllerGCS2:timeout: " + timeout);
		logger.info("CloudStorageControllerGCS2:prefix: " + prefix);

		// switch to the GoogleCloud2 transport provider
		IMediaTransportProvider oldMediaTransportProvider = mediaTransportProvider;
		// The field is reassigned before isReady is checked. If the new provider is not ready,
		// mediaTransportProvider points at it while mediaTransport still holds the old one.
		mediaTransportProvider = new MediaTransportProviderGoogleCloud2();
		mediaTransportProvider.setTransportProviderConfiguration(mediaTransportProviderConfig);
		mediaTransportProvider.setDebug(debugLog);
		mediaTransportProvider.init();
		mediaTransportProvider.setTransportProcessType(1); 
		mediaTransportProvider.addProviderListener(new MediaTransportProviderListener(this));
		// check if everything is configured ok.
		if(mediaTransportProvider.isReady())
		{
			// switch if it is
			mediaTransport.removeTransportProvider(oldMediaTransportProvider);
			mediaTransport.addTransportProvider(mediaTransportProvider);
		}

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
		// Strips every "../" occurrence until none is left, so "a/../b" becomes "a/b" rather than "b".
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

		// options to pass to the transport object.
		options.put("scope", "read_write");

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
			// only a response assigned while addTransportDataObject runs is read, never one left
			// by an earlier call.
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

							// An existing destination file is overwritten; an exception while
							// writing closes the stream and is logged by the catch below.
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
