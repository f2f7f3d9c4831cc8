package com.alvoria.mili.chat.network;

/**
 * HTTP method
 */
public enum HttpMethod {
	/**
	 * Printable HTTP methods' names
	 */
	GET, POST;
}
