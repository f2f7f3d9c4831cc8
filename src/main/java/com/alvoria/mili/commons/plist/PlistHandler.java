package com.alvoria.mili.commons.plist;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * SAX handler for a property list: an array becomes an ArrayList, a dict a HashMap (key to value),
 * a string a String. getArrayResult gives the outermost array.
 */
public class PlistHandler extends DefaultHandler {
	private Stack<Object> containers = new Stack<Object>();
	private Object result;
	private String key;
	private StringBuilder text = new StringBuilder();

	public Object getArrayResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (qName.equals(PlistConstants.TAG_ARRAY))
			begin(new ArrayList<Object>());
		else if (qName.equals(PlistConstants.TAG_DICT))
			begin(new HashMap<String, Object>());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals(PlistConstants.TAG_ARRAY) || qName.equals(PlistConstants.TAG_DICT))
			containers.pop();
		else if (qName.equals(PlistConstants.TAG_KEY))
			key = text.toString();
		else if (qName.equals(PlistConstants.TAG_STRING))
			add(text.toString());
	}

	private void begin(Object container) {
		if (containers.isEmpty())
			result = container;
		else
			add(container);
		containers.push(container);
	}

	@SuppressWarnings("unchecked")
	private void add(Object value) {
		Object parent = containers.peek();
		if (parent instanceof ArrayList)
			((ArrayList<Object>) parent).add(value);
		else
			((HashMap<String, Object>) parent).put(key, value);
	}
}
