/*
 * Unit tests for LoginUtil that exercise each static helper against fixed inputs: the text encoder
 * and decoder, the form POST to a login server, client IP lookup from request headers, ukey
 * checks, and lookups in the system, menu and URL JSON strings. The POST test starts a local
 * HttpServer that echoes the request body, so it can check both the reply and the request
 * LoginUtil sends. IP tests use a dynamic proxy in place of a servlet container.
 */
package ibasic.web.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoginUtilTest {

	/**
	 * Two top-level menus, where "10" holds child "11". The child's keys are written in id, m, n
	 * order, and findSubPerm's expected output keeps that order.
	 */
	private static final String PERMS = "[{\"id\":\"10\",\"n\":\"系统\",\"m\":[{\"id\":\"11\",\"m\":[],\"n\":\"用户\"}]},"
			+ "{\"id\":\"20\",\"n\":\"报表\",\"m\":[]}]";

	@Test
	public void encodeAndDecode() {
		assertEquals("bmltZGE=", LoginUtil.encode("admin"));
		assertEquals("admin", LoginUtil.decode("bmltZGE="));
		assertEquals("登录用户", LoginUtil.decode(LoginUtil.encode("登录用户")));
		String longText = "0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz";
		String encoded = LoginUtil.encode(longText);
		// Encoded output longer than one line carries a CRLF break at index 76, and decode must
		// accept the broken text.
		assertEquals(76, encoded.indexOf("\r\n"));
		assertEquals(longText, LoginUtil.decode(encoded));
		assertNull(LoginUtil.encode(null));
		assertNull(LoginUtil.decode(null));
	}

	@Test
	public void remoteCheckPostsFormAndReturnsReply() throws Exception {
		// A one-slot array lets the handler lambda record the method and Content-Type for checking
		// after the call.
		String[] seen = new String[1];
		// Port 0 asks the OS for any free port, read back from getAddress before building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int c; (c = in.read()) != -1;)
				body.write(c);
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
		String form = "username=bmltZGE%3D&password=dGVyY2Vz";
		try {
			assertEquals(form, LoginUtil.remote_check(url, form));
			assertEquals("POST application/x-www-form-urlencoded", seen[0]);
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the connection fails and remote_check reports it by
		// returning null.
		assertNull(LoginUtil.remote_check(url, form));
	}

	@Test
	public void getIpAddrTakesFirstKnownHeaderElseRemoteAddress() {
		assertEquals("1.1.1.1", LoginUtil.getIpAddr(request("x-forwarded-for", "1.1.1.1", "Proxy-Client-IP", "2.2.2.2")));
		assertEquals("2.2.2.2", LoginUtil.getIpAddr(request("x-forwarded-for", "", "Proxy-Client-IP", "2.2.2.2")));
		assertEquals("3.3.3.3", LoginUtil.getIpAddr(request("x-forwarded-for", "unknown", "WL-Proxy-Client-IP", "3.3.3.3")));
		// "Unknown" is skipped like "unknown", so the test shows the check ignores case. With no
		// other header, the result falls back to getRemoteAddr.
		assertEquals("9.9.9.9", LoginUtil.getIpAddr(request("Proxy-Client-IP", "Unknown")));
	}

	private static HttpServletRequest request(String... headers) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2)
			map.put(headers[i], headers[i + 1]);
		// Any call other than getRemoteAddr returns the map value for its first argument, as
		// getHeader would. The HashMap keys are case-sensitive, so a header is only found under
		// this exact spelling.
		return (HttpServletRequest) Proxy.newProxyInstance(LoginUtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? "9.9.9.9" : map.get(args[0]));
	}

	@Test
	public void validateUkey() {
		// DEFAULT_UKEY_ID passes even when the allowed list does not contain it.
		assertTrue(LoginUtil.validate(LoginUtil.DEFAULT_UKEY_ID, Arrays.asList("A1")));
		// A null or empty allowed list accepts any ukey id.
		assertTrue(LoginUtil.validate("A1", null));
		assertTrue(LoginUtil.validate("A1", Collections.<String>emptyList()));
		assertTrue(LoginUtil.validate("A1", Arrays.asList("B2", "A1")));
		assertFalse(LoginUtil.validate("C3", Arrays.asList("B2", "A1")));
	}

	@Test
	public void findSysFrame() {
		String frames = "[{\"s\":\"crm\",\"m\":[{\"id\":\"1\"}]},{\"s\":\"oa\",\"m\":[]}]";
		assertEquals("[{\"id\":\"1\"}]", LoginUtil.findSysFrame(frames, "crm"));
		assertEquals("[]", LoginUtil.findSysFrame(frames, "oa"));
		assertNull(LoginUtil.findSysFrame(frames, "erp"));
		assertNull(LoginUtil.findSysFrame(null, "crm"));
		assertNull(LoginUtil.findSysFrame("", "crm"));
	}

	@Test
	public void findSubPerm() {
		// A null id selects the first top-level entry, returned as id, child array JSON and name.
		assertArrayEquals(new String[] { "10", "[{\"id\":\"11\",\"m\":[],\"n\":\"用户\"}]", "系统" },
				LoginUtil.findSubPerm(PERMS, null));
		assertArrayEquals(new String[] { "20", "[]", "报表" }, LoginUtil.findSubPerm(PERMS, "20"));
		assertNull(LoginUtil.findSubPerm(PERMS, "99"));
		// With no entries, the requested id comes back with null children and name rather than
		// null.
		assertArrayEquals(new String[] { "5", null, null }, LoginUtil.findSubPerm("[]", "5"));
	}

	@Test
	public void checkPerm() {
		// When a child is given, the name is parent and child names joined by "-". An unknown
		// parent or child gives null.
		assertArrayEquals(new String[] { "10", "11", "系统-用户" }, LoginUtil.checkPerm(PERMS, "10", "11"));
		assertArrayEquals(new String[] { "20", null, "报表" }, LoginUtil.checkPerm(PERMS, "20", null));
		assertNull(LoginUtil.checkPerm("[]", "10", "11"));
		assertNull(LoginUtil.checkPerm(PERMS, "99", "11"));
		assertNull(LoginUtil.checkPerm(PERMS, "10", "12"));
	}

	@Test
	public void findSysUrl() {
		String urls = "{\"crm\":{\"url\":\"http://crm.example/\"}}";
		assertEquals("http://crm.example/", LoginUtil.findSysUrl(urls, "crm"));
		assertNull(LoginUtil.findSysUrl(urls, "oa"));
		assertNull(LoginUtil.findSysUrl("", "crm"));
	}

	@Test
	public void loginRetToEnum() {
		assertEquals(LoginUtil.LOGIN_RET.operm, LoginUtil.LOGIN_RET.toEnum("operm"));
		// Any string that names no constant maps to exception.
		assertEquals(LoginUtil.LOGIN_RET.exception, LoginUtil.LOGIN_RET.toEnum("bogus"));
	}
}
