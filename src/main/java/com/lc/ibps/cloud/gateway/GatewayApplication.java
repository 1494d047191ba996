/*
 * Starts the gateway as a Spring Boot application and imports SecrectUtil so that its static
 * secret getters receive the environment. It also registers a HeartbeatEventListener, which is
 * built with the Spring Environment.
 */
package com.lc.ibps.cloud.gateway;

import com.lc.ibps.cloud.gateway.listener.HeartbeatEventListener;
import com.lc.ibps.cloud.utils.SecrectUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

@SpringBootApplication
@Import(SecrectUtil.class)
public class GatewayApplication {

	public static void main(String[] args) {
		SpringApplication.run(GatewayApplication.class, args);
	}

	@Bean
	public HeartbeatEventListener heartbeatEventListener(Environment env) {
		return new HeartbeatEventListener(env);
	}
}
