// Stand-in for the agency's server (YY Property app). Not the real server: a small replacement that
// answers the app's feeds and forms from stubs/data.txt and from each request's parameters.
// HTTPS on 127.0.0.1:443 (keystore target/stub.p12, made by the build).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One handler serves every path. Images and articles are chosen by path prefix, and the rest by
 * the last path segment. Feeds answer XML, forms answer plain text, and form results live only in
 * memory.
 */
public class StubServer implements HttpHandler {

	/**
	 * Each form's cid must equal md5 of its fields followed by the matching salt below, so the app
	 * has to use the same strings.
	 */
	static final String LISTING_SALT = "YOUR_CID_SALT";
	static final String ENQUIRY_SALT = "ENQUIRY_SALT_PLACEHOLDER";
	static final String UPLOAD_SALT = "UPLOAD_SALT_PLACEHOLDER";
	static final String MORTGAGE_SALT = "MORTGAGE_SALT_PLACEHOLDER";
	/**
	 * Code, Chinese name, English name; districtName picks column 1 or 2.
	 */
	static final String[][] DISTRICTS = {{"NYL", "元朗", "Yuen Long"}, {"NTM", "屯門", "Tuen Mun"}, {"NTS", "天水圍", "Tin Shui Wai"}};

	/**
	 * Section name to rows, both in file order, so find returns the first matching row and pages
	 * keep that order.
	 */
	final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
	/**
	 * Grows for the life of the process; reads and writes lock on the list itself.
	 */
	final List<Map<String, String>> submissions = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		StubServer stub = new StubServer();
		stub.load(args.length > 0 ? args[0] : "stubs/data.txt");
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "target/stub.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Backlog 0 takes the system default.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", stub);
		https.start();
		System.out.println("StubServer: listening on 127.0.0.1:443 (https)");
	}

	// data.txt: "[section]", a header line of field names, then rows, fields split by |
	void load(String file) throws Exception {
		List<Map<String, String>> rows = null;
		String[] header = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				rows = new ArrayList<>();
				// "[property]" gives "property"; a repeated section name replaces the earlier
				// rows.
				data.put(line.substring(1, line.length() - 1), rows);
				header = null;
			} else if (header == null) {
				// Limit -1 keeps trailing empty fields, so "a||" gives three fields.
				header = line.split("\\|", -1);
			} else {
				String[] values = line.split("\\|", -1);
				Map<String, String> row = new LinkedHashMap<>();
				// Missing trailing values become ""; values past the header are dropped.
				for (int i = 0; i < header.length; i++) row.put(header[i], i < values.length ? values[i] : "");
				rows.add(row);
			}
		}
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			// Links are built from the Host header, so they point back at the host the app called.
			String host = "https://" + ex.getRequestHeaders().getFirst("Host");
			// Dispatch looks only at the last segment, so any directory before it is accepted.
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/agent/img/")) {
				send(ex, 200, "image/png", image(name));
				return;
			}
			if (path.startsWith("/agent/news/")) {
				Map<String, String> a = find("article", r -> name.equals(r.get("pid") + ".html"));
				if (a == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + esc(a.get("title")) + "</title></head><body><h1>" + esc(a.get("title")) + "</h1><p>" + esc(a.get("writedate")) + "</p><p>" + esc(a.get("body")) + "</p></body></html>");
				return;
			}
			switch (name) {
				case "hotlist2v.php": xml(ex, hotlist(host)); break;
				case "property_search.php": xml(ex, propertySearch(q, host)); break;
				case "property_detail.php": xml(ex, propertyDetail(q, host)); break;
				case "tran_search.php": xml(ex, tranSearch(q)); break;
				case "tran_detail.php":
				case "tran_detail_en.php": xml(ex, tranDetail(q, name.endsWith("_en.php"))); break;
				case "article_search.php": xml(ex, articleSearch(q, host)); break;
				case "branch.php": xml(ex, branch(host)); break;
				// The raw query is passed too, since the cid is checked against the still-encoded
				// text.
				case "mortgage2v_detail.php": send(ex, 200, "text/html; charset=utf-8", mortgageDetail(ex.getRequestURI().getRawQuery(), q)); break;
				case "listing.php": text(ex, listing(multipart(ex))); break;
				case "penquiry.php": text(ex, enquiry(multipart(ex))); break;
				case "app_property_uploadphoto.php": text(ex, uploadPhoto(q, multipart(ex))); break;
				case "app_property_login.php": text(ex, login(multipart(ex))); break;
				default: send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "ERROR");
			} catch (Exception ignored) {
			}
		}
	}

	String hotlist(String host) {
		StringBuilder sb = new StringBuilder("<hotlist>");
		for (Map<String, String> p : data.get("property")) {
			// Only rows listed as promos1 or promos2 appear, as item and item2.
			String tag = p.get("list").equals("promos1") ? "item" : p.get("list").equals("promos2") ? "item2" : null;
			if (tag == null) continue;
			// With no sale price the rent is shown: rent 12000 gives "租 $12,000", while price 520
			// gives "$520萬". The rent must then be a whole number.
			String price = p.get("price").isEmpty() ? "租 $" + String.format("%,d", Integer.parseInt(p.get("rent"))) : "$" + p.get("price") + "萬";
			sb.append("<").append(tag).append(">");
			field(sb, "building", p.get("building"));
			field(sb, "ref", p.get("ref"));
			field(sb, "district", districtName(p.get("district"), false));
			field(sb, "size", "實用 " + p.get("saleable") + "呎");
			field(sb, "price", price);
			field(sb, "rent", p.get("rent"));
			field(sb, "thumbnail", host + "/agent/img/" + p.get("ref") + ".png");
			sb.append("</").append(tag).append(">");
		}
		return sb.append("</hotlist>").toString();
	}

	String propertySearch(Map<String, String> q, String host) {
		String district = q.getOrDefault("district", "ALL");
		String bldg = q.getOrDefault("bldg", "");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> p : data.get("property")) {
			if (!district.equals("ALL") && !district.equals(p.get("district"))) continue;
			// The stored price is divided by 100 first, so 520 is tested against price1 and price2
			// as 5.2.
			if (!inRange(p.get("price").isEmpty() ? null : Double.parseDouble(p.get("price")) / 100, q.get("price1"), q.get("price2"))) continue;
			if (!inRange(number(p.get("rent")), q.get("rent1"), q.get("rent2"))) continue;
			if (!inRange(number(p.get("gross")), q.get("area1"), q.get("area2"))) continue;
			if (!inRange(number(p.get("saleable")), q.get("saleable1"), q.get("saleable2"))) continue;
			if (bldg.equals("promos1") || bldg.equals("promos2")) {
				if (!bldg.equals(p.get("list"))) continue;
			} else if (bldg.matches("floor[1-4]")) {
				// floor1 covers floors 1-10, floor2 11-20, floor3 21-30, and floor4 31 and up.
				int band = bldg.charAt(5) - '0';
				// Only the leading digits count: "12/F" gives 12. A floor not starting with a
				// digit makes parseInt throw, and the request answers 500.
				int floor = Integer.parseInt(p.get("floor").replaceAll("\\D.*", ""));
				if (floor < band * 10 - 9 || (band < 4 && floor > band * 10)) continue;
			} else if (!p.get("building").contains(bldg) && !p.get("address").contains(bldg)) continue;
			rows.add(p);
		}
		StringBuilder sb = new StringBuilder("<results>");
		for (Map<String, String> p : page(rows, q)) {
			sb.append("<result>");
			field(sb, "ref", p.get("ref"));
			field(sb, "thumbnail", host + "/agent/img/" + p.get("ref") + ".png");
			for (String f : new String[]{"address", "gross", "saleable", "price", "floor", "rent", "update", "stockno", "cestate", "greenform", "hosprice", "latitude", "longitude"}) {
				field(sb, f, p.get(f));
			}
			sb.append("</result>");
		}
		return sb.append("</results>").toString();
	}

	String propertyDetail(Map<String, String> q, String host) {
		StringBuilder sb = new StringBuilder("<property>");
		Map<String, String> p = find("property", r -> r.get("ref").equals(q.get("ref")));
		if (p != null) {
			sb.append("<item>");
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("password")) field(sb, e.getKey(), e.getValue());
			}
			field(sb, "thumbnail", host + "/agent/img/" + p.get("ref") + ".png");
			sb.append("</item>");
		}
		return sb.append("</property>").toString();
	}

	String tranSearch(Map<String, String> q) {
		boolean en = "en".equals(q.get("lang"));
		String bldg = q.getOrDefault("bldg", "");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> t : data.get("transaction")) {
			// Each filter applies only when its parameter is present.
			if (q.containsKey("district") && !q.get("district").equals(t.get("district"))) continue;
			if (q.containsKey("usage") && !q.get("usage").equals(t.get("usage"))) continue;
			// Tested on the four fields joined, so a match may run across two of them.
			if (!(t.get("cbuilding") + t.get("building") + t.get("caddress") + t.get("eaddress")).contains(bldg)) continue;
			if (!inRange(number(t.get("gross")), q.get("area1"), q.get("area2"))) continue;
			if (q.containsKey("yr") && !q.get("yr").equals(t.get("year"))) continue;
			// The month is read from characters 5-6 of input, as in yyyy-MM-dd. It is compared as
			// a number, so "4" and "04" agree.
			if (q.containsKey("mth") && Integer.parseInt(q.get("mth")) != Integer.parseInt(t.get("input").substring(5, 7))) continue;
			rows.add(t);
		}
		StringBuilder sb = new StringBuilder("<results>");
		for (Map<String, String> t : page(rows, q)) {
			sb.append("<result>");
			field(sb, "ref", t.get("ref"));
			field(sb, "year", t.get("year"));
			field(sb, "input", t.get("input"));
			field(sb, "district", districtName(t.get("district"), en));
			field(sb, "address", t.get(en ? "eaddress" : "caddress"));
			for (String f : new String[]{"gross", "price", "floor", "block_no"}) field(sb, f, t.get(f));
			sb.append("</result>");
		}
		return sb.append("</results>").toString();
	}

	String tranDetail(Map<String, String> q, boolean en) {
		StringBuilder sb = new StringBuilder("<transaction>");
		Map<String, String> t = find("transaction", r -> r.get("ref").equals(q.get("ref")) && r.get("year").equals(q.get("yr")));
		if (t != null) {
			sb.append("<item>");
			for (Map.Entry<String, String> e : t.entrySet()) {
				String v = e.getValue();
				if (e.getKey().equals("district")) v = districtName(v, en);
				else if (e.getKey().equals("usage")) v = v.equals("P") ? (en ? "Car Park" : "車位") : (en ? "Residential" : "住宅");
				field(sb, e.getKey(), v);
			}
			sb.append("</item>");
		}
		return sb.append("</transaction>").toString();
	}

	String articleSearch(Map<String, String> q, String host) {
		String author = q.getOrDefault("author_code", "");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> a : data.get("article")) {
			if (author.isEmpty() || author.equals(a.get("author_code"))) rows.add(a);
		}
		StringBuilder sb = new StringBuilder("<results>");
		for (Map<String, String> a : page(rows, q)) {
			sb.append("<result>");
			for (String f : new String[]{"pid", "author_code", "writedate", "title"}) field(sb, f, a.get(f));
			field(sb, "link", host + "/agent/news/" + a.get("pid") + ".html");
			sb.append("</result>");
		}
		return sb.append("</results>").toString();
	}

	String branch(String host) {
		StringBuilder sb = new StringBuilder("<branch><item>");
		for (Map.Entry<String, String> e : data.get("branch").get(0).entrySet()) field(sb, e.getKey(), e.getValue());
		field(sb, "map", host + "/agent/img/map.png");
		return sb.append("</item></branch>").toString();
	}

	// The mortgage detail page: its cid is md5 of the address before "&cid=" and the salt
	String mortgageDetail(String rawQuery, Map<String, String> q) throws Exception {
		// Without "&cid=", lastIndexOf gives -1, substring throws, and the request answers 500.
		String base = rawQuery.substring(0, rawQuery.lastIndexOf("&cid="));
		// The hash covers this fixed URL, not the host the request reached, with the query as
		// sent, still encoded.
		String url = "https://app.listing-portal.example/agent/rss/mortgage2v_detail.php?" + base;
		if (!md5(url + MORTGAGE_SALT).equals(q.get("cid"))) return "ERROR_CID";
		// p is the price, l the loan percent, y the years and i the yearly rate percent. p=1000000
		// with l=70 gives a loan of 700000.
		double price = Double.parseDouble(q.get("p")), loan = price * Double.parseDouble(q.get("l")) / 100;
		int months = Integer.parseInt(q.get("y")) * 12;
		double i = Double.parseDouble(q.get("i")) / 100 / 12;
		// Fixed monthly payment of an amortised loan; i=0 splits the loan evenly. For 700000 at
		// 2.4% over 20 years, i=0.002 and months=240, giving a payment of about 3,675.
		double payment = i == 0 ? loan / months : loan * i / (1 - Math.pow(1 + i, -months));
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table><tr><th>年</th><th>本金</th><th>利息</th><th>餘額</th></tr>");
		double balance = loan;
		for (int m = 1; m <= months; m++) {
			double interest = balance * i;
			balance -= payment - interest;
			// Each yearly row shows the principal and interest of that year's last month, not
			// yearly sums. The balance is shown no lower than 0, so rounding never prints a
			// negative.
			if (m % 12 == 0) sb.append(String.format("<tr><td>%d</td><td>%,.0f</td><td>%,.0f</td><td>%,.0f</td></tr>", m / 12, payment - interest, interest, Math.max(balance, 0)));
		}
		return sb.append("</table></body></html>").toString();
	}

	String listing(Map<String, byte[]> form) throws Exception {
		Map<String, String> f = decode(form);
		if (!md5(f.get("ts") + LISTING_SALT).equals(f.get("cid"))) return "ERROR_CID";
		// A listing is a repeat when building, block, floor and unit all equal one already kept,
		// for as long as the server runs.
		String unit = f.get("building") + "|" + f.get("block") + "|" + f.get("floor") + "|" + f.get("unit");
		synchronized (submissions) {
			for (Map<String, String> kept : submissions) {
				if (kept.get("kind").equals("listing") && unit.equals(kept.get("building") + "|" + kept.get("block") + "|" + kept.get("floor") + "|" + kept.get("unit"))) return "ERROR_DUPLICATE";
			}
		}
		return keep("listing", f);
	}

	String enquiry(Map<String, byte[]> form) throws Exception {
		Map<String, String> f = decode(form);
		if (!md5(f.get("ts") + ENQUIRY_SALT).equals(f.get("cid"))) return "ERROR_CID";
		// ref and webser must belong to the same property row.
		if (find("property", r -> r.get("ref").equals(f.get("ref")) && r.get("webser").equals(f.get("webser"))) == null) return "ERROR_REF";
		return keep("enquiry", f);
	}

	// the branch password is checked here and never sent to the app
	String login(Map<String, byte[]> form) throws Exception {
		Map<String, String> f = decode(form);
		Map<String, String> p = find("property", r -> r.get("ref").equals(f.get("ref")));
		// Stored passwords are md5 hex; a missing ref or password gives ERROR_PASSWORD.
		return p != null && f.get("password") != null && md5(f.get("password")).equals(p.get("password")) ? "LOGIN_OK" : "ERROR_PASSWORD";
	}

	String uploadPhoto(Map<String, String> q, Map<String, byte[]> form) throws Exception {
		// Here the cid comes from the query: ref, webser and op, then the salt. The form carries
		// only the picture.
		if (!md5(q.get("ref") + q.get("webser") + q.get("op") + UPLOAD_SALT).equals(q.get("cid"))) return "ERROR_CID";
		if (find("property", r -> r.get("ref").equals(q.get("ref")) && r.get("webser").equals(q.get("webser"))) == null) return "ERROR_REF";
		byte[] image = form.get("imgfile[]");
		if (image == null || image.length == 0) return "ERROR_IMAGE";
		File dir = new File("target/uploads");
		dir.mkdirs();
		// nanoTime keeps repeated uploads for one ref and op apart. The name ends .jpg whatever
		// the bytes are.
		File file = new File(dir, q.get("ref") + "-" + q.get("op") + "-" + System.nanoTime() + ".jpg");
		Files.write(file.toPath(), image);
		// A copy, so the "kind" and "file" entries do not land in q.
		Map<String, String> f = new LinkedHashMap<>(q);
		f.put("file", file.getPath());
		return keep("photo", f);
	}

	String keep(String kind, Map<String, String> f) {
		f.put("kind", kind);
		synchronized (submissions) {
			submissions.add(f);
		}
		System.out.println("StubServer: " + kind + " kept " + f);
		return "UPLOADCOMPLETE_200";
	}

	Map<String, String> decode(Map<String, byte[]> form) throws Exception {
		Map<String, String> f = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> e : form.entrySet()) {
			// Each part is read as UTF-8 and then URL-decoded, so "+" becomes a space. A "%"
			// without two hex digits throws, and the request answers 500.
			f.put(e.getKey(), URLDecoder.decode(new String(e.getValue(), StandardCharsets.UTF_8), "UTF-8"));
		}
		return f;
	}

	// multipart/form-data: each part's name and bytes
	Map<String, byte[]> multipart(HttpExchange ex) throws Exception {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Without a boundary the body is left unread and no parts come back.
		if (type == null || !type.contains("boundary=")) return parts;
		byte[] body = ex.getRequestBody().readAllBytes();
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		// ISO-8859-1 maps each char to one byte, so delimiter and body bytes compare directly.
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			// +2 skips the CRLF after the delimiter. The closing "--" delimiter has no next one,
			// so the loop stops there.
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			// The value runs from after the blank line to just before the CRLF ahead of the next
			// delimiter. Headers ending at 100 with next at 150 give bytes 104-147, length 44.
			byte[] value = new byte[next - 2 - (headerEnd + 4)];
			System.arraycopy(body, headerEnd + 4, value, 0, value.length);
			// A repeated name keeps only the last part.
			parts.put(name, value);
			pos = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	Map<String, String> find(String section, Predicate<Map<String, String>> match) {
		for (Map<String, String> row : data.get(section)) if (match.test(row)) return row;
		return null;
	}

	static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> q) {
		// A start past the end gives an empty page. For 45 rows, start=40 with count=20 gives rows
		// 40-44.
		int start = Math.min(Integer.parseInt(q.getOrDefault("start", "0")), rows.size());
		int count = Integer.parseInt(q.getOrDefault("count", "20"));
		return rows.subList(start, Math.min(rows.size(), start + count));
	}

	// a row without the value never matches a range that is asked for
	static boolean inRange(Double value, String from, String to) {
		if (from == null && to == null) return true;
		if (value == null) return false;
		// Both bounds are inclusive, and either may be left out.
		return (from == null || value >= Double.parseDouble(from)) && (to == null || value <= Double.parseDouble(to));
	}

	static Double number(String s) {
		return s.isEmpty() ? null : Double.valueOf(s);
	}

	static String districtName(String code, boolean en) {
		for (String[] d : DISTRICTS) if (d[0].equals(code)) return en ? d[2] : d[1];
		return code;
	}

	static Map<String, String> parseQuery(String raw) throws Exception {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without "=" or with an empty name are skipped; a repeated name keeps its last
			// value.
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	// an empty value comes as an empty element
	static void field(StringBuilder sb, String name, String value) {
		// A null value, as for a column the data lacks, writes nothing.
		if (value != null) sb.append("<").append(name).append(">").append(esc(value)).append("</").append(name).append(">");
	}

	static String esc(String s) {
		// "&" goes first so the "&" of "&lt;" and "&gt;" is not escaped again. Quotes are left as
		// they are, so this fits element text only.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// a small picture in a colour made from its name
	static byte[] image(String name) throws Exception {
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		// The low 24 bits of the name's hash give the RGB, so one name always gets one colour.
		Color color = new Color(name.hashCode() & 0xffffff);
		for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void xml(HttpExchange ex, String body) throws Exception {
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
	}

	static void text(HttpExchange ex, String body) throws Exception {
		send(ex, 200, "text/plain; charset=utf-8", body);
	}

	static void send(HttpExchange ex, int status, String type, Object body) throws Exception {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of 0, for an empty body, makes HttpExchange use chunked encoding; closing the
		// stream still ends it.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
