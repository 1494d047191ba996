/*
 * Helpers that stamp internal headers onto forwarded requests and add, remove and look up gateway
 * routes. Route changes go through the RouteDefinitionWriter as reactive pipelines that run only
 * when subscribed, and each success publishes a RefreshRoutesEvent. The gateway properties route
 * list is the local record that hasRouter consults: writeRouter appends to it on success, while
 * callers of deleteRouter must remove entries themselves.
 */
package com.lc.ibps.cloud.gateway.utils;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.util.Pair;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class RouteUtil {
	
	private final static Logger logger = LoggerFactory.getLogger(RouteUtil.class);

	/**
	 * Sets the gateway secret, the client IP supplied by the caller and the lower-cased HTTP
	 * method, e.g. GET is sent as get.
	 */
	public static void addHeaders(ServerHttpRequest request, String ip, ServerHttpRequest.Builder builder) {
		builder.header("X-Authorization-gateway", SecrectUtil.getGatewaySecretValue());
		// 客户端ip
		builder.header("X-Authorization-client", ip);
		// http method
		builder.header("X-Authorization-method", request.getMethodValue().toLowerCase());
	}

	/**
	 * 获取请求路由的路径前缀，并添加到请求头。
	 * <p>
	 * 例如：/sso
	 * </p>
	 * 
	 * @param properties
	 * @param exchange
	 * @param builder
	 */
	public static Pair<String, String> addRouteHeader(GatewayProperties properties, ServerWebExchange exchange, ServerHttpRequest.Builder builder) {
		// Finds the matched route's definition by ID in the properties list and takes the first
		// non-blank Path pattern stored under _genkey_0, the key Spring Cloud Gateway uses for the
		// first shortcut argument. Returns null when the ID has no definition in that list, and
		// then no prefix header is added.
		final String attributeName = ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR;
		Route gatewayRoute = exchange.getAttribute(attributeName);
		String routeId = gatewayRoute.getId();
		List<RouteDefinition> routeDefinitions = properties.getRoutes();
		RouteDefinition currentRouteDefinition = null;
		for (RouteDefinition routeDefinition : routeDefinitions) {
			if (routeDefinition.getId().equals(routeId)) {
				currentRouteDefinition = routeDefinition;
				break;
			}
		}
		if (Objects.isNull(currentRouteDefinition)) {
			return null;
		}
		String routeValue = "";
		List<PredicateDefinition> predicateDefinitions = currentRouteDefinition.getPredicates();
		for (PredicateDefinition predicateDefinition : predicateDefinitions) {
			if (!predicateDefinition.getName().equals("Path")) {
				continue;
			}
			Map<String, String> args = predicateDefinition.getArgs();
			String routeValue0 = args.get("_genkey_0");
			if (StringUtil.isNotBlank(routeValue0)) {
				routeValue = routeValue0;
				break;
			}
		}
		logger.debug("{}={}", attributeName, routeValue);
		routeValue = routeValue.replace("/\\?", "");
		logger.debug("{}={}", attributeName, routeValue);
		routeValue = routeValue.replace("/**", "");
		logger.debug("{}={}", attributeName, routeValue);
		routeValue = routeValue.replace("/*", "");
		logger.debug("{}={}", attributeName, routeValue);
		builder.header("X-Authorization-api-prefix", routeValue);
		return Pair.of(routeId, routeValue);
	}

	/**
	 * 路由请求转发
	 * 
	 * @param routeDefinitionWriter
	 * @param publisher
	 * @param source
	 * @param properties
	 * @param id  路由ID
	 * @param uri 需要路由转发到的目标服务的URI。格式：lb://provider_id
	 * @param pattern 路由转发前缀。例如：/sys
	 */
	public static void writeRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id, String uri, String pattern) {
		// Exits when a route with this ID, compared ignoring case, is already listed, so repeated
		// heartbeats do not save it again.
		if (hasRouter(properties, id)) {
			return;
		}
		RouteDefinition routeDefinition = new RouteDefinition();
		@SuppressWarnings("deprecation")
		Mono<RouteDefinition> route = Mono.defer(() -> {
			routeDefinition.setId(id);
			routeDefinition.setUri(URI.create(uri));

			List<PredicateDefinition> predicates = new ArrayList<>();
			PredicateDefinition predicate = new PredicateDefinition("Path=" + pattern + "/**");
			predicates.add(predicate);
			routeDefinition.setPredicates(predicates);

			List<FilterDefinition> filters = new ArrayList<>();
			// StripPrefix drops as many leading segments as the prefix has: "/sys".split("/") is
			// ["", "sys"], giving 1, and "/a/b" gives 2.
			int stripPrefix = pattern.split("/").length - 1;
			FilterDefinition filter = new FilterDefinition("StripPrefix=" + stripPrefix);
			filters.add(filter);
			routeDefinition.setFilters(filters);

			return Mono.just(routeDefinition);
		});

		Mono<ResponseEntity<Object>> responseMono = routeDefinitionWriter.save(route.map(r -> {
			r.setId(id);
			
			if (logger.isInfoEnabled()) {
				logger.info("save routeDefinition => {}", r);
			}
			return r;
		})).then(Mono.defer(() -> {
			Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.created(URI.create("/routes/" + id)).build());
			
			if (logger.isInfoEnabled()) {
				logger.info("created routeDefinition <<<");
			}
			return m;
		})).doOnSuccess(r -> {
			// Only after a successful save is the definition added to the properties list and a
			// route refresh published. A save error is logged and turned into a bad-request value,
			// so the exception does not reach the subscriber.
			properties.getRoutes().add(routeDefinition);
			publisher.publishEvent(new RefreshRoutesEvent(source));
			
			if (logger.isInfoEnabled()) {
				logger.info("add routeDefinition => {} successed", routeDefinition);
			}
		}).onErrorResume(t -> {
			Mono<ResponseEntity<Object>> m = Mono.just(ResponseEntity.badRequest().build());
			if (logger.isErrorEnabled()) {
				logger.error("error routeDefinition => {}", t.getMessage(), t);
			}
			return m;
		});
		// Nothing above runs until this subscribe call, and the method neither waits for the
		// outcome nor returns it.
		responseMono.subscribe();
	}

	public static void deleteRouter(RouteDefinitionWriter routeDefinitionWriter, ApplicationEventPublisher publisher, Object source, GatewayProperties properties, String id) {
		// Does nothing unless the ID is still in the properties list, which this method leaves
		// unchanged, so callers must remove their entry only after calling it.
		if (!hasRouter(properties, id)) {
			return;
		}
		Mono<ResponseEntity<Object>> mono = routeDefinitionWriter.delete(Mono.just(id))//
				.then(Mono.defer(() -> Mono.just(ResponseEntity.ok().build())))//
				.doOnSuccess(r -> {
					if (logger.isWarnEnabled()) {
						logger.warn("delete routeDefinition id => {}", id);
					}

					publisher.publishEvent(new RefreshRoutesEvent(source));
				})//
				.onErrorResume(t -> t instanceof NotFoundException, t -> Mono.just(ResponseEntity.notFound().build()));
		mono.subscribe();
	}

	public static boolean hasRouter(GatewayProperties properties, String id) {
		// Linear scan comparing IDs ignoring case, so sys and SYS count as the same route.
		for (RouteDefinition r : properties.getRoutes()) {
			if (r.getId().equalsIgnoreCase(id)) {
				
				if (logger.isDebugEnabled()) {
					logger.debug("routeDefinition id {} has exsit", id);
				}
				return true;
			}
		}
		return false;
	}
}
