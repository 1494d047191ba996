/*
 * Boots the gateway on a random port with ZooKeeper off and points Spring Cloud's simple discovery
 * at four in-process HTTP servers by service id. HeartbeatEvents are then published by hand. Each
 * test checks which routes appear in GatewayProperties, which requests reached which server, and
 * what WebTestClient gets back through the gateway. The servers, their answers and their call logs
 * are static, shared by all test methods and never reset, so one test's requests and changed
 * answers stay visible to the next.
 */
package com.lc.ibps.cloud.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * 启动网关的Spring上下文（关闭ZooKeeper），以简单服务发现指向测试内的HTTP服务，并发布心跳事件。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.cloud.zookeeper.enabled=false")
class HeartbeatEventListenerTest {

	/** 测试服务：路径 -> 应答内容，以及收到的请求 */
	static class Service {
		/**
		 * Answers are looked up by exact request path; a path with no entry gets an empty 200.
		 */
		final Map<String, String> answers = new ConcurrentHashMap<>();
		final List<HttpExchange> calls = new CopyOnWriteArrayList<>();
		final HttpServer server;

		Service() {
			try {
				// Port 0 lets the OS pick a free port, which uri() reads back; a backlog of 0
				// means the system default.
				server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", exchange -> {
				calls.add(exchange);
				byte[] body = answers.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
				// A length of -1 tells HttpServer that no body follows, so an unknown path yields
				// an empty 200; otherwise a fixed-length body is sent.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			// The servers start when the static fields below are initialised, before the Spring
			// context reads their URIs.
			server.start();
		}

		String uri() {
			return "http://localhost:" + server.getAddress().getPort();
		}

		List<String> paths() {
			return calls.stream().map(c -> c.getRequestURI().getPath()).toList();
		}
	}

	static final Service demo = new Service();
	static final Service notAsked = new Service();
	static final Service broken = new Service();
	static final Service socket = new Service();
	static final AtomicLong heartbeat = new AtomicLong();

	@DynamicPropertySource
	static void services(DynamicPropertyRegistry registry) {
		// This runs before the context starts, so these answers are what the gateway reads on the
		// first heartbeat. demo names prefix /demo, broken answers with text that is not JSON, and
		// socket describes a WebSocket route pointing back at itself with its own health URI.
		demo.answers.put("/gateway/dynamic/route", "{\"data\":\"/demo\"}");
		demo.answers.put("/hello", "hello");
		broken.answers.put("/gateway/dynamic/route", "<html>not json</html>");
		socket.answers.put("/socket/ws/url/local", "{\"data\":\"/ws\",\"variables\":{\"id\":\"ws-test\",\"uri\":\"" + socket.uri()
				+ "\",\"healthUri\":\"" + socket.uri() + "/health\"}}");
		socket.answers.put("/health", "{\"status\":\"UP\"}");
		String instances = "spring.cloud.discovery.client.simple.instances.";
		// The method references delay the URI lookup until Spring resolves the property.
		// ibps-gateway and eureka point at notAsked, which the first test expects never to be
		// called.
		registry.add(instances + "demo-service[0].uri", demo::uri);
		registry.add(instances + "ibps-gateway[0].uri", notAsked::uri);
		registry.add(instances + "eureka[0].uri", notAsked::uri);
		registry.add(instances + "broken-service[0].uri", broken::uri);
		registry.add(instances + "ibps-platform-provider[0].uri", socket::uri);
	}

	@Autowired
	ApplicationContext context;

	@Autowired
	GatewayProperties properties;

	@Autowired
	WebTestClient client;

	void heartbeat() {
		// Each event carries the next value of the shared counter (1, 2, 3 and so on) across all
		// tests.
		context.publishEvent(new HeartbeatEvent(this, heartbeat.incrementAndGet()));
	}

	@Test
	void dynamicRouteForwardsWithGatewayHeaders() {
		heartbeat();

		assertThat(properties.getRoutes()).anySatisfy(r -> {
			assertThat(r.getId()).isEqualTo("demo-service");
			assertThat(r.getUri()).hasToString("lb://demo-service");
			assertThat(r.getPredicates().get(0).getArgs()).containsValue("/demo/**");
			assertThat(r.getFilters().get(0).getName()).isEqualTo("StripPrefix");
			assertThat(r.getFilters().get(0).getArgs()).containsValue("1");
		});
		// The first request demo received is the route lookup, which must carry the inner secret
		// from configuration.
		assertThat(demo.calls.get(0).getRequestHeaders().getFirst("X-Authorization-inner")).isEqualTo("ibps-inner-secret");
		assertThat(notAsked.calls).isEmpty();

		client.post().uri("/demo/hello").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("hello");
		// The last call is the forwarded one. Its gateway headers must hold the gateway secret,
		// the caller's address, the lowercased method and the matched prefix.
		HttpExchange forwarded = demo.calls.get(demo.calls.size() - 1);
		assertThat(forwarded.getRequestURI().getPath()).isEqualTo("/hello");
		assertThat(forwarded.getRequestHeaders().getFirst("X-Authorization-gateway")).isEqualTo("ibps-gateway-secret");
		assertThat(forwarded.getRequestHeaders().getFirst("X-Authorization-client")).isEqualTo("127.0.0.1");
		assertThat(forwarded.getRequestHeaders().getFirst("X-Authorization-method")).isEqualTo("post");
		assertThat(forwarded.getRequestHeaders().getFirst("X-Authorization-api-prefix")).isEqualTo("/demo");
	}

	@Test
	void failingAddressIsSkippedAfterFiveFailuresThenTriedAfresh() {
		// Six heartbeats are expected to query broken only five times, so the sixth heartbeat
		// skips the address after its five failures.
		for (int i = 0; i < 6; i++) {
			heartbeat();
		}
		assertThat(broken.calls).hasSize(5);

		// Keep publishing heartbeats until broken is asked again, capped at 110 so the test cannot
		// loop forever; exactly one new call is expected.
		for (int i = 0; i < 110 && broken.calls.size() == 5; i++) {
			heartbeat();
		}
		assertThat(broken.calls).hasSize(6);
	}

	@Test
	void socketRouteIsAddedAndDeletedWhenHealthIsNotUp() {
		// The socket lookup returns id ws-test with health UP, so the route should exist and
		// /ws/info should reach socket as /info.
		heartbeat();
		assertThat(properties.getRoutes()).anyMatch(r -> r.getId().equals("ws-test"));
		client.get().uri("/ws/info").exchange().expectStatus().isOk();
		assertThat(socket.paths()).contains("/info");

		// A DOWN health answer on the next heartbeat should delete the route, so the same request
		// then gets 404. This answer stays in place for any later test.
		socket.answers.put("/health", "{\"status\":\"DOWN\"}");
		heartbeat();
		assertThat(properties.getRoutes()).noneMatch(r -> r.getId().equals("ws-test"));
		client.get().uri("/ws/info").exchange().expectStatus().isNotFound();
	}
}
