/*
 * A global gateway filter that copies each incoming request through a builder. RouteUtil adds
 * headers to that builder from the request, the caller's IP and the gateway's route properties,
 * and the rebuilt request is then sent down the chain.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.cloud.gateway.utils.RouteUtil;

import javax.annotation.Resource;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 为转发的请求添加网关请求头
 */
@Component
public class GatewayHeaderFilter implements GlobalFilter, Ordered {

	@Resource
	private GatewayProperties properties;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpRequest.Builder builder = request.mutate();
		RouteUtil.addHeaders(request, request.getRemoteAddress().getAddress().getHostAddress(), builder);
		RouteUtil.addRouteHeader(properties, exchange, builder);
		// Only the rebuilt exchange carries the added headers; passing the original exchange would
		// forward the request without them.
		return chain.filter(exchange.mutate().request(builder.build()).build());
	}

	@Override
	public int getOrder() {
		// Order 0 among global filters; filters with lower values run before this one.
		return 0;
	}
}
