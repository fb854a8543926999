/*
 * Publishes two chunks through the DASH cloud-storage handler with the Oracle controller, then
 * parses the uploaded manifest.mpd. It checks that every SegmentURL, resolved against the
 * manifest's own location and its BaseURL, names a chunk that exists in storage. This runs three
 * times: with uptimeId u1, without an uptimeId (where the folder must be named unknown), and with
 * relative playlists.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import static com.lanteza.wms.stubs.StartFixture.DASH;
import static com.lanteza.wms.stubs.StartFixture.ORACLE;
import static com.lanteza.wms.stubs.StartFixture.object;
import static com.lanteza.wms.stubs.StartFixture.segment;
import static com.lanteza.wms.stubs.StartFixture.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.stubs.Start;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PushPublishHTTPMPEGDashCloudStorageHandler2Test
{
	@TempDir
	Path dir;

	@Test
	void manifestEntriesNameTheUploadedChunks() throws Exception
	{
		// with relative playlists too, the chunks go where the base URL points
		for (String runName : new String[] {"u1", "unknown", "relative"})
		{
			String uptimeId = runName.equals("unknown") ? runName : "u1";
			Path run = Files.createDirectories(dir.resolve(runName));
			// Only the "relative" run passes true, and only the "unknown" run leaves out the
			// uptimeId setting.
			String settings = settings(run, DASH, ORACLE, runName.equals("relative"), uptimeId.equals("u1") ? "cloudstorage.uptimeId=u1" : "");
			Start.main(new String[] {settings, segment(run, "c0", 500, "0.1"), segment(run, "c1", 600, "0.1")});

			Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(object(run, "g/dash/live/manifest.mpd").toFile());
			String baseURL = manifest.getElementsByTagName("BaseURL").item(0).getTextContent();
			assertEquals("../" + uptimeId + "/", baseURL);
			NodeList entries = manifest.getElementsByTagName("SegmentURL");
			// Two chunks for each of two renditions give four SegmentURL entries.
			assertEquals(4, entries.getLength());
			for (int i = 0; i < entries.getLength(); i++)
			{
				// For example, ../u1/ resolved against g/dash/live/manifest.mpd gives g/dash/u1/,
				// and a media value of 360p/x/chunk_0.m4s then gives g/dash/u1/360p/x/chunk_0.m4s.
				String name = URI.create("g/dash/live/manifest.mpd").resolve(baseURL).resolve(((Element)entries.item(i)).getAttribute("media")).toString();
				assertTrue(name.matches("g/dash/" + uptimeId + "/(360p|720p)/\\w+/chunk_[01]\\.m4s"), name);
				assertTrue(Files.exists(object(run, name)), name);
			}
		}
	}
}
