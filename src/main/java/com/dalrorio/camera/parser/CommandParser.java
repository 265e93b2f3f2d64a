/*
 * Reads one XML response into a Command holding the text of its Cmd, Status, Value and String
 * elements. A fresh Command is made at document start and again at each Function start tag, and
 * the first Function end tag returns it, so later Function blocks are never read.
 */
package com.dalrorio.camera.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommandParser {
	
	/**
	 * Mutable holder filled by parse; a field stays null when the response omits its element.
	 */
	public class Command {
		
		private String cmd;
		private String status;
		private String value;
		private String string;
		
		public Command() {
			
		}
		
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		
		public void setString(String s) {
			this.string = s;
		}
		
		public String getString() {
			return string;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public String getStatus() {
			return status;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	public Command parse(InputStream is) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// Right after setInput the current event is START_DOCUMENT, so the first loop pass creates
		// a Command before any setter runs.
		parser.setInput(is, "UTF-8");
		int eventType = parser.getEventType();
		
		// XML tags
		String function = "Function";
		String cmd = "Cmd";
		String status = "Status";
		String value = "Value";
		String string = "String";
		
		Command command = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				command = new Command();
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals(function)) {
					command = new Command();
				} else if (parser.getName().equals(cmd)) {
					// Moves from the start tag to its text. For an empty element this reaches the
					// end tag, whose text is null, and that end tag is consumed here instead of by
					// the loop.
					parser.next();
					command.setCmd(parser.getText());
				} else if (parser.getName().equals(status)) {
					parser.next();
					command.setStatus(parser.getText());
				} else if (parser.getName().equals(value)) {
					parser.next();
					command.setValue(parser.getText());
				} else if (parser.getName().equals(string)) {
					parser.next();
					command.setString(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals(function)) {
					return command;
				}
				break;
			}
			eventType = parser.next();
		}
		// Reached only when no Function end tag occurs; returns the top-level fields read, or an
		// empty Command.
		return command;
	}
}
