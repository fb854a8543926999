/*
 * Parses an M3U8 playlist line by line into a PlaylistModel. Tag lines go to the ITagReader
 * registered for their key, other kept lines become URI tags, and a PlaylistValidator checks the
 * finished model. Each reader gets the context string and debug settings only when addTagReader
 * registers it, so set them before init. The InputStream overload closes the stream and turns any
 * exception into null. The BufferedReader overloads leave closing to the caller and let read
 * errors propagate.
 */
package com.lanteza.wms.manifest.reader.m3u8;

import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelURI;
import com.lanteza.wms.manifest.reader.ManifestReader;
import com.lanteza.wms.manifest.reader.m3u8.tag.ITagReader;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderAllowCache;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderByteRange;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDiscontinuity;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDiscontinuitySequence;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderEndList;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIFrameStreamInf;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIFramesOnly;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderINF;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIndependentSegments;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderKey;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderM3U;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMap;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMedia;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMediaSequence;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPlaylistType;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderProgramDateTime;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderSessionData;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderSessionKey;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderStart;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderStreamInf;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderTargetDuration;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderUnknown;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderUtils;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderVersion;
import com.lanteza.wms.manifest.validator.m3u8.PlaylistValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class PlaylistReader2 extends ManifestReader {
	private String contextStr = "inputStream";
	/**
	 * Keyed by getTag(), so a second reader with the same key replaces the first. A reader stored
	 * under the null key, which HashMap allows, is the fallback in getTagReader.
	 */
	private Map<String, ITagReader> tagReaders = new HashMap<String, ITagReader>();
	private boolean tagReadersDebugEnabled = false;
	
	public void init() 
	{
		addTagReader(new TagReaderM3U());
		addTagReader(new TagReaderVersion());
		addTagReader(new TagReaderStart());
		addTagReader(new TagReaderIndependentSegments());
		addTagReader(new TagReaderMedia());
		addTagReader(new TagReaderSessionData());
		addTagReader(new TagReaderSessionKey());
		addTagReader(new TagReaderStreamInf());
		addTagReader(new TagReaderIFrameStreamInf());
		addTagReader(new TagReaderPlaylistType());
		addTagReader(new TagReaderTargetDuration());
		addTagReader(new TagReaderMediaSequence());
		addTagReader(new TagReaderIFramesOnly());
		addTagReader(new TagReaderAllowCache());
		addTagReader(new TagReaderEndList());
		addTagReader(new TagReaderDiscontinuitySequence());
		addTagReader(new TagReaderINF());
		addTagReader(new TagReaderByteRange());
		addTagReader(new TagReaderDiscontinuity());
		addTagReader(new TagReaderKey());
		addTagReader(new TagReaderMap());
		addTagReader(new TagReaderProgramDateTime());		
	}
	
	public String getContextStr() {
		return this.contextStr;
	}	
	
	public void setContextStr(String context) {
		this.contextStr = context;
	}
	
	/**
	 * A null result can mean an exception, a parse failure or a rejected model, and the caller
	 * cannot tell which. InputStreamReader decodes with the platform default charset, and closing
	 * the BufferedReader also closes the stream.
	 */
	public PlaylistModel parsePlaylist(InputStream in) {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			return parsePlaylist(reader);
		} catch (Exception e) {
			logError("parsePlaylist", "Unable to parse playlist. ", e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					logWarn("parsePlaylist", "Error closing inputstream");
				}
		}
		
		return null;
	}
	
	public PlaylistModel parsePlaylist(BufferedReader reader) throws IOException
	{
		return parsePlaylist(reader, false);
	}
	
	/**
	 * Returns null as soon as a tag reader fails or a non-tag line is not a valid URI, and
	 * everything parsed so far is dropped. With parseComments false, comment lines are skipped
	 * before tag detection. With it true, non-tag lines starting with '#' go to a
	 * TagReaderUnknown, and a failure there only logs a warning.
	 */
	public PlaylistModel parsePlaylist(BufferedReader reader, boolean parseComments) throws IOException 
	{		
		PlaylistModel playlist = new PlaylistModel();
		playlist.setContextStr(getContextStr());
		playlist.setDebugLog(getDebugLog());
		playlist.setUseSystemOut(usingSystemOut());
		
		String line = null;
		ITagReader tagReader;
		String tagKey;
		TagModelURI tag;

		logDebug("parsePlaylist", "Reading playlist");

		// Tag readers receive this same BufferedReader, so any line a reader consumes is not seen
		// again by this loop.
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			
			if (!parseComments && TagReaderUtils.isComment(line))
				continue;

			// Received tag
			if (TagReaderUtils.isTag(line)) {
				tagKey = TagReaderUtils.getTagKey(line);
				tagReader = getTagReader(tagKey);
				if (tagReader == null)
				{
					// Used only when neither the key nor the null-key fallback has a reader. This
					// new instance skips propagateDebug, so it lacks the context string and debug
					// flags.
					tagReader = new TagReaderUnknown(); // unknown tag
				}

				if (!tagReader.parseTag(line, reader, playlist))
					return null;
			}
			else if(parseComments && line.startsWith("#"))
			{
				tagReader = new TagReaderUnknown(); // comment
				if (!tagReader.parseTag(line, reader, playlist)) {
					logWarn("parsePlaylist:comment", "failed");
				}
			}
			// Received URI
			else {
				// Every other line is stored as a URI tag. Relative references such as 'seg1.ts'
				// are accepted, and one malformed line aborts the whole parse.
				tag = new TagModelURI();

				try {
					tag.setUri(new URI(line));
				} catch (URISyntaxException e) {
					logError("parsePlaylist", "Invalid URI '" + line + "'", e);
					return null;
				}

				playlist.addTag(tag);
			}
		}

		// Validate the playlist
		PlaylistValidator validator = new PlaylistValidator(getContextStr());
		if (!validator.validate(playlist))
			return null;

		return playlist;
	}
	
	/**
	 * Copies the current settings into the reader, so later changes to them do not reach it.
	 */
	public void addTagReader(ITagReader reader) {
		logDebug("addTagParser", "Adding reader for : " + reader.getTag());
		propagateDebug(reader);
		tagReaders.put(reader.getTag(), reader);
	}
	
	/**
	 * Returns the previous flag and affects only readers added after this call.
	 */
	public boolean setDebugTagReaders(boolean enabled)
	{
		boolean old = tagReadersDebugEnabled;
		tagReadersDebugEnabled = enabled;
		return old;
	}
	
	public boolean getDebugTagReaders()
	{
		return tagReadersDebugEnabled;
	}
	
	private ITagReader getTagReader(String key) {
		ITagReader retVal = tagReaders.get(key);
		if(retVal == null)
			retVal = tagReaders.get(null); // default tag reader for unknown tags
		return retVal;
	}
	
	private void propagateDebug(ITagReader reader)
	{
		reader.setContextStr(contextStr);
		reader.setDebugLogEnabled(tagReadersDebugEnabled);
		reader.setUseSystemOut(usingSystemOut());
	}
}
