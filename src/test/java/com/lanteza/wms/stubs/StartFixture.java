package com.lanteza.wms.stubs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.function.Executable;

/**
 * Settings files, segment files and log capture for running the start in a test's own folder.
 */
public class StartFixture
{
	public static final String HLS = "com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoCloudStorageHandler2";
	public static final String DASH = "com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashCloudStorageHandler2";
	public static final String S3 = "com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerS32";
	public static final String ORACLE = "com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerOracleCloud2";

	// group g, renditions 360p and 720p, bucket b under dir/storage; each extra is a key=value line
	public static String settings(Path dir, String handler, String controller, boolean relative, String... extra) throws Exception
	{
		String text = "handler=" + handler + "\nrenditions=360p,720p\nstreamStorageDir=" + dir.resolve("content") + "\nadaptiveGroup=g\nrelativePlaylists=" + relative
			+ "\ncloudStorageController=" + controller + "\ncloudstorage.storageDir=" + dir.resolve("storage") + "\ncloudstorage.bucketName=b\ncloudstorage.host=cdn\n" + String.join("\n", extra);
		return Files.writeString(dir.resolve("settings.properties"), text).toString();
	}

	// a segment file of random bytes, as FILE:DURATION
	public static String segment(Path dir, String name, int size, String duration) throws Exception
	{
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		return Files.write(dir.resolve(name), data) + ":" + duration;
	}

	public static Path object(Path dir, String name)
	{
		return dir.resolve("storage/b/" + name);
	}

	// what the call printed, the log included
	public static String captureOut(Executable call) throws Throwable
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try
		{
			call.execute();
		}
		finally
		{
			System.setOut(out);
		}
		out.print(captured);
		return captured.toString();
	}
}
