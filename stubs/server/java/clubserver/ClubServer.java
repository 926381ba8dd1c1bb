/*
 * The club server stand-in: replaces the club's .NET SOAP web service (interface.asmx) and its
 * image server, for tests and local runs. JDK only (com.sun.net.httpserver, javax.xml, javax.imageio).
 *
 * - POST <any prefix>/interface.asmx: a SOAP 1.1 call; the method element of the Body picks the
 *   handler, and the answer is <{M}Response xmlns=NS><{M}Result>…</{M}Result></{M}Response>
 *   with NS the request's namespace. An unknown method or a failing handler gives a SOAP Fault.
 * - GET /img/<folder>/<file>: a small solid-colour PNG when <file> (or, for <name>_l.<ext>, <name>.<ext>)
 *   is named in the data, else 404.
 *
 * Start: java -cp <classes>:<stubs/server/resources> clubserver.ClubServer <port>
 * In tests: ClubServer s = ClubServer.start(0); s.getPort(); … s.stop();
 * Handlers: on("Method", handler) in an area's register(ClubServer) (see LoginHandlers).
 */
package clubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ClubServer {

	/** Answers one method: returns the content of {M}Result (Xml…ret(), Xml.TOKEN_INVALID or Xml.text(json)). */
	public interface Handler {
		String handle(Req r) throws Exception;
	}

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final Store store;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private HttpServer http;

	public ClubServer(Store store) {
		this.store = store;
		LoginHandlers.register(this);
		MeasureHandlers.register(this);
		MoreHandlers.register(this);
		BookHandlers.register(this);
		ChatHandlers.register(this);
		MemberHandlers.register(this);
		HomeHandlers.register(this);
		CoachHandlers.register(this);
		SnsHandlers.register(this);
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh copy of the seed data. */
	public static ClubServer start(int port) throws IOException {
		InputStream seed = ClubServer.class.getResourceAsStream("/clubserver/seed.txt");
		if (seed == null) {
			throw new IOException("clubserver/seed.txt not on the class path");
		}
		ClubServer server = new ClubServer(Store.load(seed));
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server::serve);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void on(String method, Handler handler) {
		handlers.put(method, handler);
	}

	public static void main(String[] args) throws IOException {
		ClubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("club server on http://127.0.0.1:" + server.getPort()
				+ "  (api /api, images /img)");
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/interface.asmx")) {
				soap(ex);
			} else if (path.startsWith("/img/")) {
				image(ex, path.substring(path.lastIndexOf('/') + 1));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void soap(HttpExchange ex) throws IOException {
		String ns = "";
		String method = "";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element body = child(doc.getDocumentElement(), ENV, "Body");
			Element call = body == null ? null : child(body, null, null);
			if (call == null) {
				fault(ex, ns, "soap:Client", "no method element in the SOAP Body");
				return;
			}
			ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
			method = call.getLocalName();
			Map<String, String> params = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					params.put(n.getLocalName(), n.getTextContent());
				}
			}
			Handler handler = handlers.get(method);
			if (handler == null) {
				fault(ex, ns, "soap:Client", "Server did not recognize the method " + method);
				return;
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String result = handler.handle(new Req(method, params, store, host));
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
					+ "<" + method + "Response xmlns=\"" + Xml.esc(ns) + "\">"
					+ "<" + method + "Result>" + result + "</" + method + "Result>"
					+ "</" + method + "Response></soap:Body></soap:Envelope>";
			send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, ns, "soap:Server", method + ": " + e);
		}
	}

	private static Element child(Element parent, String ns, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || (name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static void fault(HttpExchange ex, String ns, String code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>" + code + "</faultcode><faultstring>" + Xml.esc(message) + "</faultstring>"
				+ "</soap:Fault></soap:Body></soap:Envelope>";
		send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex, String file) throws IOException {
		if (file.isEmpty() || !(store.hasImage(file) || store.hasImage(file.replace("_l.", ".")))) {
			send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((file.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
