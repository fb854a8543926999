/*
 * Checks the Google Cloud Storage controller's getFile against a local HTTPS server,
 * GoogleStorageServer, which serves the same storage folder that the controller writes to. A file
 * is sent and then read back through the Google client, and the server's log shows this as a
 * download of the URL-encoded object name. A missing object must give false and a NOTFOUND line,
 * and a key file that does not exist must give false.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stubs.GoogleStorageServer;
import com.lanteza.wms.stubs.StartFixture;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoogleCloudStorageTest
{
	@TempDir
	Path dir;

	/**
	 * Builds a controller for bucket b whose credentials come from keyFile, so one test can make
	 * both a working controller and one without a usable key.
	 */
	PushPublishCloudStorageControllerGCS2 controller(String keyFile)
	{
		WMSProperties props = new WMSProperties();
		props.setProperty("storageDir", dir.resolve("storage").toString());
		props.setProperty("bucketName", "b");
		props.setProperty("projectID", "stand-in");
		props.setProperty("authenticationFile", keyFile);
		props.setProperty("host", "cdn");
		props.setProperty("prefix", "p");
		PushPublishCloudStorageControllerGCS2 controller = new PushPublishCloudStorageControllerGCS2();
		controller.init(props, false);
		return controller;
	}

	@Test
	void getFileReadsThroughGoogleClient() throws Throwable
	{
		// The server starts before any controller is built and is stopped in finally, so a failed
		// assertion still shuts it down.
		HttpsServer server = GoogleStorageServer.start(dir.resolve("storage").toString(), "target/gcs/server.p12");
		try
		{
			PushPublishCloudStorageControllerGCS2 controller = controller("target/gcs/service-account.json");
			byte[] data = {4, 5, 6, 7};
			assertTrue(controller.sendFile("g/hls/a.m3u8", data, "application/vnd.apple.mpegurl").success);
			String local = dir.resolve("a.m3u8").toString();
			String log = StartFixture.captureOut(() -> assertTrue(controller.getFile("g/hls/a.m3u8", local)));
			// The object name g/hls/a.m3u8 travels as one path segment, with each '/' encoded as
			// %2F.
			assertTrue(log.contains("GoogleStorageServer: GET /download/storage/v1/b/b/o/g%2Fhls%2Fa.m3u8"), log);
			assertArrayEquals(data, Files.readAllBytes(Path.of(local)));

			log = StartFixture.captureOut(() -> assertFalse(controller.getFile("g/hls/missing.m3u8", local)));
			assertTrue(log.contains("g/hls/missing.m3u8:NOTFOUND"), log);

			// no key: the GoogleCloud2 provider is not ready and the old one answers no GET
			assertFalse(controller(dir.resolve("none.json").toString()).getFile("g/hls/a.m3u8", local));
		}
		finally
		{
			server.stop(0);
		}
	}
}
