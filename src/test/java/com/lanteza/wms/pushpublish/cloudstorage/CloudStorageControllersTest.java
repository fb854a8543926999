/*
 * Runs the same send, get and delete round trip against the S3 and Oracle Cloud controllers, each
 * set to keep its objects under a local storage folder where StartFixture.object can find them. It
 * checks that the playback URL is built from host, playbackSSL and prefix, and that upload paths
 * containing ".." land at a cleaned path. It checks that a missing file gives false and an INFO
 * line ending in NOTFOUND, and that a delete is logged and removes the object.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stubs.StartFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudStorageControllersTest
{
	@TempDir
	Path dir;

	@Test
	void sendGetAndDeleteThroughS3AndOracleCloud() throws Throwable
	{
		// Both controllers must also implement IPushPublishCloudStorageController2, because
		// getFile is reached only through the cast below.
		for (PushPublishCloudStorageControllerBase controller : new PushPublishCloudStorageControllerBase[] {new PushPublishCloudStorageControllerS32(), new PushPublishCloudStorageControllerOracleCloud2()})
		{
			WMSProperties props = new WMSProperties();
			props.setProperty("storageDir", dir.resolve("storage").toString());
			props.setProperty("bucketName", "b");
			props.setProperty("host", "cdn");
			props.setProperty("playbackSSL", "false");
			props.setProperty("prefix", "p");
			controller.init(props, false);
			IPushPublishCloudStorageController2 controller2 = (IPushPublishCloudStorageController2)controller;
			// With playbackSSL false the scheme is http, and the prefix p follows the host cdn;
			// the bucket name b does not appear in the URL.
			assertEquals("http://cdn/p", controller.getBucketPlaybackURL());

			byte[] data = {1, 2, 3};
			// The path g/../x/a.ts is stored at g/x/a.ts: the "../" segment is removed, not
			// resolved against g, which would give x/a.ts.
			assertTrue(controller.sendFile("g/../x/a.ts", data, "video/MP2T").success);
			assertArrayEquals(data, Files.readAllBytes(StartFixture.object(dir, "g/x/a.ts")));
			// a "../" left by taking one out is taken out too
			assertTrue(controller.sendFile("g/....//x/b.ts", data, "video/MP2T").success);
			assertArrayEquals(data, Files.readAllBytes(StartFixture.object(dir, "g/x/b.ts")));
			String local = dir.resolve("a.ts").toString();
			assertTrue(controller2.getFile("g/x/a.ts", local));
			assertArrayEquals(data, Files.readAllBytes(Path.of(local)));

			// captureOut returns what the call printed, so the assertion can look for the logger's
			// INFO line.
			String log = StartFixture.captureOut(() -> assertFalse(controller2.getFile("g/x/missing.ts", local)));
			assertTrue(log.lines().anyMatch(line -> line.startsWith("INFO") && line.endsWith("g/x/missing.ts:NOTFOUND")), log);

			// deleteFile must both log the path and remove the stored object.
			log = StartFixture.captureOut(() -> controller.deleteFile("g/x/a.ts"));
			assertTrue(log.contains("Deleting file:g/x/a.ts"), log);
			assertFalse(Files.exists(StartFixture.object(dir, "g/x/a.ts")));
		}
	}
}
