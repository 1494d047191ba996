/*
 * Turns each discovery heartbeat into gateway route upkeep: it first syncs WebSocket routes from
 * the socket provider, then adds load-balanced routes for the other registered services. Settings
 * are read once from the Environment in the constructor. The discovery client, route writer and
 * gateway properties are injected as resources, and the event publisher comes through the Aware
 * callback, so all of them must be set before the first heartbeat arrives.
 */
package com.lc.ibps.cloud.gateway.listener;

import com.lc.ibps.cloud.gateway.utils.DynamicRouteUtil;
import com.lc.ibps.cloud.gateway.utils.SocketRouteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

public class HeartbeatEventListener implements ApplicationListener<HeartbeatEvent>, ApplicationEventPublisherAware {

    @Resource
    private GatewayProperties properties;

    @Resource
    private DiscoveryClient discoveryClient;

    @Resource
    private RouteDefinitionWriter routeDefinitionWriter;

    private ApplicationEventPublisher publisher;

    private Environment env;

    /**
     * Reads settings once; when discovery.client.excludes is unset the list becomes consul and
     * eureka. Names are split on commas without trimming, so a value like "consul, eureka" keeps a
     * leading space on the second name.
     */
    public HeartbeatEventListener(Environment env) {
        this.env = env;
        this.providerId = this.env.getProperty("spring.application.name");
        this.socketProviderId = this.env.getProperty("com.lc.ibps.socket.provider.id", "ibps-platform-provider");
        List<String> excludes = Arrays.asList(this.env.getProperty("discovery.client.excludes", "consul,eureka").split(","));
        // The excludes list already exists at this point because field initializers run before the
        // constructor body.
        this.excludes.addAll(excludes);
    }

    /**
     * 当前项目的服务名
     */
    private final String providerId;

    /**
     * Socket服务ID
     */
    private final String socketProviderId;

    /**
     * 排除的服务ID，这些服务不添加动态路由
     */
    private final List<String> excludes = new ArrayList<>();

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * The listener itself is passed as the source of every RefreshRoutesEvent the helpers publish.
     * The dynamic pass does not skip the socket provider service unless it is listed in excludes.
     */
    @Override
    public void onApplicationEvent(HeartbeatEvent e) {
        //添加Socket服务的路由
        SocketRouteUtil.addSocketRouter(discoveryClient, socketProviderId, routeDefinitionWriter, publisher, this, properties);
        //为其余已注册的服务添加动态路由
        DynamicRouteUtil.addDynamicRouter(discoveryClient, excludes, providerId, routeDefinitionWriter, publisher, this, properties);
    }



}
