/*
 * Keeps WebSocket routes in step with instances of the socket provider service. Each call asks
 * every such instance for its route details, writes a route and records the health URL per route
 * ID. It then sweeps every route whose ID starts with ws- and removes those whose health check
 * does not report UP. The failure counter and health URL map are static, so they persist across
 * heartbeats and are shared by all callers.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

public class SocketRouteUtil {
	private final static Logger logger = LoggerFactory.getLogger(SocketRouteUtil.class);

	private final static String SOCKET_ROUTER_PREFIX = "ws-";

	/**
	 * Consecutive failure counts per probe URL, throttled as in DynamicRouteUtil: after five
	 * failures the URL is skipped until its count passes 100, then it is retried from a fresh
	 * count.
	 */
	private final static Map<String, Integer> failureMap = Maps.newConcurrentMap();
	
	/**
	 * 添加套接字路由<br>
	 * <br>
	 * 操作步骤： <br>
	 * <ol>
	 * <li>调用 /socket/ws/url/local 来获取当前服务的WebSocket路由信息。</li>
	 * <li>按返回的路由ID、URI和路径添加路由。</li>
	 * <li> 检测心跳，如果无心跳则删除路由。<br> <br>
	 * </ol>
	 * @param discoveryClient
	 * @param socketProviderId
	 * @param routeDefinitionWriter
	 * @param publisher
	 * @param source
	 * @param properties
	 */
	public static void addSocketRouter(DiscoveryClient discoveryClient, String socketProviderId, RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties) {
		List<String> socketRouterIds = new ArrayList<>();
		
		List<String> services = discoveryClient.getServices();
		StringBuilder urlBuilder = new StringBuilder();
		Header header = new BasicHeader("X-Authorization-inner", SecrectUtil.getInnerSecretValue());
		for (String service : services) {
			List<ServiceInstance> instances = discoveryClient.getInstances(service);
			for (ServiceInstance instance : instances) {
				if (socketProviderId.equals(instance.getServiceId())) {
					urlBuilder.setLength(0);
					urlBuilder.append("http://")//
					.append(instance.getHost())//
					.append(":")//
					.append(instance.getPort())//
					.append("/socket/ws/url/local");
					int failureCount = failureMap.getOrDefault(urlBuilder.toString(), 0);
					if (failureCount >= 5 && failureCount <= 100) {
						failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
						continue;
					} else if (failureCount > 100) {
						failureMap.remove(urlBuilder.toString());
					}
					try {
						String data = ApacheHttpClient.doGet(urlBuilder.toString(), null, header);
						@SuppressWarnings("unchecked")
						Map<String, Object> urlData = JacksonUtil.getDTO(data, Map.class);
						// The reply must carry the path in data and a variables map holding id,
						// uri and optionally healthUri. The route is written with these values as
						// given, so the returned ID alone decides whether the later sweep treats
						// it as a socket route.
						if (BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))) {
							String path = (String) urlData.get("data");
							@SuppressWarnings("unchecked")
							Map<String, Object> variables = (Map<String, Object>) urlData.get("variables");
							String id = (String) variables.get("id");
							socketRouterIds.add(id);
							String uri = (String) variables.get("uri");

							String healthUri = (String) variables.get("healthUri");
							// Without a stored health URL, a route whose ID starts with ws- counts
							// as having no heartbeat in the sweep at the end of this method.
							if (StringUtil.isNotBlank(healthUri)) {
								socketHealthUriMap.put(id, healthUri);
							}
							
							RouteUtil.writeRouter(routeDefinitionWriter, publisher, source, properties, id, uri, path);
							
							failureMap.remove(urlBuilder.toString());
						}
					} catch (Exception e) {
						failureMap.put(urlBuilder.toString(), failureMap.getOrDefault(urlBuilder.toString(), 0) + 1);
						if (logger.isErrorEnabled()) {
							logger.error("{}", e.getMessage(), e);
						}
					}
				}
			}
		}
		
		// The sweep runs on every call, even when no socket provider instance was found or every
		// probe was skipped.
		deleteSocketRouter(routeDefinitionWriter, publisher, source, properties);
	}

	/**
	 * 删除WS的路由
	 * 
	 * @param routeDefinitionWriter
	 * @param publisher
	 * @param source
	 * @param properties
	 */
	private static void deleteSocketRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties) {
		// Walks the live properties list. Each matching route is first deleted through RouteUtil,
		// whose hasRouter check needs the entry still listed, and only then removed through the
		// iterator. Every route whose ID starts with ws- is checked, whichever code added it.
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		
		Iterator<RouteDefinition> it =  routeDefinitions.iterator();
		
		while (it.hasNext()) {
			RouteDefinition r = it.next();
			if (r.getId().startsWith(SOCKET_ROUTER_PREFIX) && hasNoHeartbeat(r)) {
				RouteUtil.deleteRouter(routeDefinitionWriter, publisher, source, properties, r.getId());
				it.remove();
			}
		}
	}

	/**
	 * Route ID to health URL, filled by addSocketRouter and cleared when a check fails, so a
	 * failed route needs a fresh probe reply before it can pass again.
	 */
	private static Map<String, String> socketHealthUriMap = Maps.newConcurrentMap();

	/**
	 * Returns true, meaning delete, when no health URL is known, when the reply parses to an empty
	 * map, or when its status is not UP ignoring case; only a status of UP in any case keeps the
	 * route.
	 */
	private static boolean hasNoHeartbeat(RouteDefinition r) {
		String healthUri = socketHealthUriMap.get(r.getId());
		if (StringUtil.isBlank(healthUri)) {
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service uri is null!", r.getId());
			}
			return true;
		}

		Header header = new BasicHeader("X-Authorization-inner", SecrectUtil.getInnerSecretValue());
		String data = ApacheHttpClient.doGet(healthUri, null, header);
		@SuppressWarnings("unchecked")
		Map<String, Object> dataMap = JacksonUtil.getDTO(data, Map.class);
		if (BeanUtils.isEmpty(dataMap)) {
			socketHealthUriMap.remove(r.getId());
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service connecnt fail!", r.getId());
			}
			return true;
		}
		String status = (String) dataMap.get("status");
		if (!"UP".equalsIgnoreCase(status)) {
			socketHealthUriMap.remove(r.getId());
			if (logger.isWarnEnabled()) {
				logger.warn("delete routeDefinition id => {} of service not up!", r.getId());
			}
			return true;
		}
		return false;
	}
}
