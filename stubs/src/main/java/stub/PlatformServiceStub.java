/*
 * Stand-in for the IBPS platform's microservices, which can't be had here. It registers in ZooKeeper under its
 * spring.application.name and answers only what the gateway calls: its route prefix, its WebSocket route and its
 * health; any other GET echoes the path and the X-Authorization-* headers it received.
 */
package stub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class PlatformServiceStub {

	@Value("${spring.application.name}")
	private String name;

	@Value("${stub.route-prefix}")
	private String routePrefix;

	@Value("${stub.socket-path}")
	private String socketPath;

	@Value("${com.lc.ibps.secret.inner}")
	private String innerSecret;

	public static void main(String[] args) {
		SpringApplication.run(PlatformServiceStub.class, args);
	}

	@GetMapping("/gateway/dynamic/route")
	public ResponseEntity<Map<String, Object>> route(@RequestHeader(value = "X-Authorization-inner", required = false) String secret) {
		return inner(secret, Map.of("data", routePrefix));
	}

	@GetMapping("/socket/ws/url/local")
	public ResponseEntity<Map<String, Object>> socket(@RequestHeader(value = "X-Authorization-inner", required = false) String secret, HttpServletRequest request) {
		String self = "http://localhost:" + request.getLocalPort();
		return inner(secret, Map.of("data", socketPath, "variables", Map.of("id", "ws-" + name, "uri", self, "healthUri", self + "/actuator/health")));
	}

	private ResponseEntity<Map<String, Object>> inner(String secret, Map<String, Object> body) {
		return innerSecret.equals(secret) ? ResponseEntity.ok(body) : ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
	}

	@GetMapping("/**")
	public Map<String, Object> echo(HttpServletRequest request, @RequestHeader HttpHeaders headers) {
		Map<String, Object> echo = new LinkedHashMap<>();
		echo.put("service", name);
		echo.put("path", request.getRequestURI());
		headers.forEach((header, values) -> {
			if (header.toLowerCase().startsWith("x-authorization-")) {
				echo.put(header, values.get(0));
			}
		});
		return echo;
	}
}
