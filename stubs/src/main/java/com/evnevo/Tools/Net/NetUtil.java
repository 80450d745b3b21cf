// Stand-in for the maker's tool library (not served by any registry): HTTP GET through
// commons-httpclient 3.1, with conditional requests (ETag / Last-Modified). The JVM's
// http.proxyHost / http.proxyPort, when set, route every request through that proxy.
package com.evnevo.Tools.Net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class NetUtil {

	public static class StringHTTPResult {
		private final boolean bnNotChanged;
		private final String strData;
		private final String strETag;
		private final String strLastModified;

		StringHTTPResult(boolean bnNotChanged, String strData, String strETag, String strLastModified) {
			this.bnNotChanged = bnNotChanged;
			this.strData = strData;
			this.strETag = strETag;
			this.strLastModified = strLastModified;
		}

		public boolean isNotChanged() { return bnNotChanged; }
		public String getData() { return strData; }
		public String getETag() { return strETag; }
		public String getLastModified() { return strLastModified; }
	}

	/** GETs strUrl as UTF-8 text; a 304 answer to the given ETag / Last-Modified is "not changed". */
	public static StringHTTPResult getResultExtend(String strUrl, String strETag, String strLastMod,
			int intTimeout) throws IOException {
		GetMethod get = execute(strUrl, intTimeout, strETag, strLastMod);
		try {
			if (get.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				return new StringHTTPResult(true, null, strETag, strLastMod);
			}
			return new StringHTTPResult(false, new String(get.getResponseBody(), "UTF-8"),
					headerValue(get, "ETag"), headerValue(get, "Last-Modified"));
		} finally {
			get.releaseConnection();
		}
	}

	/** GETs strUrl and returns its body; a 304 gives an empty stream. */
	public static InputStream getResultInputStream(String strUrl, int intTimeout, String strETag,
			String strLastMod) throws IOException {
		GetMethod get = execute(strUrl, intTimeout, strETag, strLastMod);
		try {
			return new java.io.ByteArrayInputStream(get.getStatusCode() == HttpStatus.SC_NOT_MODIFIED
					? new byte[0] : get.getResponseBody());
		} finally {
			get.releaseConnection();
		}
	}

	private static GetMethod execute(String strUrl, int intTimeout, String strETag, String strLastMod)
			throws IOException {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(intTimeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(intTimeout);
		String strProxyHost = System.getProperty("http.proxyHost");
		if (strProxyHost != null && strProxyHost.length() > 0) {
			client.getHostConfiguration().setProxy(strProxyHost,
					Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		GetMethod get = new GetMethod(strUrl);
		if (strETag != null) {
			get.setRequestHeader("If-None-Match", strETag);
		}
		if (strLastMod != null) {
			get.setRequestHeader("If-Modified-Since", strLastMod);
		}
		int intStatus = client.executeMethod(get);
		if (intStatus != HttpStatus.SC_OK && intStatus != HttpStatus.SC_NOT_MODIFIED) {
			get.releaseConnection();
			throw new HttpException("HTTP " + intStatus + " for " + strUrl);
		}
		return get;
	}

	private static String headerValue(GetMethod get, String strName) {
		Header header = get.getResponseHeader(strName);
		return header == null ? null : header.getValue();
	}
}
