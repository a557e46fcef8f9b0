// Part of the stand-in bookstore server (stubs/server): its state, seeded from data.json.
package bookserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows. The public lists are the state itself: the endpoints change them while holding
 * this object's lock, and a test reads or changes them the same way (synchronized (server.data()) {...}).
 */
public class Data {

	public static class Update {
		public double versionNumber;
		public String forceUpdate = "0";
		public String message = "";
	}

	public static class Site {
		public String curLanguage;
		public String _site_key;
	}

	public static class Banner {
		public String bookId;
		public String color;
	}

	public static class Category {
		public String id;
		public String name;
	}

	public static class Chapter {
		public String title;
		public String text;
	}

	public static class Paper {
		public String productId;
		public String price;
		public int stock;
		public String weight = "0.5";
	}

	/** The e-book product; its productId is the book's id. */
	public static class Epub {
		public String price;
		public String originalPrice;
		/** false: no file on the server (hasDownLoad "0"). */
		public boolean file = true;
		/** false: no sample (readSample answers code "2"). */
		public boolean sample = true;
		/** true: a PDF edition (attachType / bookType "2"; its zip holds book/NAME.pdf). */
		public boolean pdf;
	}

	public static class Audio {
		public String price;
	}

	public static class Book {
		public String id;
		public String title;
		public String author;
		public String categoryId;
		public String isbn;
		public String pages;
		public String pubDate;
		public String language = "en";
		public String keywords = "";
		public String desc;
		public int score;
		public int sales;
		public boolean recommend;
		public String color;
		public List<Chapter> chapters = new ArrayList<>();
		public Paper paper;
		public Epub epub;
		public Audio audio;
	}

	public static class User {
		public String id;
		public String email;
		public String password;
		public String username;
		public boolean validated;
		/** Name of the uploaded avatar under /files/avatar/, or null. */
		public String photo;
	}

	public static class Address {
		public String id;
		public String userId;
		public String username;
		public String tel;
		public String country;
		public String detailAddress;
	}

	public static class Shipping {
		public String id;
		public String name;
		public String freight;
		/** The countries it delivers to. */
		public List<String> countries = new ArrayList<>();
	}

	public static class Payment {
		public String id;
		public String name;
	}

	public static class CartItem {
		public String id;
		public String userId;
		/** The paper product's id. */
		public String productId;
		public int count;
	}

	public static class OrderItem {
		public String bookId;
		public String productId;
		public String title;
		public String price;
		public int count;
	}

	public static class Order {
		public String id;
		public String num;
		public String userId;
		/** "2" e-book, "1" paper. */
		public String type;
		public List<OrderItem> items = new ArrayList<>();
		public String subtotal;
		public String freight = "0.00";
		public String total;
		public String addressId;
		public String shippingId;
		public String paymentId;
		public String paymentName;
		/** "1" unpaid, "2" paid, "3" refunded. */
		public String status = "1";
		public String createTime;
		public String payTime;
		public String paypalId;
	}

	/** An e-book that a user owns (bought or taken free). */
	public static class ShelfEntry {
		public String userId;
		public String bookId;
		public String time;
		/** The order that bought it; "" for a free one. */
		public String orderNum = "";
	}

	public static class Comment {
		public String id;
		public String bookId;
		public String userId;
		public String text;
		public int score;
		public String time;
	}

	public static class Wish {
		public String userId;
		public String bookId;
		public String time;
	}

	/** A mail the server "sent" (validation, password reset); tests read them from {@link #outbox}. */
	public static class Mail {
		public String to;
		public String subject;
		public String body;
		public String time;
	}

	public Update update = new Update();
	public List<Site> sites = new ArrayList<>();
	public List<Banner> banners = new ArrayList<>();
	public List<Category> categories = new ArrayList<>();
	public List<Book> books = new ArrayList<>();
	public List<User> users = new ArrayList<>();
	public List<Address> addresses = new ArrayList<>();
	public List<Shipping> shipping = new ArrayList<>();
	public List<Payment> payments = new ArrayList<>();
	public List<CartItem> carts = new ArrayList<>();
	public List<Order> orders = new ArrayList<>();
	public List<ShelfEntry> shelf = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	public List<Wish> wishes = new ArrayList<>();
	public transient List<Mail> outbox = new ArrayList<>();
	/** Uploaded avatars by file name. */
	public transient Map<String, BookServer.Upload> avatars = new HashMap<>();
	private transient int seq = 1000;

	public static Data load(Path file) throws IOException {
		if (!Files.exists(file)) {
			throw new IOException("no data file at " + file.toAbsolutePath() + " (run from the project root)");
		}
		Data d = BookServer.GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
		d.outbox = new ArrayList<>();
		d.avatars = new HashMap<>();
		d.seq = 1000;
		return d;
	}

	/** Test hook: the update record that checkUpdate.jspx answers from. */
	public synchronized void setUpdate(double versionNumber, boolean force, String message) {
		update.versionNumber = versionNumber;
		update.forceUpdate = force ? "1" : "0";
		update.message = message;
	}

	synchronized String nextId() {
		return String.valueOf(++seq);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static boolean anonymous(String userId) {
		return userId == null || userId.isEmpty() || "0".equals(userId);
	}

	static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String money(String v) {
		return money(new BigDecimal(v));
	}

	public synchronized User user(String id) {
		for (User u : users) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	public synchronized Book book(String id) {
		for (Book b : books) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	public synchronized Book bookByPaperProduct(String productId) {
		for (Book b : books) {
			if (b.paper != null && b.paper.productId.equals(productId)) {
				return b;
			}
		}
		return null;
	}

	public synchronized Category category(String id) {
		for (Category c : categories) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	public synchronized Address address(String id) {
		for (Address a : addresses) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Shipping shippingMethod(String id) {
		for (Shipping s : shipping) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	public synchronized Payment payment(String id) {
		for (Payment p : payments) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	public synchronized Order order(String id) {
		for (Order o : orders) {
			if (o.id.equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** The user's cart rows, oldest first. */
	public synchronized List<CartItem> cartOf(String userId) {
		List<CartItem> out = new ArrayList<>();
		for (CartItem c : carts) {
			if (c.userId.equals(userId)) {
				out.add(c);
			}
		}
		return out;
	}

	/** The user's orders of a type ("1" paper, "2" e-book, null any), newest first. */
	public synchronized List<Order> ordersOf(String userId, String type) {
		List<Order> out = new ArrayList<>();
		for (Order o : orders) {
			if (o.userId.equals(userId) && (type == null || type.equals(o.type))) {
				out.add(0, o);
			}
		}
		return out;
	}

	/** The user's e-books, newest first. */
	public synchronized List<ShelfEntry> shelfOf(String userId) {
		List<ShelfEntry> out = new ArrayList<>();
		for (ShelfEntry s : shelf) {
			if (s.userId.equals(userId)) {
				out.add(0, s);
			}
		}
		return out;
	}

	public synchronized boolean owns(String userId, String bookId) {
		for (ShelfEntry s : shelf) {
			if (s.userId.equals(userId) && s.bookId.equals(bookId)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean wished(String userId, String bookId) {
		for (Wish w : wishes) {
			if (w.userId.equals(userId) && w.bookId.equals(bookId)) {
				return true;
			}
		}
		return false;
	}

	/** The user's wish list, newest first. */
	public synchronized List<Wish> wishesOf(String userId) {
		List<Wish> out = new ArrayList<>();
		for (Wish w : wishes) {
			if (w.userId.equals(userId)) {
				out.add(0, w);
			}
		}
		return out;
	}

	/** The book's comments (bookId set) or the user's (userId set), newest first. */
	public synchronized List<Comment> commentsOf(String bookId, String userId) {
		List<Comment> out = new ArrayList<>();
		for (Comment c : comments) {
			if ((bookId == null || c.bookId.equals(bookId)) && (userId == null || c.userId.equals(userId))) {
				out.add(0, c);
			}
		}
		return out;
	}

	/** The rating shown for a book: the rounded mean of its seeded score and its comments' scores. */
	public synchronized int score(Book b) {
		List<Comment> cs = commentsOf(b.id, null);
		int sum = b.score;
		for (Comment c : cs) {
			sum += c.score;
		}
		return Math.round((float) sum / (cs.size() + 1));
	}

	/** The e-book's attachType / bookType: "2" a PDF edition, "4" an EPUB. */
	static String type(Book b) {
		return b.epub != null && b.epub.pdf ? "2" : "4";
	}

	/** The price a list shows: the e-book's, else the paper book's, else the audio book's. */
	static String price(Book b) {
		if (b.epub != null) {
			return money(b.epub.price);
		}
		if (b.paper != null) {
			return money(b.paper.price);
		}
		return b.audio != null ? money(b.audio.price) : "0.00";
	}

	static boolean isFree(Book b) {
		return b.epub != null && new BigDecimal(b.epub.price).signum() <= 0;
	}

	static boolean isDiscounted(Book b) {
		return b.epub != null && !isFree(b) && b.epub.originalPrice != null
				&& new BigDecimal(b.epub.price).compareTo(new BigDecimal(b.epub.originalPrice)) < 0;
	}

	/** A page of a list (pageNo from 1). */
	static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
		if (pageNo < 1) {
			pageNo = 1;
		}
		if (pageSize < 1) {
			pageSize = 10;
		}
		int from = (pageNo - 1) * pageSize;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
	}
}
