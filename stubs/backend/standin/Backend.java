// Stand-in for the app's backend web service (not to be had here): a small in-memory HTTP server
// (JDK com.sun.net.httpserver) that answers the app's 63 web-service methods at /ws/<method>.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend. {@link #start()} runs it in-process (the start command, the tests);
 * {@link #main(String[])} runs it on its own. The starting data is data.json beside this class;
 * the state is kept in the public fields below and every answer is computed from it and the
 * request. Requests are signed as the app signs them (authToken = hex SHA-1 of the secret and
 * authTimestamp) and carry the user's credentials on every call.
 */
public final class Backend {

	public static final String SECRET = "standin-secret";
	public static final List<String> CLIENT_IDS = Arrays.asList("android", "android-adult");
	public static final String INVALID_REQUEST = "1000";
	public static final String INVALID_USER_AUTH = "1001";
	public static final String NOT_CONNECTED_TO_FACEBOOK = "1101";
	static final long MINUTE = 60000L, DAY = 86400000L;
	static final long ADVERT_LIFETIME = 60 * DAY, EXTEND_WINDOW = 14 * DAY, REVIEW_TIME = 10 * MINUTE, ONLINE_TIME = 5 * MINUTE;
	static final String[] IMAGE_FORMATS = {"THUMBNAIL", "MEDIUM_THUMBNAIL", "MEDIUM", "LARGE"};
	static final String VISITOR_COOKIE = "standinVisitor";
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	static final Pattern EUROS = Pattern.compile("\\d{1,3}(\\.\\d{3})+(,\\d{1,2})?|\\d+(,\\d{1,2})?");
	/** Request params that are not search criteria of getAdverts. */
	static final Set<String> NON_SEARCH_PARAMS = new HashSet<String>(Arrays.asList("authId", "authToken", "authTimestamp",
			"authUserEmail", "authUserPassword", "authUserFacebookEmail", "authUserFacebookAccessToken",
			"authUserFacebookTokenExpiration", "limit", "offset", "plainText", "returnDescription", "returnSearchParams",
			"returnSortingOptions", "enableNavigators", "withImage", "url"));

	/** Name of the thread that stops its server when interrupted; each Robolectric sandbox loads its own Backend. */
	static final String KEEPER = "standin-backend-keeper";
	private static Backend instance;

	public final int port;
	/** http://localhost:port, the base of image URLs, share links and the links in mails. */
	public final String baseUrl;
	/** The website whose links (activation, share) the app opens through its manifest's link filter. */
	public static final String SITE = "http://classifieds.example.com";
	public final long startedOn = now();
	private final HttpServer server;
	private final ExecutorService executor;
	private final Thread keeper;
	private final Random random = new Random();
	private long nextId = 1000;

	public final JSONObject configuration;
	public final Map<Long, Category> categories = new LinkedHashMap<Long, Category>();
	public final List<Category> rootCategories = new ArrayList<Category>();
	public final List<Region> regions = new ArrayList<Region>();
	public final Map<String, User> usersByEmail = new LinkedHashMap<String, User>();
	public final Map<Long, User> usersById = new LinkedHashMap<Long, User>();
	public final Map<String, Advert> adverts = new LinkedHashMap<String, Advert>();
	public final Map<String, Image> images = new HashMap<String, Image>();
	/** Temporary image uuid (advert and mailbox uploads) to image id. */
	public final Map<String, String> temporaryImages = new HashMap<String, String>();
	/** "user:<id>" for logged-in users, "visitor:<cookie>" for anonymous ones, to advert ids (oldest first). */
	public final Map<String, Set<String>> bookmarks = new HashMap<String, Set<String>>();
	public final Map<Long, Mailbox> mailboxes = new LinkedHashMap<Long, Mailbox>();
	public final Map<Long, MailThread> threads = new LinkedHashMap<Long, MailThread>();
	/** Mailbox id to the mailboxes it blocked, with the time of blocking. */
	public final Map<Long, Map<Long, Long>> blocks = new HashMap<Long, Map<Long, Long>>();
	/** Every mail the service "sent": activation links, password links, notifications. */
	public final List<Mail> mails = new ArrayList<Mail>();
	/** Every push message the service would send to the app (type MAILBOX, recipient user id). */
	public final List<Push> pushes = new ArrayList<Push>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<ThreadReport> threadReports = new ArrayList<ThreadReport>();
	public final List<Offer> offers = new ArrayList<Offer>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final List<ExceptionReport> exceptionReports = new ArrayList<ExceptionReport>();
	public final List<Share> shares = new ArrayList<Share>();
	final JSONArray reportReasons, startPage, versions;
	/** A user who has not been asked to rate the app yet is asked with the answer to this contribution (advert or message). */
	final int ratingRequestAfterContributions;
	final JSONObject notificationTypes, notificationChannels;

	// ---------------------------------------------------------------- state classes

	public static final class User {
		public long id, mailboxId, memberSince, lastSeen;
		public String email, password, activationCode, passwordChangeCode, facebookToken, prefillProfileName;
		public boolean active = true, commercial, socialLoginDone;
		public String profileName, companyName, firstName, lastName, gender, birthDate, phone, street, city, zipcode;
		public String profileImage, companyImage, gcmRegistrationId, reportedLogin;
		/** Adverts created and messages sent since the server started; whether the app was told to ask for a rating. */
		public int contributions;
		public boolean ratingRequested;
		/** "TYPE/CHANNEL" to enabled; missing means enabled. */
		public final Map<String, Boolean> notificationSettings = new HashMap<String, Boolean>();
	}

	public static final class Category {
		public long id;
		public Category parent;
		public String name;
		public int level;
		public final List<String> fullName = new ArrayList<String>(), keywords = new ArrayList<String>();
		public final List<Attribute> attributes = new ArrayList<Attribute>();
		public final List<Category> children = new ArrayList<Category>();
	}

	public static final class Attribute {
		public String paramName, label, type;
		public boolean range;
		public Integer min, max;
		public final Map<String, String> values = new LinkedHashMap<String, String>();

		String shown(String value) { return values.containsKey(value) ? values.get(value) : value; }
	}

	/** A zip code area, or a whole city when zipcode is null. */
	public static final class Region {
		public final String zipcode, city;
		public final double latitude, longitude;

		Region(String zipcode, String city, double latitude, double longitude) {
			this.zipcode = zipcode;
			this.city = city;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public String fullName() { return zipcode == null ? city : zipcode + " " + city; }
	}

	public static final class Advert {
		public String id, email, subject, body, advertType, street, priceType, phone, activationCode;
		/** NEW (created), MAIL_SENT (activation mail sent), ACTIVE, DELAYED (in review), PAUSED, DEACTIVATED, EXPIRED. */
		public String status;
		public Long ownerId;
		public long categoryId, createdOn, activatedOn, expiresOn, reviewUntil;
		public Region region;
		public Integer price;
		public boolean contactable = true, bestOfferEnabled;
		public int viewCount;
		public final List<String> images = new ArrayList<String>();
		public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	}

	public static final class Image {
		public final String id;
		public final byte[] data;
		public final int width, height;

		Image(String id, byte[] data, int width, int height) {
			this.id = id;
			this.data = data;
			this.width = width;
			this.height = height;
		}
	}

	/** A user's mailbox, or an anonymous one (userId null) of someone who wrote by e-mail. */
	public static final class Mailbox {
		public long id;
		public Long userId;
		public String email, name;
	}

	public static final class MailThread {
		public long id;
		public String subject, advertId;
		public final List<Long> mailboxIds = new ArrayList<Long>();
		public final List<Message> messages = new ArrayList<Message>();
		public final Map<Long, ThreadState> states = new HashMap<Long, ThreadState>();
	}

	/** One mailbox's view of a thread. */
	public static final class ThreadState {
		public Long trashedOn, reportedOn, deletedOn;
	}

	public static final class Message {
		public long id, threadId, senderMailboxId, sendDate;
		public String text, imageId, locationName, locationAddress;
		public Double latitude, longitude;
		public final Map<Long, Long> seenOn = new HashMap<Long, Long>();
		public final Set<Long> hiddenFor = new HashSet<Long>();
	}

	public static final class Mail {
		public final String to, subject, text, link;

		Mail(String to, String subject, String text, String link) {
			this.to = to;
			this.subject = subject;
			this.text = text;
			this.link = link;
		}
	}

	public static final class Push {
		public final String registrationId;
		public final long recipient, threadId;

		Push(String registrationId, long recipient, long threadId) {
			this.registrationId = registrationId;
			this.recipient = recipient;
			this.threadId = threadId;
		}
	}

	public static final class Report {
		public String advertId, reason, message;
		public Long userId;
		public long reportedOn;
	}

	public static final class ThreadReport {
		public long threadId, mailboxId, reportedOn;
	}

	public static final class Offer {
		public String advertId, offer, email, message;
		public long cents, offeredOn;
		public Long userId;
	}

	public static final class Feedback {
		public String email, message;
		public Long userId;
		public final Map<String, String> meta = new LinkedHashMap<String, String>();
	}

	public static final class ExceptionReport {
		/** The exception parameter as sent; exception is its parsed form (null if it did not parse). */
		public String text;
		public JSONArray exception;
		public final Map<String, String> meta = new LinkedHashMap<String, String>();
	}

	public static final class Share {
		public String advertId;
		public long userId, sharedOn;
	}

	/** A fault answer: one or more (error code, user message) pairs. */
	static final class Fault extends RuntimeException {
		final List<String[]> errors = new ArrayList<String[]>();

		Fault() {
			super("invalid input");
		}

		Fault(String code, String message) {
			super(message);
			add(code, message);
		}

		Fault add(String code, String message) {
			errors.add(new String[] {code, message});
			return this;
		}

		void throwIfAny() { if (!errors.isEmpty()) throw this; }

		JSONObject toJson() throws JSONException {
			JSONArray list = new JSONArray();
			StringBuilder system = new StringBuilder();
			for (String[] e : errors) {
				list.put(o("errorCode", e[0], "userMessage", e[1]));
				system.append(system.length() == 0 ? "" : "; ").append(e[0]).append(' ').append(e[1]);
			}
			return o("systemMessage", system.toString(), "errors", list);
		}
	}

	/** One call: its method name, form or multipart params (names may repeat) and who sent it. */
	static final class Req {
		final String method;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		User user;
		boolean social, askRating;
		String visitor;

		Req(String method) {
			this.method = method;
		}

		void add(String name, String value) {
			List<String> values = params.get(name);
			if (values == null) params.put(name, values = new ArrayList<String>());
			values.add(value);
		}

		boolean has(String name) { return params.containsKey(name); }

		/** The first value as sent ("" for a bare name), or null if absent. */
		String raw(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		/** The first non-empty value, or null. */
		String s(String name) {
			for (String v : all(name)) return v;
			return null;
		}

		String s(String name, String def) {
			String v = s(name);
			return v == null ? def : v;
		}

		/** All non-empty values. */
		List<String> all(String name) {
			List<String> result = new ArrayList<String>();
			List<String> values = params.get(name);
			if (values != null) for (String v : values) if (v != null && !v.isEmpty()) result.add(v);
			return result;
		}

		boolean flag(String name, boolean def) {
			List<String> values = all(name);
			if (values.isEmpty()) return def;
			for (String v : values) if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
			return false;
		}

		long number(String name, long def) {
			String v = s(name);
			try {
				return v == null ? def : Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				throw new Fault(INVALID_REQUEST, "Invalid number for " + name + ": " + v);
			}
		}

		int integer(String name, int def) { return (int) number(name, def); }

		Double decimal(String name) {
			String v = s(name);
			try {
				return v == null ? null : Double.valueOf(v.trim());
			} catch (NumberFormatException e) {
				throw new Fault(INVALID_REQUEST, "Invalid number for " + name + ": " + v);
			}
		}

		void parseBody(String contentType, byte[] body) throws IOException {
			String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/")) parseMultipart(contentType, body);
			else parseQuery(new String(body, StandardCharsets.UTF_8), this);
		}

		private void parseMultipart(String contentType, byte[] body) {
			String boundary = headerParam(contentType, "boundary");
			if (boundary == null) throw new Fault(INVALID_REQUEST, "multipart body without boundary");
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
				start += 2;
				int next = indexOf(body, delimiter, start);
				if (next < 0) break;
				int headersEnd = indexOf(body, headerEnd, start);
				if (headersEnd >= 0 && headersEnd < next) {
					String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
					byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
					String name = headerParam(headers, "name");
					// A file part has a file name or a non-text type (the client's multipart library leaves out the name).
					boolean file = headerParam(headers, "filename") != null
							|| headers.matches("(?is).*content-type:\\s*+(?!text/).*");
					if (name != null && file) files.put(name, content);
					else if (name != null) add(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}
	}

	// ---------------------------------------------------------------- start, stop, HTTP

	/** Starts the server once (port from system property standin.port, default 18080) and returns it. */
	public static synchronized Backend start() {
		// another Robolectric sandbox's copy of this class may have taken the port over and stopped this one
		if (instance == null || !instance.keeper.isAlive()) {
			try {
				instance = new Backend(Integer.getInteger("standin.port", 18080));
			} catch (Exception e) {
				throw new IllegalStateException("The stand-in backend could not start", e);
			}
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			stopKeeper(instance.keeper);
			instance = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Backend backend = start();
		System.out.println("Stand-in backend listening on " + backend.baseUrl + "/ws/");
		Thread.currentThread().join();
	}

	private Backend(int port) throws Exception {
		this.port = port;
		baseUrl = "http://localhost:" + port;
		JSONObject data;
		InputStream in = Backend.class.getResourceAsStream("data.json");
		if (in == null) throw new IllegalStateException("standin/data.json is not on the class path");
		try {
			data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		configuration = data.getJSONObject("configuration");
		reportReasons = data.getJSONArray("reportReasons");
		notificationTypes = data.getJSONObject("notificationTypes");
		notificationChannels = data.getJSONObject("notificationChannels");
		versions = data.getJSONArray("versions");
		ratingRequestAfterContributions = data.optInt("ratingRequestAfterContributions", 2);
		startPage = startPageButtons(data.getJSONArray("startPage"));
		load(data);
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (KEEPER.equals(thread.getName())) stopKeeper(thread);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		executor = Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "standin-backend");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		// started from a daemon thread, so the server's dispatcher thread does not keep the JVM alive
		Thread starter = new Thread(server::start, "standin-backend-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
		keeper = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				server.stop(0);
				executor.shutdownNow();
			}
		}, KEEPER);
		keeper.setDaemon(true);
		keeper.start();
	}

	private static void stopKeeper(Thread keeper) {
		keeper.interrupt();
		try {
			keeper.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/") && "GET".equals(exchange.getRequestMethod())) {
				Image image;
				synchronized (this) {
					image = images.get(path.substring("/images/".length()).replaceFirst("\\.jpg$", ""));
				}
				if (image == null) send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
				else send(exchange, 200, "image/jpeg", image.data);
			} else if (path.startsWith("/ws/") && "POST".equals(exchange.getRequestMethod())) {
				Req req = new Req(path.substring("/ws/".length()));
				Headers headers = exchange.getRequestHeaders();
				req.visitor = cookie(headers, VISITOR_COOKIE);
				if (req.visitor == null) {
					exchange.getResponseHeaders().add("Set-Cookie",
							VISITOR_COOKIE + "=" + Long.toHexString(random.nextLong()) + "; Path=/");
				}
				JSONObject envelope;
				try {
					req.parseBody(headers.getFirst("Content-Type"), readAll(exchange.getRequestBody()));
					envelope = answer(req);
				} catch (Fault fault) {
					envelope = new JSONObject().put("fault", fault.toJson());
				}
				exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
				send(exchange, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The JSON envelope: result or fault, and piggyback data for a logged-in user. */
	private synchronized JSONObject answer(Req req) throws JSONException {
		JSONObject envelope = new JSONObject();
		try {
			if (!req.method.equals("getServerTime")) authenticate(req);
			JSONObject result = call(req);
			if (result != null) envelope.put("result", result);
		} catch (Fault fault) {
			envelope.put("fault", fault.toJson());
		} catch (Exception e) {
			e.printStackTrace();
			envelope.put("fault", new Fault("500", "The server could not process the request.").toJson());
		}
		if (req.user != null) {
			envelope.put("piggybackData", o("mailboxState", o("unreadMessageCount", unreadTotal(mailboxOf(req.user))),
					"loggedInUser", changedLogin(req.user), "ratingRequest", req.askRating ? o("requestRating", true) : null));
		}
		return envelope;
	}

	/** Checks the client signature and, except for validateLogin, the user credentials sent along. */
	private void authenticate(Req req) {
		String timestamp = req.s("authTimestamp"), token = req.s("authToken");
		if (!CLIENT_IDS.contains(req.s("authId", "")) || timestamp == null || !sha1Hex(SECRET + timestamp).equals(token)) {
			throw new Fault(INVALID_REQUEST, "The request could not be verified.");
		}
		if (req.method.equals("validateLogin")) return;
		User user = null;
		if (req.s("authUserEmail") != null || req.s("authUserPassword") != null) {
			user = checkPassword(req.s("authUserEmail"), req.s("authUserPassword"), INVALID_USER_AUTH);
		}
		if (req.s("authUserFacebookEmail") != null || req.s("authUserFacebookAccessToken") != null) {
			User social = checkSocial(req.s("authUserFacebookEmail"), req.s("authUserFacebookAccessToken"));
			user = user == null ? social : user;
			req.social = true;
		}
		if (user != null) {
			user.lastSeen = now();
			req.user = user;
		}
	}

	private User checkPassword(String email, String password, String inactiveCode) {
		User user = email == null ? null : usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
		if (user == null || user.password == null || !user.password.equals(password)) {
			throw new Fault(INVALID_USER_AUTH, "E-mail address or password is wrong. Please log in again.");
		}
		if (!user.active) throw new Fault(inactiveCode, "Please activate your account first with the link we sent you by e-mail.");
		return user;
	}

	private User checkSocial(String email, String token) {
		User user = email == null ? null : usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
		if (user == null || user.facebookToken == null || !user.facebookToken.equals(token)) {
			throw new Fault(INVALID_USER_AUTH, "Your social network login is not valid. Please log in again.");
		}
		return user;
	}

	private User login(Req req) {
		if (req.user == null) throw new Fault(INVALID_USER_AUTH, "Please log in first.");
		return req.user;
	}

	// ---------------------------------------------------------------- the 63 methods

	private JSONObject call(Req r) throws Exception {
		switch (r.method) {
			// bootstrap
			case "getServerTime": return o("serverTime", now() / 1000);
			case "getConfiguration": return configuration;
			case "getStartPageConfiguration": return o("searches", startPage);
			case "getNewAppVersions": return newAppVersions(r);
			case "getChangeLog": return changeLog(r);
			case "reportException": return reportException(r);
			// account, user, profile
			case "validateLogin": return validateLogin(r);
			case "registerUser": return registerUser(r);
			case "requestPasswordChangeMail": return requestPasswordChangeMail(r);
			case "activateUserWithUrl": return activateUserWithUrl(r);
			case "getUser": return getUser(r);
			case "getEditUserProfileData": return profileData(login(r));
			case "editProfileData": return editProfileData(r);
			case "uploadProfileImage": return uploadUserImage(r, false);
			case "uploadCompanyImage": return uploadUserImage(r, true);
			// categories, attributes, geo
			case "getRootCategories": return categoryList(rootCategories, r.flag("includeAdvertCount", true));
			case "getSubCategories": return categoryList(category(r.s("categoryId")).children, r.flag("includeAdvertCount", true));
			case "getSuggestedCategories": return suggestedCategories(r);
			case "getGenericAttributes": return genericAttributes(r);
			case "getAutocompletedRegions": return autocompletedRegions(r);
			case "getGeoObjects": return geoObjects(r);
			// search and display
			case "getAdverts": return search(r, searchParams(r));
			case "getAdvertsForUrl": return search(r, urlQuery(r.s("url", "")));
			case "getAdvert": return getAdvert(r, r.s("advertId"));
			case "getAdvertForUrl": return getAdvert(r, urlQuery(r.s("url", "")).get("advertId"));
			case "getSecondaryAdvertData": return secondaryAdvertData(r);
			case "incrementAndGetViewCount": return o("viewCount", ++advert(r.s("advertId")).viewCount);
			case "getUsersAdverts": return usersAdverts(r);
			case "getReportReasons": advert(r.s("advertId")); return o("reportReasons", reportReasons);
			// bookmarks
			case "getBookmarks": return getBookmarks(r);
			case "addBookmark": return addBookmark(r);
			case "deleteBookmark": bookmarksOf(r).remove(r.s("advertId")); return new JSONObject();
			// create, edit, images, activation
			case "createAdvert": return createAdvert(r);
			case "createTemporaryAdvertImage": return o("imageIds", new JSONArray().put(temporaryImage(r, "maxImageFileSizeInBytes")));
			case "setAdvertImages": return setAdvertImages(r);
			case "activateAdvert": return activateAdvert(r);
			case "activateAdvertWithUrl": return activateAdvertWithUrl(r);
			case "editAdvert": return editAdvert(r);
			case "createTemporaryAdvertImagesFromAdvert": return temporaryImagesFromAdvert(r);
			case "shareAdvertOnFacebook": return shareAdvert(r);
			// my adverts
			case "getMyAdverts": return myAdverts(r);
			case "changeMyAdverts": return changeMyAdverts(r);
			// contact, offers, reports, feedback
			case "sendMessage": return sendMessage(r);
			case "sendProfileMessage": return sendProfileMessage(r);
			case "submitAdvertOffer": return submitAdvertOffer(r);
			case "reportAdvert": return reportAdvert(r);
			case "sendAppFeedback": return sendAppFeedback(r);
			// mailbox
			case "getMailboxThreads": return mailboxThreads(r);
			case "getMailboxThreadMessages": return threadMessages(r);
			case "getMailboxThreadInstanceForAdvert": return threadInstanceForAdvert(r);
			case "getMailboxThreadInstanceForThread": return threadInstance(thread(r), myMailbox(r).id);
			case "getMailboxThreadInstanceForUserProfile": return threadInstanceForUserProfile(r);
			case "submitMailboxMessage": return submitMailboxMessage(r);
			case "createTemporaryMailboxMessageImage": login(r); return o("imageId", temporaryImage(r, "maxImageFileSizeInBytes"));
			case "markMailboxThreadAsRead": return markThreadAsRead(r);
			case "executeMailboxThreadAction": return threadActions(r);
			case "hideMessage": return hideMessage(r);
			case "clearMailboxTrash": return clearTrash(r);
			case "getBlockedMailboxes": return blockedMailboxes(r);
			case "unblockMailboxes": return unblockMailboxes(r);
			case "getMailboxNotificationSettings": return notificationSettings(r);
			case "setMailboxNotificationSetting": return setNotificationSetting(r);
			case "getMailboxMobilePushNotifications": return pushNotification(r);
			default: throw new Fault(INVALID_REQUEST, "Unknown method " + r.method);
		}
	}

	// ---------------------------------------------------------------- bootstrap

	private JSONObject newAppVersions(Req r) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject v : versionsNewestFirst()) if (v.getInt("versionCode") > r.integer("meta_appVersionCode", 0)) result.put(appVersion(v));
		return o("newVersions", result);
	}

	private JSONObject changeLog(Req r) throws JSONException {
		JSONArray entries = new JSONArray();
		for (JSONObject v : versionsNewestFirst()) {
			entries.put(o("version", appVersion(v), "isNewVersion", v.getInt("versionCode") > r.integer("meta_appVersionCode", 0),
					"changes", v.getJSONArray("changes")));
		}
		return o("entries", entries);
	}

	private List<JSONObject> versionsNewestFirst() throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < versions.length(); i++) result.add(versions.getJSONObject(i));
		Collections.sort(result, (a, b) -> b.optInt("versionCode") - a.optInt("versionCode"));
		return result;
	}

	private JSONObject appVersion(JSONObject v) throws JSONException {
		return o("versionName", v.getString("versionName"), "versionCode", String.valueOf(v.getInt("versionCode")),
				"releaseDate", startedOn - v.optLong("daysAgo") * DAY);
	}

	private JSONObject reportException(Req r) {
		ExceptionReport report = new ExceptionReport();
		report.text = r.s("exception");
		try {
			report.exception = report.text == null ? null : new JSONArray(report.text);
		} catch (JSONException e) {
			report.exception = null;
		}
		report.meta.putAll(meta(r));
		exceptionReports.add(report);
		return new JSONObject();
	}

	private static Map<String, String> meta(Req r) {
		Map<String, String> meta = new LinkedHashMap<String, String>();
		for (String name : r.params.keySet()) if (name.startsWith("meta_")) meta.put(name, r.raw(name));
		return meta;
	}

	// ---------------------------------------------------------------- account, user, profile

	private JSONObject validateLogin(Req r) throws JSONException {
		User user;
		boolean firstSocialLogin = false;
		if (r.s("password") == null && (r.s("fbEmail") != null || r.s("fbToken") != null)) {
			user = checkSocial(r.s("fbEmail"), r.s("fbToken"));
			firstSocialLogin = !user.socialLoginDone;
			user.socialLoginDone = true;
		} else if (r.s("email") != null || r.s("password") != null) {
			user = checkPassword(r.s("email"), r.s("password"), "1003");
		} else {
			throw new Fault(INVALID_USER_AUTH, "Please enter your e-mail address and password.");
		}
		if (r.s("gcmRegistrationId") != null) user.gcmRegistrationId = r.s("gcmRegistrationId");
		user.lastSeen = now();
		r.user = user;
		user.reportedLogin = loggedInUser(user).toString();
		Image image = user.profileImage == null ? null : images.get(user.profileImage);
		return o("userId", user.id, "email", user.email, "isCommercial", user.commercial, "loginName", user.profileName,
				"loginImage", image == null ? null : imageUrl(image), "firstName", user.firstName, "lastName", user.lastName,
				"phone", user.phone, "firstTimeFacebookLogin", firstSocialLogin,
				"prefillProfileName", firstSocialLogin ? user.prefillProfileName : null);
	}

	private JSONObject registerUser(Req r) {
		String email = lower(r.s("email")), password = r.s("password"), name = trim(r.s("nickName")), gender = r.s("gender");
		Fault invalid = new Fault();
		if (email == null || !EMAIL.matcher(email).matches()) invalid.add("3001", "Please enter a valid e-mail address.");
		else if (usersByEmail.containsKey(email)) invalid.add("3002", "There is already an account with this e-mail address.");
		if (password == null || password.length() < 6) invalid.add("3003", "The password must have at least 6 characters.");
		if (name == null) invalid.add("3004", "Please enter a profile name.");
		if (gender != null && !gender.equals("m") && !gender.equals("f")) invalid.add("3005", "Please choose a salutation.");
		invalid.throwIfAny();
		User user = new User();
		user.id = nextId++;
		user.email = email;
		user.password = password;
		user.profileName = name;
		user.firstName = trim(r.s("firstName"));
		user.lastName = trim(r.s("lastName"));
		user.zipcode = trim(r.s("zipcode"));
		user.city = trim(r.s("city"));
		user.street = trim(r.s("street"));
		user.gender = gender;
		user.memberSince = now();
		user.active = false;
		user.activationCode = code();
		addUser(user);
		String link = SITE + "/benutzeraktivieren.htm?code=" + user.activationCode;
		mails.add(new Mail(email, "Please activate your account",
				"Hello " + name + ",\nplease open this link to activate your account:\n" + link, link));
		return new JSONObject();
	}

	private JSONObject requestPasswordChangeMail(Req r) {
		User user = usersByEmail.get(lower(r.s("email", "")));
		if (user == null) throw new Fault("3011", "There is no account with this e-mail address.");
		user.passwordChangeCode = code();
		String link = SITE + "/passwort.htm?code=" + user.passwordChangeCode;
		mails.add(new Mail(user.email, "Change your password", "Open this link to choose a new password:\n" + link, link));
		return new JSONObject();
	}

	private JSONObject activateUserWithUrl(Req r) {
		String code = urlQuery(r.s("url", "")).get("code");
		for (User user : usersByEmail.values()) {
			if (code != null && code.equals(user.activationCode)) {
				user.active = true;
				user.activationCode = null;
				return new JSONObject();
			}
		}
		throw new Fault("3010", "This activation link is invalid or has already been used.");
	}

	private JSONObject getUser(Req r) throws JSONException {
		User user = usersById.get(r.number("userId", -1));
		if (user == null || !user.active) return null; // no result: the app shows its "user not found" dialog
		return o("profile", o("name", displayName(user), "image", marktImage(user.profileImage)),
				"commercialProfile", user.commercial
						? o("name", user.companyName == null ? displayName(user) : user.companyName, "image", marktImage(user.companyImage))
						: null,
				"isOnline", online(user), "memberSince", user.memberSince,
				"verificationBadge", o("hasPrivateVerification", !user.commercial && user.phone != null,
						"hasCommercialVerification", user.commercial && user.companyName != null));
	}

	private JSONObject profileData(User u) throws JSONException {
		JSONObject metadata = o("profileName", item(true, true, u.profileName == null ? 1 : 0), "profileImage", item(true, false, 0),
				"companyName", item(u.commercial, u.commercial, 0), "companyImage", item(u.commercial, false, 0),
				"birthDate", item(true, false, 0), "gender", item(true, false, 0), "firstName", item(true, false, 0),
				"lastName", item(true, false, 0), "phoneNumber", item(true, false, 0), "addressStreet", item(true, false, 0),
				"addressCity", item(true, false, 0), "addressZip", item(true, false, 0),
				"warningMessages", o("1", "Please choose a profile name. It is shown with your adverts and messages."));
		return o("profileName", u.profileName, "profileImage", marktImage(u.profileImage),
				"companyName", u.commercial ? u.companyName : null, "companyImage", u.commercial ? marktImage(u.companyImage) : null,
				"birthDate", u.birthDate, "gender", u.gender == null ? null : u.gender.equals("m") ? "MALE" : "FEMALE",
				"firstName", u.firstName, "lastName", u.lastName, "phoneNumber", u.phone, "addressStreet", u.street,
				"addressCity", u.city, "addressZip", u.zipcode, "metadata", metadata);
	}

	private static JSONObject item(boolean editable, boolean mandatory, int warning) throws JSONException {
		return o("isEditable", editable, "isMandatory", mandatory, "warnings", warning == 0 ? null : new JSONArray().put(warning));
	}

	private JSONObject editProfileData(Req r) {
		User u = login(r);
		Fault invalid = new Fault();
		if (r.has("profileName") && trim(r.raw("profileName")) == null) invalid.add("3030", "Please enter a profile name.");
		if (r.has("companyName") && !u.commercial) {
			invalid.add("3031", "Only commercial accounts have a company profile.");
		}
		String gender = r.has("gender") ? trim(r.raw("gender")) : null;
		if (gender != null && !gender.equals("m") && !gender.equals("f")) invalid.add("3005", "Please choose a salutation.");
		String birthDate = r.has("birthDate") ? trim(r.raw("birthDate")) : null;
		if (birthDate != null && !validBirthDate(birthDate)) invalid.add("3032", "Please enter the birth date as dd.mm.yyyy.");
		invalid.throwIfAny();
		if (r.has("profileName")) u.profileName = trim(r.raw("profileName"));
		if (r.has("companyName")) u.companyName = trim(r.raw("companyName"));
		if (r.has("gender")) u.gender = gender;
		if (r.has("birthDate")) u.birthDate = birthDate;
		if (r.has("firstName")) u.firstName = trim(r.raw("firstName"));
		if (r.has("lastName")) u.lastName = trim(r.raw("lastName"));
		if (r.has("addressStreet")) u.street = trim(r.raw("addressStreet"));
		if (r.has("addressCity")) u.city = trim(r.raw("addressCity"));
		if (r.has("addressZip")) u.zipcode = trim(r.raw("addressZip"));
		if (r.has("phoneNumber")) u.phone = trim(r.raw("phoneNumber"));
		if (r.flag("deleteProfileImage", false)) u.profileImage = null;
		if (r.flag("deleteCompanyImage", false)) u.companyImage = null;
		return new JSONObject();
	}

	private static boolean validBirthDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		format.setLenient(false);
		try {
			return text.matches("\\d{2}\\.\\d{2}\\.\\d{4}") && format.parse(text).getTime() < now();
		} catch (ParseException e) {
			return false;
		}
	}

	private JSONObject uploadUserImage(Req r, boolean company) throws JSONException {
		User u = login(r);
		if (company && !u.commercial) throw new Fault("3031", "Only commercial accounts have a company profile.");
		byte[] data = r.files.get("image");
		if (data == null || data.length == 0) throw new Fault("4020", "No image was received.");
		if (data.length > configuration.getLong("maxProfileImageFileSizeInBytes")) throw new Fault("4021", "The image is too large.");
		String image = storeImage(data).id;
		if (company) u.companyImage = image;
		else u.profileImage = image;
		return new JSONObject();
	}

	// ---------------------------------------------------------------- categories, attributes, geo

	private Category category(String id) {
		Category category = null;
		try {
			category = id == null ? null : categories.get(Long.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			// unknown below
		}
		if (category == null) throw new Fault("2002", "This category does not exist.");
		return category;
	}

	private JSONObject categoryList(List<Category> list, boolean count) throws JSONException {
		JSONArray result = new JSONArray();
		for (Category c : list) result.put(categoryJson(c, count));
		return o("categories", result);
	}

	private JSONObject categoryJson(Category c, boolean count) throws JSONException {
		int advertCount = 0;
		if (count) for (Advert a : adverts.values()) if (isActive(a) && within(a.categoryId, c)) advertCount++;
		return o("categoryId", c.id, "parentCategoryId", c.parent == null ? null : c.parent.id, "name", c.name,
				"fullName", new JSONArray(c.fullName), "level", c.level, "isLeaf", c.children.isEmpty(),
				"isInsertEnabled", c.children.isEmpty(), "advertCount", count ? advertCount : null);
	}

	private boolean within(long categoryId, Category ancestor) {
		for (Category c = categories.get(categoryId); c != null; c = c.parent) if (c == ancestor) return true;
		return false;
	}

	/** Leaf categories scored by the words of subject and body against their keywords, names and advert titles. */
	private JSONObject suggestedCategories(Req r) throws JSONException {
		Set<String> words = words(r.s("subject", "") + " " + r.s("body", ""));
		final Map<Category, Integer> scores = new HashMap<Category, Integer>();
		for (Category c : categories.values()) {
			if (!c.children.isEmpty()) continue;
			Set<String> terms = new HashSet<String>(c.keywords);
			terms.addAll(words(c.name));
			for (Advert a : adverts.values()) if (a.categoryId == c.id && isActive(a)) terms.addAll(words(a.subject));
			int score = 0;
			for (String word : words) {
				for (String term : terms) {
					if (term.length() > 2 && word.startsWith(term)) {
						score++;
						break;
					}
				}
			}
			if (score > 0) scores.put(c, score);
		}
		List<Category> result = new ArrayList<Category>(scores.keySet());
		Collections.sort(result, (a, b) -> scores.get(a).equals(scores.get(b)) ? Long.compare(a.id, b.id) : scores.get(b) - scores.get(a));
		return categoryList(result.subList(0, Math.min(result.size(), r.integer("limit", 10))), false);
	}

	private static Set<String> words(String text) {
		Set<String> result = new LinkedHashSet<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!word.isEmpty()) result.add(word);
		return result;
	}

	/** Attributes of a category and its ancestors, the root's first. */
	private static List<Attribute> attributesOf(Category c) {
		List<Attribute> result = new ArrayList<Attribute>();
		for (; c != null; c = c.parent) result.addAll(0, c.attributes);
		return result;
	}

	private JSONObject genericAttributes(Req r) throws JSONException {
		boolean creation = r.flag("forAdvertCreation", false);
		JSONArray result = new JSONArray();
		for (Attribute a : attributesOf(category(r.s("categoryId")))) {
			JSONArray values = null;
			if (!a.values.isEmpty()) {
				values = new JSONArray();
				for (Map.Entry<String, String> v : a.values.entrySet()) values.put(o("label", v.getValue(), "paramValue", v.getKey()));
			}
			boolean range = a.range && !creation;
			result.put(o("paramName", a.paramName, "ltParamName", range ? a.paramName + "Max" : null,
					"gtParamName", range ? a.paramName + "Min" : null, "label", a.label, "type", a.type,
					"integerConstraints", a.min != null && a.max != null ? o("minValue", a.min, "maxValue", a.max) : null,
					"enumValues", values));
		}
		return o("genericAttributes", result);
	}

	/** Cities whose name, and zip codes whose digits, start with the prefix. */
	private JSONObject autocompletedRegions(Req r) throws JSONException {
		String prefix = r.s("regionPrefix", "").trim().toLowerCase(Locale.ROOT);
		int limit = r.integer("limit", 10);
		boolean withGeo = r.flag("returnGeoObjects", true);
		List<Region> matches = new ArrayList<Region>();
		if (!prefix.isEmpty()) {
			for (Region city : cities()) if (city.city.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(city);
			for (Region region : regions) if (region.zipcode.startsWith(prefix)) matches.add(region);
		}
		JSONArray result = new JSONArray();
		for (Region region : matches.subList(0, Math.min(limit, matches.size()))) {
			result.put(o("name", region.fullName(), "matchIndex", prefix.length(), "geoObject", withGeo ? geoJson(region) : null));
		}
		return o("regions", result);
	}

	/** Zip code areas (precision zipcode) or cities (precision city), nearest to the given point first. */
	private JSONObject geoObjects(Req r) throws JSONException {
		final Double latitude = r.decimal("latitude"), longitude = r.decimal("longitude");
		List<Region> candidates = new ArrayList<Region>("city".equals(r.s("precision")) ? cities() : regions);
		if (latitude != null && longitude != null) {
			Collections.sort(candidates, Comparator.comparingDouble(g -> distanceKm(latitude, longitude, g.latitude, g.longitude)));
		}
		JSONArray result = new JSONArray();
		for (Region region : candidates.subList(0, Math.min(r.integer("limit", 5), candidates.size()))) result.put(geoJson(region));
		return o("geoObjects", result);
	}

	private JSONObject geoJson(Region g) throws JSONException {
		String id = g.zipcode == null ? g.city : g.zipcode;
		return o("geoId", g.zipcode == null ? "city:" + g.city : g.zipcode, "name", id, "shortName", id,
				"fullName", g.fullName(), "position", coordinates(g.latitude, g.longitude));
	}

	/** Each city once, at the mean position of its zip code areas. */
	private List<Region> cities() {
		Map<String, List<Region>> byCity = new LinkedHashMap<String, List<Region>>();
		for (Region region : regions) {
			List<Region> list = byCity.get(region.city);
			if (list == null) byCity.put(region.city, list = new ArrayList<Region>());
			list.add(region);
		}
		List<Region> result = new ArrayList<Region>();
		for (Map.Entry<String, List<Region>> e : byCity.entrySet()) {
			double latitude = 0, longitude = 0;
			for (Region region : e.getValue()) {
				latitude += region.latitude / e.getValue().size();
				longitude += region.longitude / e.getValue().size();
			}
			result.add(new Region(null, e.getKey(), latitude, longitude));
		}
		return result;
	}

	/** A zip code, "zip city", "city (zip)" or a city name; null if unknown. */
	private Region resolveRegion(String name) {
		String text = name.trim();
		for (Region region : regions) {
			if (text.equals(region.zipcode) || text.equalsIgnoreCase(region.fullName())
					|| text.equalsIgnoreCase(region.city + " (" + region.zipcode + ")")) {
				return region;
			}
		}
		for (Region city : cities()) if (text.equalsIgnoreCase(city.city)) return city;
		String first = text.split("[\\s,]+")[0];
		for (Region region : regions) if (first.equals(region.zipcode)) return region;
		return null;
	}

	private Region zipRegion(Region region) {
		if (region.zipcode == null) for (Region r : regions) if (r.city.equals(region.city)) return r;
		return region;
	}

	// ---------------------------------------------------------------- search

	/** getAdverts: every param except the common, paging and flag ones is a search criterion. */
	private static Map<String, String> searchParams(Req r) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : r.params.keySet()) if (!NON_SEARCH_PARAMS.contains(name) && r.s(name) != null) result.put(name, r.s(name).trim());
		if (r.flag("withImage", false)) result.put("withImage", "true");
		return result;
	}

	private JSONObject search(Req r, Map<String, String> q) throws JSONException {
		int limit = r.integer("limit", 15), offset = r.integer("offset", 0);
		List<JSONObject> criteria = new ArrayList<JSONObject>();
		StringBuilder description = new StringBuilder();

		String keywords = q.get("keywords");
		Set<String> words = keywords == null ? Collections.<String>emptySet() : words(keywords);
		if (keywords != null) {
			criteria.add(criterion("keywords", keywords, "Keywords", keywords));
			description.append('"').append(keywords).append('"');
		}
		Category category = null;
		if (q.containsKey("categoryId")) {
			category = category(q.get("categoryId"));
			criteria.add(criterion("categoryId", q.get("categoryId"), "Category", category.name));
			description.append(description.length() == 0 ? "" : " in ").append(category.name);
		}
		Region place = null;
		Integer radius = null;
		if (q.containsKey("geoName")) {
			place = resolveRegion(q.get("geoName"));
			if (place == null) throw new Fault("2003", "The place \"" + q.get("geoName") + "\" is unknown.");
			criteria.add(criterion("geoName", q.get("geoName"), "Place", place.fullName()));
			radius = q.containsKey("radius") ? (int) parseNumber(q.get("radius"), "radius") : null;
			if (radius != null && radius > 0) criteria.add(criterion("radius", q.get("radius"), "Radius", radius + " km"));
			description.append(description.length() == 0 ? "Adverts" : "").append(" near ").append(place.fullName());
			if (radius != null && radius > 0) description.append(" (").append(radius).append(" km)");
		}
		JSONObject advertType = null;
		if (q.containsKey("advertType")) {
			advertType = typeByCode("advertTypes", q.get("advertType"));
			if (advertType == null) throw new Fault("2004", "Unknown advert type.");
			criteria.add(criterion("advertType", q.get("advertType"), "Advert type", advertType.optString("label")));
		}
		String priceType = q.get("priceType");
		if (priceType != null) {
			JSONObject type = typeByCode("priceTypes", priceType);
			if (type == null) throw new Fault("2005", "Unknown price type.");
			criteria.add(criterion("priceType", priceType, "Price type", type.optString("label")));
		}
		Long minCents = q.containsKey("minPrice") ? euros(q.get("minPrice"), "minPrice") : null;
		Long maxCents = q.containsKey("maxPrice") ? euros(q.get("maxPrice"), "maxPrice") : null;
		if (minCents != null) criteria.add(criterion("minPrice", q.get("minPrice"), "Price from", q.get("minPrice") + " €"));
		if (maxCents != null) criteria.add(criterion("maxPrice", q.get("maxPrice"), "Price up to", q.get("maxPrice") + " €"));
		Long userId = q.containsKey("userId") ? parseNumber(q.get("userId"), "userId") : null;
		if (userId != null) {
			User user = usersById.get(userId);
			String name = user == null ? "#" + userId : displayName(user);
			criteria.add(criterion("userId", q.get("userId"), "Seller", name));
			description.insert(0, "Adverts of " + name + (description.length() == 0 ? "" : ": "));
		}
		Long maxDays = q.containsKey("maxActiveDays") ? parseNumber(q.get("maxActiveDays"), "maxActiveDays") : null;
		if (maxDays != null) criteria.add(criterion("maxActiveDays", q.get("maxActiveDays"), "Online since", maxDays + " days"));
		boolean withImage = "true".equalsIgnoreCase(q.get("withImage")) || "1".equals(q.get("withImage"));
		if (withImage) criteria.add(criterion("withImage", "true", "With images", "yes"));
		// generic attributes: name = value, name + "Max" = upper bound, name + "Min" = lower bound
		Map<String, Attribute> generic = new LinkedHashMap<String, Attribute>();
		for (Map.Entry<String, String> e : q.entrySet()) {
			Attribute attribute = attributeForParam(e.getKey());
			if (attribute != null) {
				generic.put(e.getKey(), attribute);
				String label = e.getKey().equals(attribute.paramName) ? attribute.label
						: attribute.label + (e.getKey().endsWith("Max") ? " up to" : " from");
				criteria.add(criterion(e.getKey(), e.getValue(), label, attribute.shown(e.getValue())));
			}
		}

		List<Advert> found = new ArrayList<Advert>();
		long now = now();
		for (Advert a : adverts.values()) {
			if (!isActive(a)
					|| !containsAll((a.subject + " " + a.body).toLowerCase(Locale.ROOT), words)
					|| category != null && !within(a.categoryId, category)
					|| place != null && (radius != null && radius > 0 ? distanceKm(place, a.region) > radius : !place.city.equalsIgnoreCase(a.region.city))
					|| advertType != null && !typeMatches(advertType, a.advertType)
					|| priceType != null && !priceType.equals(a.priceType)
					|| minCents != null && (a.price == null || a.price < minCents)
					|| maxCents != null && (a.price == null || a.price > maxCents)
					|| userId != null && !userId.equals(a.ownerId)
					|| maxDays != null && a.activatedOn < now - maxDays * DAY
					|| withImage && a.images.isEmpty()
					|| !attributesMatch(a, q, generic)) {
				continue;
			}
			found.add(a);
		}
		final Region center = place;
		boolean byDistance = center != null && "distance".equals(q.get("sorting"));
		if (byDistance) Collections.sort(found, Comparator.comparingDouble(a -> distanceKm(center, a.region)));
		else Collections.sort(found, (a, b) -> Long.compare(b.activatedOn, a.activatedOn));

		JSONArray list = new JSONArray();
		for (int i = Math.max(0, offset); limit > 0 && i < Math.min(found.size(), offset + limit); i++) {
			list.put(advertJson(found.get(i), r, r.flag("plainText", true), place));
		}
		JSONObject result = o("adverts", list, "totalResultSize", found.size());
		if (r.flag("returnDescription", false)) result.put("description", description.length() == 0 ? "All adverts" : description.toString());
		if (r.flag("returnSearchParams", false)) result.put("searchParams", new JSONArray(criteria));
		if (r.flag("returnSortingOptions", false)) {
			JSONArray sortings = new JSONArray().put(o("id", "date", "label", "Newest first", "paramValue", "date", "isCurrentSorting", !byDistance));
			if (place != null) sortings.put(o("id", "distance", "label", "Nearest first", "paramValue", "distance", "isCurrentSorting", byDistance));
			result.put("sortingOptions", sortings);
		}
		if (r.flag("enableNavigators", false)) {
			JSONArray modifiers = new JSONArray();
			for (Category c : category == null ? rootCategories : category.children) {
				int count = 0;
				for (Advert a : found) count += within(a.categoryId, c) ? 1 : 0;
				if (count > 0) modifiers.put(o("label", c.name, "resultCount", count, "searchParams", o("categoryId", String.valueOf(c.id))));
			}
			result.put("navigators", new JSONArray().put(o("id", "categoryId", "label", "Category", "modifiers", modifiers)));
		}
		return result;
	}

	private static JSONObject criterion(String name, String value, String nameLabel, String valueLabel) throws JSONException {
		return o("paramName", name, "paramValue", value, "nameLabel", nameLabel, "valueLabel", valueLabel);
	}

	private static boolean containsAll(String text, Set<String> words) {
		for (String word : words) if (!text.contains(word)) return false;
		return true;
	}

	private Attribute attributeForParam(String param) {
		for (Category c : categories.values()) {
			for (Attribute a : c.attributes) {
				if (param.equals(a.paramName) || a.range && (param.equals(a.paramName + "Max") || param.equals(a.paramName + "Min"))) return a;
			}
		}
		return null;
	}

	private static boolean attributesMatch(Advert a, Map<String, String> q, Map<String, Attribute> generic) {
		for (Map.Entry<String, Attribute> e : generic.entrySet()) {
			String value = a.attributes.get(e.getValue().paramName), wanted = q.get(e.getKey());
			if (value == null) return false;
			if (e.getKey().equals(e.getValue().paramName)) {
				if (!value.equalsIgnoreCase(wanted)) return false;
			} else {
				try {
					double have = Double.parseDouble(value), limit = Double.parseDouble(wanted.replace(',', '.'));
					if (e.getKey().endsWith("Max") ? have > limit : have < limit) return false;
				} catch (NumberFormatException ex) {
					throw new Fault("2006", "Please enter a number for " + e.getValue().label + ".");
				}
			}
		}
		return true;
	}

	/** OFFER covers every *_OFFER type; other types match their own code only. */
	private boolean typeMatches(JSONObject wanted, String code) {
		if (wanted.optString("codeValue").equals(code)) return true;
		JSONObject type = typeByCode("advertTypes", code);
		return "OFFER".equals(wanted.optString("name")) && type != null && type.optString("name").endsWith("_OFFER");
	}

	private JSONObject typeByCode(String list, String code) {
		JSONArray types = configuration.optJSONArray(list);
		for (int i = 0; i < types.length(); i++) {
			JSONObject type = types.optJSONObject(i);
			if (type.optString("codeValue").equals(code)) return type;
		}
		return null;
	}

	private JSONObject typeByName(String list, String name) {
		JSONArray types = configuration.optJSONArray(list);
		for (int i = 0; i < types.length(); i++) if (types.optJSONObject(i).optString("name").equals(name)) return types.optJSONObject(i);
		return null;
	}

	// ---------------------------------------------------------------- adverts

	private Advert advert(String id) {
		Advert advert = id == null ? null : adverts.get(id.trim());
		if (advert == null) throw new Fault("2000", "This advert does not exist.");
		return advert;
	}

	/** The advert's status, after its review time or lifetime has run out. */
	private static String status(Advert a) {
		if ("DELAYED".equals(a.status) && now() >= a.reviewUntil) a.status = "ACTIVE";
		if ("ACTIVE".equals(a.status) && now() >= a.expiresOn) a.status = "EXPIRED";
		return a.status;
	}

	private static boolean isActive(Advert a) { return "ACTIVE".equals(status(a)); }

	private static boolean isOwner(Advert a, User u) { return u != null && a.ownerId != null && a.ownerId == u.id; }

	/** Which of REACTIVATE, DEACTIVATE, PAUSE, EXTEND, EDIT the advert's status allows. */
	private static List<String> actions(Advert a) {
		switch (status(a)) {
			case "ACTIVE": return a.expiresOn - now() <= EXTEND_WINDOW
					? Arrays.asList("PAUSE", "EXTEND", "DEACTIVATE", "EDIT") : Arrays.asList("PAUSE", "DEACTIVATE", "EDIT");
			case "DELAYED": return Arrays.asList("DEACTIVATE", "EDIT");
			case "PAUSED": return Arrays.asList("REACTIVATE", "DEACTIVATE", "EDIT");
			case "DEACTIVATED":
			case "EXPIRED": return Collections.singletonList("REACTIVATE");
			default: return Collections.emptyList();
		}
	}

	private JSONObject getAdvert(Req r, String advertId) throws JSONException {
		boolean own = r.flag("myAdvert", false) || r.flag("onlyEditableAdvert", false);
		// No result for an unknown or offline advert: the app shows "advert not found".
		if (!own && (advertId == null || !adverts.containsKey(advertId.trim()))) return null;
		Advert a = advert(advertId);
		if (own) {
			if (!isOwner(a, login(r))) throw new Fault("2010", "This is not one of your adverts.");
			if (r.flag("onlyEditableAdvert", false) && !actions(a).contains("EDIT")) throw new Fault("2011", "This advert can no longer be edited.");
		} else if (!isActive(a) && !(isOwner(a, r.user) && !a.status.equals("NEW") && !a.status.equals("MAIL_SENT"))) {
			return null;
		}
		return advertJson(a, r, r.flag("plainText", true), null);
	}

	private JSONObject secondaryAdvertData(Req r) throws JSONException {
		Advert a = advert(r.s("advertId"));
		if (r.flag("incrementViewCountBy1", false)) a.viewCount++;
		Long best = a.bestOfferEnabled ? 0L : null; // 0: takes offers, none yet (the app formats zero)
		for (Offer offer : offers) if (a.bestOfferEnabled && offer.advertId.equals(a.id) && offer.cents > best) best = offer.cents;
		User owner = a.ownerId == null ? null : usersById.get(a.ownerId);
		return o("viewCount", a.viewCount, "bestOffer", best, "isOnline", owner != null && online(owner),
				"profileName", owner == null ? null : owner.commercial && owner.companyName != null ? owner.companyName : displayName(owner),
				"profileImage", owner == null ? null : marktImage(owner.commercial && owner.companyImage != null ? owner.companyImage : owner.profileImage));
	}

	private JSONObject usersAdverts(Req r) throws JSONException {
		long userId = r.number("userId", -1);
		List<Advert> list = new ArrayList<Advert>();
		for (Advert a : adverts.values()) if (a.ownerId != null && a.ownerId == userId && isActive(a)) list.add(a);
		Collections.sort(list, (a, b) -> Long.compare(b.activatedOn, a.activatedOn));
		JSONArray result = new JSONArray();
		for (Advert a : list.subList(0, Math.min(list.size(), r.integer("limit", 6)))) result.put(advertJson(a, r, true, null));
		return o("adverts", result, "totalResultSize", list.size());
	}

	// ---------------------------------------------------------------- bookmarks

	private Set<String> bookmarksOf(Req r) {
		String key = r.user != null ? "user:" + r.user.id : "visitor:" + (r.visitor == null ? "anonymous" : r.visitor);
		Set<String> set = bookmarks.get(key);
		if (set == null) bookmarks.put(key, set = new LinkedHashSet<String>());
		return set;
	}

	private JSONObject getBookmarks(Req r) throws JSONException {
		List<Advert> list = new ArrayList<Advert>();
		for (String id : bookmarksOf(r)) {
			Advert a = adverts.get(id);
			if (a != null && isActive(a)) list.add(0, a);
		}
		int offset = Math.max(0, r.integer("offset", 0)), limit = r.integer("limit", 20);
		JSONArray result = new JSONArray();
		for (int i = offset; i < Math.min(list.size(), offset + limit); i++) result.put(advertJson(list.get(i), r, r.flag("plainText", true), null));
		return o("bookmarkedAdverts", result, "totalBookmarksCount", list.size());
	}

	private JSONObject addBookmark(Req r) {
		Advert a = advert(r.s("advertId"));
		Set<String> set = bookmarksOf(r);
		set.remove(a.id);
		set.add(a.id);
		return new JSONObject();
	}

	// ---------------------------------------------------------------- create, edit, images, activation

	/** Reads and checks the advert form fields of createAdvert and editAdvert into the advert. */
	private void readAdvertForm(Req r, Advert a, User u) {
		Fault invalid = new Fault();
		String subject = trim(r.s("subject")), body = trim(r.s("body"));
		if (subject == null) invalid.add("4001", "Please enter a title.");
		else if (subject.length() > 100) invalid.add("4002", "The title may have at most 100 characters.");
		if (body == null) invalid.add("4003", "Please enter a description.");
		JSONObject type = typeByCode("advertTypes", r.s("advertType", ""));
		if (type == null || !type.optBoolean("insertionAllowed")) {
			invalid.add("4004", "Please choose an advert type.");
		} else if ("COMMERCIAL_OFFER".equals(type.optString("name")) && (u == null || !u.commercial)) {
			invalid.add("4005", "Only commercial accounts can place commercial offers.");
		}
		String place = r.s("zipcode");
		Region region = place == null ? null : resolveRegion(place);
		if (region == null) invalid.add("4006", place == null ? "Please enter a zip code or place." : "The place \"" + place + "\" is unknown.");
		Category category = r.s("categoryId") == null ? null : categories.get(parseNumber(r.s("categoryId"), "categoryId"));
		if (category == null) invalid.add("4007", "Please choose a category.");
		else if (!category.children.isEmpty()) invalid.add("4008", "Please choose a sub category of " + category.name + ".");
		Long price = null;
		if (r.s("price") != null) {
			price = euros(r.s("price"), null);
			if (price == null || price > Integer.MAX_VALUE) invalid.add("4009", "Please enter a valid price, e.g. 120 or 120,50.");
		}
		JSONObject priceType = r.s("priceType") != null ? typeByCode("priceTypes", r.s("priceType"))
				: price != null ? typeByName("priceTypes", "EXACT") : null;
		if (r.s("priceType") != null && priceType == null) {
			invalid.add("4010", "Please choose a price type.");
		} else if (priceType != null && "REQUIRED".equals(priceType.optString("valueRequirement")) && price == null) {
			invalid.add("4011", "Please enter a price.");
		} else if (priceType != null && "INAPPLICABLE".equals(priceType.optString("valueRequirement"))) {
			price = null;
		}
		String email = u != null ? u.email : lower(r.s("email"));
		if (email == null || !EMAIL.matcher(email).matches()) invalid.add("4012", "Please enter a valid e-mail address.");
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (Attribute attribute : category == null ? Collections.<Attribute>emptyList() : attributesOf(category)) {
			String value = trim(r.s(attribute.paramName));
			if (value == null) continue;
			boolean valid = attribute.values.isEmpty() || attribute.values.containsKey(value);
			if ("INTEGER".equals(attribute.type)) {
				try {
					int number = Integer.parseInt(value);
					valid = (attribute.min == null || number >= attribute.min) && (attribute.max == null || number <= attribute.max);
				} catch (NumberFormatException e) {
					valid = false;
				}
			}
			if (valid) attributes.put(attribute.paramName, value);
			else invalid.add("4013", "Please check the value of " + attribute.label + ".");
		}
		invalid.throwIfAny();
		a.subject = subject;
		a.body = body;
		a.advertType = r.s("advertType");
		a.region = zipRegion(region);
		a.categoryId = category.id;
		a.price = price == null ? null : (int) (long) price;
		a.priceType = priceType == null ? null : priceType.optString("codeValue");
		a.email = email;
		a.phone = trim(r.s("phone"));
		a.attributes.clear();
		a.attributes.putAll(attributes);
	}

	private JSONObject createAdvert(Req r) throws JSONException {
		if (configuration.optBoolean("advertCreationForceLogin")) login(r);
		Advert a = new Advert();
		readAdvertForm(r, a, r.user);
		do {
			a.id = String.format("%08x", random.nextInt());
		} while (adverts.containsKey(a.id));
		a.ownerId = r.user == null ? null : r.user.id;
		a.status = "NEW";
		a.createdOn = a.activatedOn = now();
		adverts.put(a.id, a);
		contributed(r);
		return o("advertId", a.id);
	}

	/** Counts a logged-in user's advert or message; the one that reaches the threshold asks for a rating. */
	private void contributed(Req r) {
		if (r.user != null && ++r.user.contributions >= ratingRequestAfterContributions && !r.user.ratingRequested) {
			r.user.ratingRequested = r.askRating = true;
		}
	}

	/** The advert may be changed by its owner, and before activation also by the anonymous creator. */
	private Advert changeableAdvert(Req r) {
		Advert a = advert(r.s("advertId"));
		boolean unactivated = a.status.equals("NEW") || a.status.equals("MAIL_SENT");
		if (!isOwner(a, r.user) && !(a.ownerId == null && unactivated)) {
			login(r);
			throw new Fault("2010", "This is not one of your adverts.");
		}
		return a;
	}

	private String temporaryImage(Req r, String maxSizeKey) throws JSONException {
		byte[] data = r.files.get("image");
		if (data == null || data.length == 0) throw new Fault("4020", "No image was received.");
		if (data.length > configuration.getLong(maxSizeKey)) throw new Fault("4021", "The image is too large.");
		String uuid = UUID.randomUUID().toString();
		temporaryImages.put(uuid, storeImage(data).id);
		return uuid;
	}

	private List<String> imagesForUuids(List<String> uuids) {
		List<String> result = new ArrayList<String>();
		for (String uuid : uuids) {
			String image = temporaryImages.get(uuid);
			if (image == null) throw new Fault("4022", "An image upload has expired. Please add the image again.");
			result.add(image);
		}
		if (result.size() > configuration.optInt("maxNumberOfImages", 20)) {
			throw new Fault("4023", "An advert can have at most " + configuration.optInt("maxNumberOfImages", 20) + " images.");
		}
		return result;
	}

	private JSONObject setAdvertImages(Req r) {
		Advert a = changeableAdvert(r);
		List<String> images = imagesForUuids(r.all("imageUUID"));
		a.images.clear();
		a.images.addAll(images);
		return new JSONObject();
	}

	/** Adverts with links in their text go into review (DELAYED) for REVIEW_TIME. */
	private static boolean needsReview(Advert a) {
		String text = (a.subject + " " + a.body).toLowerCase(Locale.ROOT);
		return text.contains("http") || text.contains("www.");
	}

	private static void activate(Advert a) {
		boolean review = needsReview(a);
		a.status = review ? "DELAYED" : "ACTIVE";
		a.activatedOn = now();
		a.expiresOn = a.activatedOn + ADVERT_LIFETIME;
		a.reviewUntil = review ? a.activatedOn + REVIEW_TIME : 0;
		a.activationCode = null;
	}

	/** The owner's advert goes live at once; an anonymous one gets an activation mail. */
	private JSONObject activateAdvert(Req r) throws JSONException {
		Advert a = changeableAdvert(r);
		if (!a.status.equals("NEW") && !a.status.equals("MAIL_SENT")) throw new Fault("4030", "This advert has already been activated.");
		if (isOwner(a, r.user)) {
			activate(a);
			return o("activationMailSent", false, "delayed", a.status.equals("DELAYED"));
		}
		a.status = "MAIL_SENT";
		a.activationCode = code();
		String link = SITE + "/aktivieren.htm?code=" + a.activationCode;
		mails.add(new Mail(a.email, "Please activate your advert \"" + a.subject + "\"",
				"Open this link to put your advert online:\n" + link, link));
		return o("activationMailSent", true);
	}

	private JSONObject activateAdvertWithUrl(Req r) throws JSONException {
		String code = urlQuery(r.s("url", "")).get("code");
		for (Advert a : adverts.values()) {
			if (code != null && code.equals(a.activationCode) && a.status.equals("MAIL_SENT")) {
				activate(a);
				return o("advertId", a.id, "delayed", a.status.equals("DELAYED"));
			}
		}
		throw new Fault("4031", "This activation link is invalid or has already been used.");
	}

	private JSONObject editAdvert(Req r) {
		User u = login(r);
		Advert a = advert(r.s("advertId"));
		if (!isOwner(a, u)) throw new Fault("2010", "This is not one of your adverts.");
		if (!actions(a).contains("EDIT")) throw new Fault("2011", "This advert can no longer be edited.");
		List<String> images = r.has("imageUUID") ? imagesForUuids(r.all("imageUUID")) : null;
		readAdvertForm(r, a, u);
		if (images != null) {
			a.images.clear();
			a.images.addAll(images);
		}
		if (a.status.equals("ACTIVE") && needsReview(a)) {
			a.status = "DELAYED";
			a.reviewUntil = now() + REVIEW_TIME;
		}
		return new JSONObject();
	}

	private JSONObject temporaryImagesFromAdvert(Req r) throws JSONException {
		Advert a = advert(r.s("advertId"));
		if (!isOwner(a, login(r))) throw new Fault("2010", "This is not one of your adverts.");
		JSONArray result = new JSONArray();
		for (String image : a.images) {
			String uuid = UUID.randomUUID().toString();
			temporaryImages.put(uuid, image);
			result.put(advertImage(image, uuid));
		}
		return o("images", result);
	}

	private JSONObject shareAdvert(Req r) {
		User u = login(r);
		Advert a = advert(r.s("advertId"));
		if (!r.social) throw new Fault(NOT_CONNECTED_TO_FACEBOOK, "Please log in with your social network account to share adverts.");
		Share share = new Share();
		share.advertId = a.id;
		share.userId = u.id;
		share.sharedOn = now();
		shares.add(share);
		return new JSONObject();
	}

	// ---------------------------------------------------------------- my adverts

	private JSONObject myAdverts(Req r) throws JSONException {
		User u = login(r);
		String keyword = lower(r.s("keywordFilter")), state = r.s("stateFilter");
		List<Advert> list = new ArrayList<Advert>();
		for (Advert a : adverts.values()) {
			if (isOwner(a, u) && !a.status.equals("NEW") && !a.status.equals("MAIL_SENT")
					&& (keyword == null || a.id.equals(keyword) || (a.subject + " " + a.body).toLowerCase(Locale.ROOT).contains(keyword))
					&& (state == null || state.equals(status(a)))) {
				list.add(a);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(b.activatedOn, a.activatedOn));
		JSONArray result = new JSONArray();
		for (Advert a : list) {
			result.put(o("advertId", a.id, "status", status(a), "subject", a.subject, "price", a.price, "priceType", a.priceType,
					"image", a.images.isEmpty() ? null : marktImage(a.images.get(0)), "availableActions", new JSONArray(actions(a)),
					"expiresOn", a.expiresOn, "viewCount", a.viewCount));
		}
		return o("myAdverts", result, "totalResultsCount", list.size());
	}

	private JSONObject changeMyAdverts(Req r) throws JSONException {
		User u = login(r);
		String action = r.s("action", "");
		JSONArray results = new JSONArray();
		for (String id : r.all("advertId")) {
			Advert a = adverts.get(id);
			String status = "SUCCESS", message;
			if (a == null || !isOwner(a, u)) {
				status = "ERROR";
				message = "Advert " + id + " is not one of your adverts.";
			} else if (action.equals("EDIT") || !actions(a).contains(action)) {
				status = "ERROR";
				message = "\"" + a.subject + "\": this is not possible for an advert in state " + status(a) + ".";
			} else {
				long now = now();
				if (action.equals("PAUSE")) {
					a.status = "PAUSED";
				} else if (action.equals("DEACTIVATE")) {
					a.status = "DEACTIVATED";
				} else if (action.equals("EXTEND")) {
					a.expiresOn = now + ADVERT_LIFETIME;
				} else if (a.status.equals("PAUSED") && a.expiresOn > now) {
					a.status = "ACTIVE";
				} else {
					a.status = "ACTIVE";
					a.activatedOn = now;
					a.expiresOn = now + ADVERT_LIFETIME;
				}
				message = "\"" + a.subject + "\": done.";
			}
			results.put(o("advertId", id, "status", status, "message", message));
		}
		return o("changeMyAdvertsResults", results);
	}

	// ---------------------------------------------------------------- contact, offers, reports, feedback

	/** Contacting an advert: a mailbox message to its owner, or a mail to an anonymous advertiser. */
	private JSONObject sendMessage(Req r) {
		Advert a = advert(r.s("advertId"));
		if (!isActive(a)) throw new Fault("2001", "This advert is no longer available.");
		if (!a.contactable) throw new Fault("5010", "The advertiser cannot be contacted.");
		String text = trim(r.s("message")), email = r.user != null ? r.user.email : lower(r.s("senderEmail"));
		Fault invalid = new Fault();
		if (text == null) invalid.add("5011", "Please enter a message.");
		if (email == null || !EMAIL.matcher(email).matches()) invalid.add("5003", "Please enter a valid e-mail address.");
		if (isOwner(a, r.user)) invalid.add("5012", "This is your own advert.");
		invalid.throwIfAny();
		if (a.ownerId == null) {
			mails.add(new Mail(a.email, "Message about \"" + a.subject + "\"", text + "\n\nFrom: " + email, null));
		} else {
			Mailbox from = r.user != null ? mailboxOf(r.user) : anonymousMailbox(email, trim(r.s("senderName")));
			Mailbox to = mailboxOf(usersById.get(a.ownerId));
			post(findOrCreateThread(a.subject, a.id, from.id, to.id), from, text, null, null, null, null, null);
		}
		contributed(r);
		return new JSONObject();
	}

	private JSONObject sendProfileMessage(Req r) {
		User u = login(r);
		User other = usersById.get(r.s("contactedUserId") == null || r.s("contactedUserId").equals("null") ? -1 : r.number("contactedUserId", -1));
		if (other == null || !other.active) throw new Fault("3020", "This user does not exist.");
		if (other == u) throw new Fault("5013", "You cannot write to yourself.");
		String text = trim(r.s("message"));
		if (text == null) throw new Fault("5011", "Please enter a message.");
		Mailbox from = mailboxOf(u);
		post(findOrCreateThread("Message to " + displayName(other), null, from.id, other.mailboxId), from, text, null, null, null, null, null);
		contributed(r);
		return new JSONObject();
	}

	private JSONObject submitAdvertOffer(Req r) {
		Advert a = advert(r.s("advertId"));
		if (!isActive(a)) throw new Fault("2001", "This advert is no longer available.");
		if (!a.bestOfferEnabled) throw new Fault("5001", "This advert does not take price offers.");
		if (isOwner(a, r.user)) throw new Fault("5004", "You cannot make an offer for your own advert.");
		Long cents = r.s("offer") == null ? null : euros(r.s("offer"), null);
		String email = r.s("email") != null ? lower(r.s("email")) : r.user == null ? null : r.user.email;
		Fault invalid = new Fault();
		if (cents == null || cents <= 0) invalid.add("5002", "Please enter your offer in euros, e.g. 120 or 120,50.");
		if (email == null || !EMAIL.matcher(email).matches()) invalid.add("5003", "Please enter a valid e-mail address.");
		invalid.throwIfAny();
		Offer offer = new Offer();
		offer.advertId = a.id;
		offer.offer = r.s("offer");
		offer.cents = cents;
		offer.email = email;
		offer.message = trim(r.s("message"));
		offer.userId = r.user == null ? null : r.user.id;
		offer.offeredOn = now();
		offers.add(offer);
		User owner = a.ownerId == null ? null : usersById.get(a.ownerId);
		if (owner == null || notificationEnabled(owner, "BEST_OFFER", "EMAIL")) {
			mails.add(new Mail(owner == null ? a.email : owner.email, "New price offer for \"" + a.subject + "\"",
					"Offer: " + offer.offer + " €\nFrom: " + email + (offer.message == null ? "" : "\n\n" + offer.message), null));
		}
		return new JSONObject();
	}

	private JSONObject reportAdvert(Req r) {
		Advert a = advert(r.s("advertId"));
		String reason = r.s("reason"), message = trim(r.s("message"));
		boolean known = false;
		for (int i = 0; i < reportReasons.length(); i++) known |= reportReasons.optJSONObject(i).optString("parameterValue").equals(reason);
		if (!known) throw new Fault("5020", "Please choose a reason.");
		if (reason.equals("OTHER") && message == null) throw new Fault("5021", "Please describe the problem.");
		Report report = new Report();
		report.advertId = a.id;
		report.reason = reason;
		report.message = message;
		report.userId = r.user == null ? null : r.user.id;
		report.reportedOn = now();
		reports.add(report);
		return new JSONObject();
	}

	private JSONObject sendAppFeedback(Req r) {
		String message = trim(r.s("message")), email = trim(r.s("email"));
		if (message == null) throw new Fault("5030", "Please enter your feedback.");
		if (email != null && !EMAIL.matcher(email).matches()) throw new Fault("5003", "Please enter a valid e-mail address.");
		Feedback entry = new Feedback();
		entry.email = email;
		entry.message = message;
		entry.userId = r.user == null ? null : r.user.id;
		entry.meta.putAll(meta(r));
		feedback.add(entry);
		return new JSONObject();
	}

	// ---------------------------------------------------------------- mailbox

	private Mailbox mailboxOf(User u) { return mailboxes.get(u.mailboxId); }

	private Mailbox myMailbox(Req r) { return mailboxOf(login(r)); }

	private Mailbox newMailbox(Long userId, String email, String name) {
		Mailbox mailbox = new Mailbox();
		mailbox.id = nextId++;
		mailbox.userId = userId;
		mailbox.email = email;
		mailbox.name = name;
		mailboxes.put(mailbox.id, mailbox);
		return mailbox;
	}

	private Mailbox anonymousMailbox(String email, String name) {
		for (Mailbox mailbox : mailboxes.values()) {
			if (mailbox.userId == null && email.equals(mailbox.email)) {
				mailbox.name = name == null ? mailbox.name : name;
				return mailbox;
			}
		}
		return newMailbox(null, email, name);
	}

	private MailThread findOrCreateThread(String subject, String advertId, long mailbox, long other) {
		for (MailThread t : threads.values()) {
			if (Objects.equals(advertId, t.advertId) && t.mailboxIds.contains(mailbox) && t.mailboxIds.contains(other)) return t;
		}
		MailThread t = new MailThread();
		t.id = nextId++;
		t.subject = subject;
		t.advertId = advertId;
		t.mailboxIds.add(mailbox);
		t.mailboxIds.add(other);
		threads.put(t.id, t);
		return t;
	}

	private MailThread thread(Req r) {
		long mailbox = myMailbox(r).id;
		MailThread t = threads.get(r.number("threadId", -1));
		if (t == null || !t.mailboxIds.contains(mailbox)) throw new Fault("6010", "This conversation does not exist.");
		return t;
	}

	private static ThreadState state(MailThread t, long mailbox) {
		ThreadState state = t.states.get(mailbox);
		if (state == null) t.states.put(mailbox, state = new ThreadState());
		return state;
	}

	private boolean blocked(long mailbox, long by) {
		Map<Long, Long> blockedBy = blocks.get(by);
		return blockedBy != null && blockedBy.containsKey(mailbox);
	}

	/** The thread's messages the mailbox sees (not hidden, not deleted), oldest first. */
	private static List<Message> visibleMessages(MailThread t, long mailbox) {
		Long deletedOn = state(t, mailbox).deletedOn;
		List<Message> result = new ArrayList<Message>();
		for (Message m : t.messages) if (!m.hiddenFor.contains(mailbox) && (deletedOn == null || m.sendDate > deletedOn)) result.add(m);
		return result;
	}

	private static List<Message> unreadMessages(MailThread t, long mailbox) {
		List<Message> result = new ArrayList<Message>();
		for (Message m : visibleMessages(t, mailbox)) if (m.senderMailboxId != mailbox && !m.seenOn.containsKey(mailbox)) result.add(m);
		return result;
	}

	/** Unread messages in the mailbox's threads outside the trash. */
	private int unreadTotal(Mailbox mailbox) {
		int count = 0;
		for (MailThread t : threads.values()) {
			if (t.mailboxIds.contains(mailbox.id) && state(t, mailbox.id).trashedOn == null) count += unreadMessages(t, mailbox.id).size();
		}
		return count;
	}

	/** Adds a message; the thread leaves every trash; the other side gets a push message and/or mail as set. */
	private void post(MailThread t, Mailbox from, String text, String imageId, String locationName, String locationAddress,
			Double latitude, Double longitude) {
		for (long other : t.mailboxIds) {
			if (other != from.id && (blocked(from.id, other) || blocked(other, from.id))) {
				throw new Fault("6001", "Messages between you and this user are blocked.");
			}
		}
		Message m = new Message();
		m.id = nextId++;
		m.threadId = t.id;
		m.senderMailboxId = from.id;
		m.sendDate = Math.max(now(), t.messages.isEmpty() ? 0 : t.messages.get(t.messages.size() - 1).sendDate + 1);
		m.text = text;
		m.imageId = imageId;
		m.locationName = locationName;
		m.locationAddress = locationAddress;
		m.latitude = latitude;
		m.longitude = longitude;
		m.seenOn.put(from.id, m.sendDate);
		t.messages.add(m);
		for (long id : t.mailboxIds) {
			state(t, id).trashedOn = null;
			Mailbox mailbox = mailboxes.get(id);
			User user = mailbox.userId == null ? null : usersById.get(mailbox.userId);
			if (id == from.id) continue;
			if (user != null && user.gcmRegistrationId != null && notificationEnabled(user, "NEW_MESSAGE", "MOBILE_PUSH_NOTIFICATION")) {
				pushes.add(new Push(user.gcmRegistrationId, user.id, t.id));
			}
			if (user == null || notificationEnabled(user, "NEW_MESSAGE", "EMAIL")) {
				mails.add(new Mail(user == null ? mailbox.email : user.email, "New message: " + t.subject,
						(text == null ? "" : text) + "\n\nFrom: " + participantName(from), null));
			}
		}
	}

	private JSONObject mailboxThreads(Req r) throws JSONException {
		final long me = myMailbox(r).id;
		String advertId = r.s("advertId"), threadState = r.s("threadState", "UNTRASHED"), messageState = r.s("messageState", "ALL");
		int page = Math.max(0, r.integer("page", 0)), limit = r.integer("limit", 20);
		final Map<MailThread, Message> last = new HashMap<MailThread, Message>();
		for (MailThread t : threads.values()) {
			List<Message> visible = t.mailboxIds.contains(me) ? visibleMessages(t, me) : Collections.<Message>emptyList();
			int unread = visible.isEmpty() ? 0 : unreadMessages(t, me).size();
			if (!visible.isEmpty() && (state(t, me).trashedOn != null) == threadState.equals("TRASHED")
					&& (advertId == null || advertId.equals(t.advertId))
					&& (messageState.equals("ALL") || messageState.equals("UNSEEN") == unread > 0)) {
				last.put(t, visible.get(visible.size() - 1));
			}
		}
		List<MailThread> list = new ArrayList<MailThread>(last.keySet());
		Collections.sort(list, (a, b) -> Long.compare(last.get(b).sendDate, last.get(a).sendDate));
		JSONArray result = new JSONArray();
		for (int i = page * limit; i < Math.min(list.size(), (page + 1) * limit); i++) {
			MailThread t = list.get(i);
			result.put(o("threadInstance", threadInstance(t, me), "lastMessageInstance", messageInstance(last.get(t), me),
					"unreadMessagesCount", unreadMessages(t, me).size()));
		}
		return o("threads", result, "hasMoreThreads", (page + 1) * limit < list.size());
	}

	/** Newest first, at most limit, with sendDate <= maxDate when given. */
	private JSONObject threadMessages(Req r) throws JSONException {
		long me = myMailbox(r).id;
		MailThread t = thread(r);
		long maxDate = r.number("maxDate", Long.MAX_VALUE);
		int limit = r.integer("limit", 20);
		List<Message> visible = visibleMessages(t, me);
		JSONArray result = new JSONArray();
		int i = visible.size() - 1;
		while (i >= 0 && visible.get(i).sendDate > maxDate) i--;
		for (; i >= 0 && result.length() < limit; i--) result.put(messageInstance(visible.get(i), me));
		return o("hasOlderMessages", i >= 0, "messageInstances", result);
	}

	/** The logged-in user's thread about the advert, or no result when there is none yet. */
	private JSONObject threadInstanceForAdvert(Req r) throws JSONException {
		long me = myMailbox(r).id;
		Advert a = advert(r.s("advertId"));
		for (MailThread t : threads.values()) if (a.id.equals(t.advertId) && t.mailboxIds.contains(me)) return threadInstance(t, me);
		return null;
	}

	private JSONObject threadInstanceForUserProfile(Req r) throws JSONException {
		long me = myMailbox(r).id;
		User other = usersById.get(r.number("contactedUserId", -1));
		if (other == null) throw new Fault("3020", "This user does not exist.");
		for (MailThread t : threads.values()) {
			if (t.advertId == null && t.mailboxIds.contains(me) && t.mailboxIds.contains(other.mailboxId)) return threadInstance(t, me);
		}
		return null;
	}

	private JSONObject submitMailboxMessage(Req r) {
		Mailbox me = myMailbox(r);
		MailThread t = thread(r);
		String text = trim(r.s("message")), image = null;
		if (r.s("imageUUID") != null) image = imagesForUuids(r.all("imageUUID")).get(0);
		Double latitude = r.decimal("locationLat"), longitude = r.decimal("locationLong");
		boolean location = latitude != null && longitude != null;
		if (text == null && image == null && !location) throw new Fault("6021", "Please enter a message.");
		post(t, me, text, image, location ? r.s("locationName") : null, location ? r.s("locationAddress") : null,
				location ? latitude : null, location ? longitude : null);
		return new JSONObject();
	}

	private JSONObject markThreadAsRead(Req r) {
		long me = myMailbox(r).id;
		long before = r.number("beforeSendDate", Long.MAX_VALUE);
		for (Message m : unreadMessages(thread(r), me)) if (m.sendDate <= before) m.seenOn.put(me, now());
		return new JSONObject();
	}

	private JSONObject threadActions(Req r) {
		long me = myMailbox(r).id;
		List<MailThread> list = new ArrayList<MailThread>();
		for (String id : r.all("threadId")) {
			MailThread t = threads.get(Long.valueOf(parseNumber(id, "threadId")));
			if (t == null || !t.mailboxIds.contains(me)) throw new Fault("6010", "This conversation does not exist.");
			list.add(t);
		}
		long now = now();
		for (MailThread t : list) {
			ThreadState state = state(t, me);
			for (String action : r.all("action")) {
				switch (action) {
					case "TRASH": state.trashedOn = now; break;
					case "UNTRASH": state.trashedOn = null; break;
					case "DELETE": state.deletedOn = now; state.trashedOn = null; break;
					case "MARK_READ":
						for (Message m : unreadMessages(t, me)) m.seenOn.put(me, now);
						break;
					case "MARK_UNREAD":
						List<Message> visible = visibleMessages(t, me);
						for (int i = visible.size() - 1; i >= 0; i--) {
							if (visible.get(i).senderMailboxId != me) {
								visible.get(i).seenOn.remove(me);
								break;
							}
						}
						break;
					case "REPORT":
						state.reportedOn = now;
						ThreadReport report = new ThreadReport();
						report.threadId = t.id;
						report.mailboxId = me;
						report.reportedOn = now;
						threadReports.add(report);
						break;
					case "BLOCK":
						for (long other : t.mailboxIds) if (other != me) block(me, other);
						break;
					default: throw new Fault(INVALID_REQUEST, "Unknown action " + action);
				}
			}
		}
		return new JSONObject();
	}

	private void block(long mailbox, long other) {
		Map<Long, Long> blocked = blocks.get(mailbox);
		if (blocked == null) blocks.put(mailbox, blocked = new LinkedHashMap<Long, Long>());
		if (!blocked.containsKey(other)) {
			long on = now();
			while (blocked.containsValue(on)) on++;
			blocked.put(other, on);
		}
	}

	/** TRASH/UNTRASH+DELETE by trash state, MARK_READ or MARK_UNREAD, REPORT once, BLOCK while the other side is unblocked. */
	private List<String> availableThreadActions(MailThread t, long me) {
		List<String> result = new ArrayList<String>();
		ThreadState state = state(t, me);
		result.addAll(state.trashedOn == null ? Collections.singletonList("TRASH") : Arrays.asList("UNTRASH", "DELETE"));
		boolean incoming = false;
		for (Message m : visibleMessages(t, me)) incoming |= m.senderMailboxId != me;
		if (!unreadMessages(t, me).isEmpty()) result.add("MARK_READ");
		else if (incoming) result.add("MARK_UNREAD");
		if (incoming && state.reportedOn == null) result.add("REPORT");
		for (long other : t.mailboxIds) {
			if (other != me && !blocked(other, me)) {
				result.add("BLOCK");
				break;
			}
		}
		return result;
	}

	private JSONObject hideMessage(Req r) {
		long me = myMailbox(r).id, id = r.number("messageId", -1);
		for (MailThread t : threads.values()) {
			for (Message m : t.messages) {
				if (m.id == id && t.mailboxIds.contains(me)) {
					m.hiddenFor.add(me);
					return new JSONObject();
				}
			}
		}
		throw new Fault("6012", "This message does not exist.");
	}

	private JSONObject clearTrash(Req r) {
		long me = myMailbox(r).id;
		for (MailThread t : threads.values()) {
			ThreadState state = t.mailboxIds.contains(me) ? state(t, me) : null;
			if (state != null && state.trashedOn != null) {
				state.deletedOn = now();
				state.trashedOn = null;
			}
		}
		return new JSONObject();
	}

	/** Newest first, blocked before maxDate (0: no bound); the answer's maxDate is the cursor for the next page. */
	private JSONObject blockedMailboxes(Req r) throws JSONException {
		long me = myMailbox(r).id, maxDate = r.number("maxDate", 0);
		int limit = r.integer("limit", 15);
		List<Map.Entry<Long, Long>> list = new ArrayList<Map.Entry<Long, Long>>();
		Map<Long, Long> blocked = blocks.get(me);
		for (Map.Entry<Long, Long> e : blocked == null ? Collections.<Long, Long>emptyMap().entrySet() : blocked.entrySet()) {
			if (maxDate <= 0 || e.getValue() < maxDate) list.add(e);
		}
		Collections.sort(list, (a, b) -> Long.compare(b.getValue(), a.getValue()));
		JSONArray result = new JSONArray();
		Long cursor = null;
		for (Map.Entry<Long, Long> e : list.subList(0, Math.min(limit, list.size()))) {
			result.put(o("mailbox", participant(mailboxes.get(e.getKey())), "blockedOn", e.getValue()));
			cursor = e.getValue();
		}
		return o("maxDate", cursor, "hasMoreResults", list.size() > limit, "blockedMailboxes", result);
	}

	private JSONObject unblockMailboxes(Req r) {
		Map<Long, Long> blocked = blocks.get(myMailbox(r).id);
		for (String id : r.all("mailboxId")) if (blocked != null) blocked.remove(Long.valueOf(parseNumber(id, "mailboxId")));
		return new JSONObject();
	}

	private static boolean notificationEnabled(User u, String type, String channel) {
		Boolean enabled = u.notificationSettings.get(type + "/" + channel);
		return enabled == null || enabled;
	}

	private JSONObject notificationSettings(Req r) throws JSONException {
		User u = login(r);
		if (r.s("gcmRegistrationId") != null) u.gcmRegistrationId = r.s("gcmRegistrationId");
		JSONArray types = new JSONArray();
		for (Iterator<String> it = notificationTypes.keys(); it.hasNext();) {
			String type = it.next();
			JSONArray channels = new JSONArray();
			for (Iterator<String> c = notificationChannels.keys(); c.hasNext();) {
				String channel = c.next();
				channels.put(o("name", channel, "label", notificationChannels.getString(channel), "enabled", notificationEnabled(u, type, channel)));
			}
			types.put(o("name", type, "label", notificationTypes.getString(type), "channels", channels));
		}
		return o("notificationTypes", types);
	}

	private JSONObject setNotificationSetting(Req r) {
		User u = login(r);
		String channel = r.s("channel", ""), type = r.s("notificationType", "");
		if (!notificationTypes.has(type) || !notificationChannels.has(channel)) {
			throw new Fault(INVALID_REQUEST, "Unknown notification setting " + type + "/" + channel);
		}
		u.notificationSettings.put(type + "/" + channel, r.flag("enabled", false));
		if (r.s("gcmRegistrationId") != null) u.gcmRegistrationId = r.s("gcmRegistrationId");
		return new JSONObject();
	}

	/** The unread messages outside the trash, by thread (latest thread first). */
	private JSONObject pushNotification(Req r) throws JSONException {
		final long me = myMailbox(r).id;
		List<MailThread> list = new ArrayList<MailThread>();
		for (MailThread t : threads.values()) {
			if (t.mailboxIds.contains(me) && state(t, me).trashedOn == null && !unreadMessages(t, me).isEmpty()) list.add(t);
		}
		Collections.sort(list, (a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).sendDate, a.messages.get(a.messages.size() - 1).sendDate));
		JSONArray result = new JSONArray();
		int count = 0;
		for (MailThread t : list) {
			JSONArray messages = new JSONArray();
			for (Message m : unreadMessages(t, me)) {
				messages.put(o("text", m.text == null ? "" : m.text, "images", m.imageId == null ? null : new JSONArray().put(marktImage(m.imageId)),
						"sendDate", m.sendDate, "location", location(m), "sender", participantName(mailboxes.get(m.senderMailboxId))));
				count++;
			}
			result.put(o("thread", threadJson(t), "messages", messages));
		}
		return o("totalUnreadMessages", unreadTotal(mailboxes.get(me)), "totalNotificationMessages", count, "threads", result);
	}

	// ---------------------------------------------------------------- JSON of the state

	private JSONObject advertJson(Advert a, Req r, boolean plainText, Region from) throws JSONException {
		Category category = categories.get(a.categoryId);
		JSONArray images = new JSONArray();
		for (String image : a.images) images.put(advertImage(image, null));
		JSONArray attributes = new JSONArray();
		for (Attribute attribute : attributesOf(category)) {
			String value = a.attributes.get(attribute.paramName);
			if (value != null) {
				attributes.put(o("id", attribute.paramName, "paramValue", value, "name", attribute.label, "value", attribute.shown(value)));
			}
		}
		Set<String> bookmarked = bookmarks.get(r.user != null ? "user:" + r.user.id : "visitor:" + (r.visitor == null ? "anonymous" : r.visitor));
		return o("advertId", a.id, "ownerId", a.ownerId, "subject", a.subject, "body", plainText ? a.body : html(a.body),
				"activatedOn", a.activatedOn, "category", categoryJson(category, false), "advertType", a.advertType,
				"zipcode", a.region.zipcode, "city", a.region.city, "street", a.street,
				"distance", from == null ? null : Math.round(distanceKm(from, a.region) * 10) / 10.0,
				"coordinates", coordinates(a.region.latitude, a.region.longitude), "price", a.price, "priceType", a.priceType,
				"contactable", a.contactable, "phone", a.phone, "statelessUrl", SITE + "/expose.htm?advertId=" + a.id,
				"images", images, "attributes", attributes, "bestOfferEnabled", a.bestOfferEnabled,
				"bookmarked", bookmarked != null && bookmarked.contains(a.id));
	}

	private String imageUrl(Image image) { return baseUrl + "/images/" + image.id + ".jpg"; }

	/** An advert image: one rendition per format name (the same stored JPEG). */
	private JSONObject advertImage(String imageId, String uuid) throws JSONException {
		Image image = images.get(imageId);
		JSONObject formats = new JSONObject();
		for (String format : IMAGE_FORMATS) {
			formats.put(format, o("url", imageUrl(image), "dimension", o("width", image.width, "height", image.height)));
		}
		return o("uuid", uuid, "formats", formats);
	}

	/** Any other image: a list of renditions; null for no image. */
	private JSONObject marktImage(String imageId) throws JSONException {
		Image image = imageId == null ? null : images.get(imageId);
		return image == null ? null : o("formats", new JSONArray().put(o("url", imageUrl(image),
				"dimension", o("width", image.width, "height", image.height), "isCropped", false)));
	}

	private static JSONObject coordinates(double latitude, double longitude) throws JSONException {
		return o("latitude", latitude, "longitude", longitude);
	}

	/** The logged-in user's data, sent along only when it differs from what the app was last told (login or an edit). */
	private JSONObject changedLogin(User u) throws JSONException {
		JSONObject login = loggedInUser(u);
		if (login.toString().equals(u.reportedLogin)) return null;
		u.reportedLogin = login.toString();
		return login;
	}

	private JSONObject loggedInUser(User u) throws JSONException {
		return o("userId", u.id, "isCommercial", u.commercial, "loginName", u.profileName, "loginImage", marktImage(u.profileImage),
				"firstName", u.firstName, "lastName", u.lastName, "phone", u.phone);
	}

	private static String displayName(User u) {
		return u.profileName != null ? u.profileName : u.firstName != null ? u.firstName : u.email.substring(0, u.email.indexOf('@'));
	}

	private String participantName(Mailbox mailbox) {
		return mailbox.userId != null ? displayName(usersById.get(mailbox.userId))
				: mailbox.name != null ? mailbox.name : mailbox.email.substring(0, mailbox.email.indexOf('@'));
	}

	private static boolean online(User u) { return now() - u.lastSeen < ONLINE_TIME; }

	private JSONObject participant(Mailbox mailbox) throws JSONException {
		User user = mailbox.userId == null ? null : usersById.get(mailbox.userId);
		return o("mailboxId", mailbox.id, "userId", mailbox.userId, "displayName", participantName(mailbox),
				"isOnline", user != null && online(user), "hasProfile", user != null,
				"displayImage", user == null ? null : marktImage(user.profileImage));
	}

	private JSONObject threadJson(MailThread t) throws JSONException {
		JSONArray participants = new JSONArray();
		for (long id : t.mailboxIds) participants.put(participant(mailboxes.get(id)));
		Advert a = t.advertId == null ? null : adverts.get(t.advertId);
		return o("threadId", t.id, "subject", t.subject, "participants", participants, "advert", a == null ? null
				: o("advertId", a.id, "isActive", isActive(a), "ownerId", a.ownerId, "subject", a.subject,
						"image", a.images.isEmpty() ? null : marktImage(a.images.get(0))));
	}

	private JSONObject threadInstance(MailThread t, long me) throws JSONException {
		ThreadState state = state(t, me);
		return o("thread", threadJson(t), "trashedOn", state.trashedOn, "reportedOn", state.reportedOn,
				"availableActions", new JSONArray(availableThreadActions(t, me)));
	}

	private JSONObject messageInstance(Message m, long me) throws JSONException {
		return o("message", o("messageId", m.id, "senderMailboxId", m.senderMailboxId, "sendDate", m.sendDate, "text", m.text,
				"threadId", m.threadId, "images", m.imageId == null ? null : new JSONArray().put(marktImage(m.imageId)),
				"location", location(m)), "seenOn", m.seenOn.get(me));
	}

	private static JSONObject location(Message m) throws JSONException {
		return m.latitude == null ? null
				: o("name", m.locationName, "address", m.locationAddress, "coordinates", coordinates(m.latitude, m.longitude));
	}

	// ---------------------------------------------------------------- starting data

	private void load(JSONObject data) throws Exception {
		JSONArray list = data.getJSONArray("categories");
		for (int i = 0; i < list.length(); i++) rootCategories.add(loadCategory(list.getJSONObject(i), null));
		list = data.getJSONArray("regions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			regions.add(new Region(o.getString("zipcode"), o.getString("city"), o.getDouble("latitude"), o.getDouble("longitude")));
		}
		list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User u = new User();
			u.id = o.getLong("id");
			u.email = o.getString("email");
			u.password = string(o, "password");
			u.commercial = o.optBoolean("commercial");
			u.profileName = string(o, "profileName");
			u.companyName = string(o, "companyName");
			u.firstName = string(o, "firstName");
			u.lastName = string(o, "lastName");
			u.gender = string(o, "gender");
			u.birthDate = string(o, "birthDate");
			u.phone = string(o, "phone");
			u.street = string(o, "street");
			u.city = string(o, "city");
			u.zipcode = string(o, "zipcode");
			u.facebookToken = string(o, "facebookToken");
			u.prefillProfileName = string(o, "prefillProfileName");
			u.ratingRequested = o.optBoolean("ratingRequested");
			u.memberSince = startedOn - o.optLong("memberSinceDaysAgo") * DAY;
			u.profileImage = o.has("image") ? colourImage(o.getString("image"), 300, 300).id : null;
			u.companyImage = o.has("companyImage") ? colourImage(o.getString("companyImage"), 300, 300).id : null;
			addUser(u);
			nextId = Math.max(nextId, u.id + 1);
		}
		list = data.getJSONArray("adverts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Advert a = new Advert();
			a.id = o.getString("id");
			a.ownerId = o.has("owner") ? Long.valueOf(o.getLong("owner")) : null;
			a.email = a.ownerId == null ? string(o, "email") : usersById.get(a.ownerId).email;
			a.categoryId = o.getLong("category");
			a.advertType = o.getString("type");
			a.region = resolveRegion(o.getString("zipcode"));
			a.price = o.has("price") ? Integer.valueOf(o.getInt("price")) : null;
			a.priceType = string(o, "priceType");
			a.street = string(o, "street");
			a.phone = string(o, "phone");
			a.bestOfferEnabled = o.optBoolean("bestOffer");
			a.subject = o.getString("subject");
			a.body = o.getString("body");
			JSONObject attributes = o.optJSONObject("attributes");
			for (Iterator<String> it = attributes == null ? Collections.<String>emptyIterator() : attributes.keys(); it.hasNext();) {
				String name = it.next();
				a.attributes.put(name, attributes.getString(name));
			}
			a.createdOn = a.activatedOn = startedOn - o.optLong("daysAgo") * DAY;
			a.expiresOn = a.activatedOn + ADVERT_LIFETIME;
			a.status = o.optString("status", "ACTIVE");
			a.viewCount = o.optInt("views");
			JSONArray colours = o.optJSONArray("images");
			for (int j = 0; colours != null && j < colours.length(); j++) a.images.add(colourImage(colours.getString(j), 640, 480).id);
			adverts.put(a.id, a);
		}
		list = data.getJSONArray("threads");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Advert a = adverts.get(o.getString("advert"));
			JSONArray participants = o.getJSONArray("participants");
			MailThread t = findOrCreateThread(a.subject, a.id, usersById.get(participants.getLong(0)).mailboxId,
					usersById.get(participants.getLong(1)).mailboxId);
			JSONArray messages = o.getJSONArray("messages");
			for (int j = 0; j < messages.length(); j++) {
				JSONObject m = messages.getJSONObject(j);
				Message message = new Message();
				message.id = nextId++;
				message.threadId = t.id;
				message.senderMailboxId = usersById.get(m.getLong("from")).mailboxId;
				message.sendDate = startedOn - m.getLong("minutesAgo") * MINUTE;
				message.text = m.getString("text");
				message.imageId = m.has("image") ? colourImage(m.getString("image"), 640, 480).id : null;
				for (long mailbox : t.mailboxIds) {
					if (mailbox == message.senderMailboxId || m.optBoolean("seen")) message.seenOn.put(mailbox, message.sendDate);
				}
				t.messages.add(message);
			}
		}
	}

	private Category loadCategory(JSONObject o, Category parent) throws Exception {
		Category c = new Category();
		c.id = o.getLong("id");
		c.parent = parent;
		c.name = o.getString("name");
		if (parent != null) c.fullName.addAll(parent.fullName);
		c.fullName.add(c.name);
		c.level = c.fullName.size();
		JSONArray list = o.optJSONArray("keywords");
		for (int i = 0; list != null && i < list.length(); i++) c.keywords.add(list.getString(i));
		list = o.optJSONArray("attributes");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Attribute attribute = new Attribute();
			attribute.paramName = a.getString("paramName");
			attribute.label = a.getString("label");
			attribute.type = a.getString("type");
			attribute.range = a.optBoolean("range");
			attribute.min = a.has("min") ? Integer.valueOf(a.getInt("min")) : null;
			attribute.max = a.has("max") ? Integer.valueOf(a.getInt("max")) : null;
			JSONObject values = a.optJSONObject("values");
			for (Iterator<String> it = values == null ? Collections.<String>emptyIterator() : values.keys(); it.hasNext();) {
				String value = it.next();
				attribute.values.put(value, values.getString(value));
			}
			c.attributes.add(attribute);
		}
		categories.put(c.id, c);
		list = o.optJSONArray("children");
		for (int i = 0; list != null && i < list.length(); i++) c.children.add(loadCategory(list.getJSONObject(i), c));
		return c;
	}

	private void addUser(User u) {
		u.email = u.email.toLowerCase(Locale.ROOT);
		usersByEmail.put(u.email, u);
		usersById.put(u.id, u);
		u.mailboxId = newMailbox(u.id, u.email, null).id;
	}

	/** Start page buttons with their colours made into images, and searchCriteria present on each. */
	private JSONArray startPageButtons(JSONArray buttons) throws Exception {
		JSONArray result = new JSONArray();
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = new JSONObject(buttons.getJSONObject(i).toString());
			if (button.has("image")) button.put("image", marktImage(colourImage(button.getString("image"), 200, 200).id));
			if (!button.has("searchCriteria")) button.put("searchCriteria", new JSONObject());
			if (button.has("subActions")) button.put("subActions", startPageButtons(button.getJSONArray("subActions")));
			result.put(button);
		}
		return result;
	}

	// ---------------------------------------------------------------- helpers

	private Image colourImage(String colour, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.decode(colour));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return addImage(out.toByteArray(), width, height);
	}

	private Image storeImage(byte[] data) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			// not an image: refused below
		}
		if (image == null) throw new Fault("4020", "No image was received.");
		return addImage(data, image.getWidth(), image.getHeight());
	}

	private Image addImage(byte[] data, int width, int height) {
		Image image = new Image("img" + nextId++, data, width, height);
		images.put(image.id, image);
		return image;
	}

	static JSONObject o(Object... keysAndValues) throws JSONException {
		JSONObject result = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return result;
	}

	private static String string(JSONObject o, String key) { return o.isNull(key) ? null : o.optString(key); }

	static long now() { return System.currentTimeMillis(); }

	private String code() { return UUID.randomUUID().toString().replace("-", ""); }

	private static String trim(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

	private static String lower(String s) { return trim(s) == null ? null : s.trim().toLowerCase(Locale.ROOT); }

	private static long parseNumber(String text, String name) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new Fault(INVALID_REQUEST, "Invalid number for " + name + ": " + text);
		}
	}

	/** German-formatted euros ("1.234,5", "120", "120,50") in cents; null if not such a number (or a fault naming the param). */
	private static Long euros(String text, String name) {
		String value = text.replace("€", "").trim();
		if (EUROS.matcher(value).matches()) return new BigDecimal(value.replace(".", "").replace(',', '.')).movePointRight(2).longValue();
		if (name != null) throw new Fault(INVALID_REQUEST, "Invalid amount for " + name + ": " + text);
		return null;
	}

	private static String html(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>"); }

	static double distanceKm(Region a, Region b) { return distanceKm(a.latitude, a.longitude, b.latitude, b.longitude); }

	/** Great-circle distance (haversine). */
	static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	static String sha1Hex(String text) {
		try {
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) result.append(String.format("%02x", b));
			return result.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The query parameters of a URL (first value of each). */
	static Map<String, String> urlQuery(String url) {
		Req query = new Req("");
		try {
			String raw = new URI(url.trim()).getRawQuery();
			parseQuery(raw == null ? "" : raw, query);
		} catch (Exception e) {
			// no parameters
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : query.params.keySet()) if (query.s(name) != null) result.put(name, query.s(name).trim());
		return result;
	}

	/** application/x-www-form-urlencoded (UTF-8); a bare name counts as an empty value. */
	static void parseQuery(String text, Req into) {
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				into.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			throw new Fault(INVALID_REQUEST, "Badly encoded parameter " + s);
		}
	}

	/** A parameter of a header value, e.g. boundary=... or name="...". */
	static String headerParam(String header, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
		return m.find() ? m.group(2) != null ? m.group(2) : m.group(1) : null;
	}

	private static String cookie(Headers headers, String name) {
		List<String> values = headers.get("Cookie");
		for (String header : values == null ? Collections.<String>emptyList() : values) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name)) return pair[1];
			}
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
