/*
 * Stand-in for the card payment gateway and its web payment page, which are not here (billing: a
 * plain stand-in that runs on 127.0.0.1 and declines every sale; nothing is ever approved).
 * - POST /PayOn, HTTPS on 127.0.0.1:8401 (the port PayOn's URL names): reads PayOn's JSON sale and
 *   answers outResultCode DECLINED with a VAN code and message naming the sale; a sale without a
 *   store id, transaction code or positive amount gets HTTP 400.
 * - POST /pay, HTTP on a free port (pageUrl()): reads the payment form (amount required) and
 *   answers a page that shows the decline and offers the card / ISP app links a payment page has.
 * Its certificate is self-signed for 127.0.0.1; start() makes this machine trust it
 * (javax.net.ssl.trustStore), as a device trusts the real gateway's. Point PayOn at it by setting
 * its protected host to "127.0.0.1".
 */
package com.velderia.cellfiegw.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velderia.cellfiegw.proxy.HostMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PaymentGateway {
	public static final int GATEWAY_PORT = 8401;
	/** The VAN's answer for a sale that was not paid. */
	public static final int VAN_DECLINED = 51;

	private final HttpsServer gateway;
	private final HttpServer page;

	private PaymentGateway() throws Exception {
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
		trust(cert);
		gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", GATEWAY_PORT), 0);
		gateway.setHttpsConfigurator(new HttpsConfigurator(
				new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
		gateway.createContext("/PayOn", post(this::payOn));
		page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/pay", post(this::payPage));
		gateway.start();
		page.start();
	}

	public static PaymentGateway start() throws Exception {
		return new PaymentGateway();
	}

	/** Runs the stand-in until the process ends. */
	public static void main(String[] args) throws Exception {
		System.out.println("payment page " + start().pageUrl() + ", gateway https://127.0.0.1:" + GATEWAY_PORT + "/PayOn");
	}

	public void stop() {
		gateway.stop(0);
		page.stop(0);
	}

	/** The web payment page, for SHOW_WEB_PAYMENT's target_page. */
	public String pageUrl() {
		return "http://127.0.0.1:" + page.getAddress().getPort() + "/pay";
	}

	private static void trust(HeldCertificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("gateway", cert.certificate());
		File file = File.createTempFile("gateway-trust", ".p12");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, "gateway".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "gateway");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private interface Handler {
		void handle(HttpExchange exchange, String body) throws IOException;
	}

	private static HttpHandler post(Handler handler) {
		return exchange -> {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					reply(exchange, 405, "text/plain", "POST only");
				} else {
					handler.handle(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				}
			} finally {
				exchange.close();
			}
		};
	}

	private void payOn(HttpExchange exchange, String body) throws IOException {
		JsonObject sale;
		try {
			sale = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			reply(exchange, 400, "text/plain", "not a JSON sale");
			return;
		}
		String catId = text(sale.get("inCatID"));
		String tranCode = text(sale.get("inTranCode"));
		int amount = sale.has("inTotAmt") && !sale.get("inTotAmt").isJsonNull() ? sale.get("inTotAmt").getAsInt() : 0;
		if (catId == null || tranCode == null || amount <= 0) {
			reply(exchange, 400, "text/plain", "store id, transaction code and amount are required");
			return;
		}
		JsonObject out = new JsonObject();
		out.addProperty("outResultCode", HostMessage.DECLINED.name());
		out.addProperty("outVanRespCode", VAN_DECLINED);
		out.addProperty("outVanRespMsg", "declined: " + tranCode + " of " + amount + " for " + catId + " not paid");
		reply(exchange, 200, "application/json; charset=utf-8", out.toString());
	}

	private void payPage(HttpExchange exchange, String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String amount = form.getOrDefault("amount", "");
		if (!amount.matches("[1-9][0-9]*")) {
			reply(exchange, 400, "text/html; charset=utf-8", "<html><body><p id=\"result\">ERROR: amount required</p></body></html>");
			return;
		}
		String order = form.getOrDefault("order", "");
		String query = "order=" + URLEncoder.encode(order, "UTF-8") + "&amount=" + amount;
		reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Payment</h1>"
				+ "<p id=\"result\">" + HostMessage.DECLINED.name() + ": order " + escape(order) + ", amount " + amount + " not paid</p>"
				+ "<a href=\"ispmobile://pay?" + escape(query) + "\">ISP</a>"
				+ "<a href=\"intent://pay?" + escape(query) + "#Intent;scheme=cardpay;package=com.example.cardapp;end\">Card app</a>"
				+ "</body></html>");
	}

	private static String text(JsonElement value) {
		return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
