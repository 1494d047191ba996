package com.lc.ibps.cloud.gateway.utils;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;

public class DynamicRouteUtil {
	private final static Logger logger = LoggerFactory.getLogger(DynamicRouteUtil.class);

	/**
	 * Maps each probe URL to its consecutive failure count across calls and threads; an entry is
	 * cleared by a successful route write or when its skip window ends.
	 */
	private final static Map<String, Integer> failureMap = Maps.newConcurrentMap();

	/**
	 * 添加动态路由 各个微服务提供了/gateway/dynamic/route接口，用于获取该服务的路由前缀。<br>
	 * <br>
	 * <ol>
	 * <li>调用各服务实例的 /gateway/dynamic/route 接口获取路由前缀。</li>
	 * <li>以返回的路由前缀添加指向原服务（格式为: lb://provider_id）的动态路由。</li>
	 * </ol>
	 * 连续失败5次的地址会被暂时跳过。<br>
	 * 
	 * @param discoveryClient
	 * @param excludes  需要排除的服务名(例如：consul、eureka等)。
	 * @param currentProviderId
	 * @param routeDefinitionWriter
	 * @param publisher
	 * @param source
	 * @param properties
	 */
	public static void addDynamicRouter(DiscoveryClient discoveryClient, List<String> excludes, String currentProviderId, RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties) {
		List<String> services = discoveryClient.getServices();

		StringBuilder urlBuilder = new StringBuilder();
		Header header = new BasicHeader("X-Authorization-inner", SecrectUtil.getInnerSecretValue());
		for (String service : services) {
			List<ServiceInstance> instances = discoveryClient.getInstances(service);
			for (ServiceInstance instance : instances) {
				String id = instance.getServiceId();
				// Skips the gateway's own service, excluded names and any service that already has
				// a route; hasRouter ignores case, so a listed route with ID SYS also blocks
				// service sys.
				if (currentProviderId.equals(id) // 当前项目工程
						|| excludes.contains(id) // excludes指定的服务
						|| RouteUtil.hasRouter(properties, id)) {
					continue;
				}
				urlBuilder.setLength(0);
				urlBuilder.append("http://")//
						.append(instance.getHost())//
						.append(":")//
						.append(instance.getPort())//
						.append("/gateway/dynamic/route");//
				int failureCount = failureMap.getOrDefault(urlBuilder.toString(), 0);
				// Throttle trace: five failures bring the count to 5, and the next 96 passes only
				// increment it (from 5 up to 101) and skip. On the pass where it reads 101, the
				// entry is removed and the probe runs again, so a further failure restarts the
				// count at 1.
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
					// Only a non-empty data value is used as the prefix; an empty reply neither
					// counts as a failure nor resets the count.
					if (BeanUtils.isNotEmpty(urlData) && BeanUtils.isNotEmpty(urlData.get("data"))) {
						String path = (String) urlData.get("data");
						String uri = "lb://" + id;
						// Several instances of one service reach this call, but writeRouter
						// returns early once that route ID is in the properties list.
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
}
