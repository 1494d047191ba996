/*
 * Spring calls setEnvironment when it creates this bean, which GatewayApplication imports. The
 * static getters need that call to have happened first, and they return null for a property that
 * is not set.
 */
package com.lc.ibps.cloud.utils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * 网关与各服务共享的密钥，读取配置 com.lc.ibps.secret.inner 和 com.lc.ibps.secret.gateway。
 */
public class SecrectUtil implements EnvironmentAware {

	private static Environment env;

	@Override
	public void setEnvironment(Environment environment) {
		env = environment;
	}

	public static String getInnerSecretValue() {
		return env.getProperty("com.lc.ibps.secret.inner");
	}

	public static String getGatewaySecretValue() {
		return env.getProperty("com.lc.ibps.secret.gateway");
	}
}
