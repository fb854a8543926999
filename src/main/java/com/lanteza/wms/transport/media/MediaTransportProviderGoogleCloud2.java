/*
 * Serves GET commands by reading objects from a Google Cloud Storage bucket through its own
 * client, and hands every other command to the parent provider. initJSON builds that client from
 * the provider configuration and sets the ready flag. transportObjectJSON checks the flag before
 * each GET and reports a missing object with the message "NOTFOUND", not as an error.
 */
package com.lanteza.wms.transport.media;

import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.FileInputStream;

public class MediaTransportProviderGoogleCloud2 extends MediaTransportProviderGoogleCloud {

	private static final Class<MediaTransportProviderGoogleCloud2> CLASS = MediaTransportProviderGoogleCloud2.class;
	private static final String CLASSNAME = CLASS.getSimpleName();

	private Storage storage2;
	private String bucketName2 = "";


	public MediaTransportProviderGoogleCloud2() {
		super();
		this.setTransportProviderName("GoogleCloud2");
	}

	@Override
	public void initJSON() {
		super.initJSON();

		try {
			// The bucket name, the path of the JSON credentials file and the project id all come
			// from configuration; any failure here, such as an unreadable file, leaves the
			// provider not ready.
			bucketName2 = this.getTransportProviderConfiguration().getAttributeString("bucketName");
	        String googleKeyFile = this.getTransportProviderConfiguration().getAttributeString("authenticationFile");
	        String projectId = this.getTransportProviderConfiguration().getAttributeString("projectID");

	        Credentials credentials = GoogleCredentials
	        		.fromStream(new FileInputStream(googleKeyFile));

	        storage2 = StorageOptions.newBuilder()
	        		.setCredentials(credentials)
	        		.setProjectId(projectId)
	        		.build().getService();

			setIsReady(true);
	    } catch (Exception e) {
	    	WMSLoggerFactory.getLogger(CLASS).error(CLASSNAME + ".initJSON: Cannot initialize Google Storage.",  e);
			setIsReady(false);
	    }
	}

	//need to pass back SUCCESS or NOTFOUND if we don't find the data
	@Override
	public IMediaTransportResponse transportObjectJSON(IMediaTransportObject thisObject) {

		if("GET".equals(thisObject.getDataObject().getCommand())) {
			IMediaTransportResponse thisResponse = new MediaTransportResponse();

			try {
				thisResponse.setUUID(thisObject.getDataObject().getUUID());

				if(!this.isReady()) {
					thisResponse.setbasicMessage("trying to send an object but MediaTransportProviderGoogleCloud has not been initialized.");
					thisResponse.setSuccess(false);
					return thisResponse;
				}

				String path = thisObject.getDataObject().getPath();
				// Object names are relative to the bucket, so one leading slash is dropped:
				// "/a/m.mpd" becomes "a/m.mpd".
				if(path.startsWith("/"))
					path = path.substring(1);

				BlobId blobId = BlobId.of(bucketName2, path);
				Blob blob = storage2.get(blobId);

				// storage.get returns null when no such object exists, which is reported as
				// NOTFOUND, separate from the exception path.
				if(blob == null) {
					thisResponse.setbasicMessage("NOTFOUND");
					thisResponse.setSuccess(false);
				}
				else  {
					// The whole object is read into memory as a byte array and returned under the
					// key "responseData".
					thisResponse.addSuccessData("responseData", blob.getContent());
					thisResponse.setbasicMessage("SUCCESS");
					thisResponse.setSuccess(true);
				}
			}
			catch(Exception e) {
		    	// The exception's message becomes the response message, so callers can tell this
		    	// case apart from NOTFOUND.
		    	thisResponse.setbasicMessage(e.getMessage());
				thisResponse.setSuccess(false);
			}
			return thisResponse;
		}

		return super.transportObjectJSON(thisObject);
	}


}
