/*
 * Turns an XML file listing into a list of FileEntry objects, one per ALLFile element. The list is
 * created at document start. Each ALLFile start tag begins a new entry, and its NAME, FPATH, SIZE,
 * TIME, TIMECODE and ATTR children fill it. The ALLFile end tag appends the entry and clears the
 * reference.
 */
package com.dalrorio.camera.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileListParser {

	/**
	 * Every field keeps the raw element text without parsing it, so size and time are strings
	 * here.
	 */
	public class FileEntry {

		String name;
		String path;
		String size;
		String time;
		String timecode;
		String attr;

		public String getName(){
			return name;
		}
		
		public void setName(String name){
			this.name = name;
		}
		public void setPath(String path) {
			this.path = path;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public void setTimecode(String timecode) {
			this.timecode = timecode;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public void setAttr(String attr) {
			this.attr = attr;
		}
	}

	public List<FileEntry> parse(InputStream is) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int eventType = parser.getEventType();
		
		// XML tags
		String allFile = "ALLFile";
		String name = "NAME";
		String path = "FPATH";
		String size = "SIZE";
		String time = "TIME";
		String timecode = "TIMECODE";
		String attr = "ATTR";
		
		// The first event is always START_DOCUMENT, so a listing with no ALLFile elements returns
		// an empty list rather than null.
		List<FileEntry> list = null;
		FileEntry entry = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<>();
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals(allFile)) {
					entry = new FileEntry();
				} else if (parser.getName().equals(name)) {
					// Field tags are expected only inside an ALLFile element, the only place where
					// entry is non-null. If a tag repeats within one entry, the later text
					// overwrites the earlier.
					parser.next();
					entry.setName(parser.getText());
				} else if (parser.getName().equals(path)) {
					parser.next();
					entry.setPath(parser.getText());
				} else if (parser.getName().equals(size)) {
					parser.next();
					entry.setSize(parser.getText());
				} else if (parser.getName().equals(timecode)) {
					parser.next();
					entry.setTimecode(parser.getText());
				} else if (parser.getName().equals(time)) {
					parser.next();
					entry.setTime(parser.getText());
				} else if (parser.getName().equals(attr)) {
					parser.next();
					entry.setAttr(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals(allFile)) {
					list.add(entry);
					// The entry is reset after being added, so each list element is a distinct
					// object filled by exactly one ALLFile block.
					entry = null;
				}
				break;
			}
			eventType = parser.next();
		}
		return list;
	}
}
