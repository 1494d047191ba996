/*
 * Sends GET requests through one shared default Apache HttpClient. The URI is built from a base
 * URL plus optional query parameters, and the body comes back as UTF-8 text.
 */
package com.lc.ibps.components.httpclient.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClient {
	private final static Logger logger = LoggerFactory.getLogger(ApacheHttpClient.class);

	private final static CloseableHttpClient httpClient = HttpClients.createDefault();

	/**
	 * GET请求，返回响应内容；服务无法连接时返回null。
	 * 
	 * @param url
	 * @param params 查询参数，可为null
	 * @param headers 请求头
	 */
	public static String doGet(String url, Map<String, String> params, Header... headers) {
		try {
			URIBuilder uriBuilder = new URIBuilder(url);
			if (params != null) {
				params.forEach(uriBuilder::addParameter);
			}
			HttpGet get = new HttpGet(uriBuilder.build());
			// An empty headers array adds none beyond the client's own defaults.
			get.setHeaders(headers);
			// Try-with-resources closes the response even if reading fails. The status code is not
			// checked, so an error page also comes back as text.
			try (CloseableHttpResponse response = httpClient.execute(get)) {
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (IOException | URISyntaxException e) {
			// A malformed URL or an I/O failure such as a refused connection is logged with the
			// URL and gives null instead of an exception.
			logger.warn("GET {} failed: {}", url, e.getMessage());
			return null;
		}
	}
}
