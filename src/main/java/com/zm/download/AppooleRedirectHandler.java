package com.zm.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * Turns automatic redirects off: the callers read the Location header and follow it by hand.
 */
public class AppooleRedirectHandler implements RedirectHandler {
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) {
		return null;
	}
}
