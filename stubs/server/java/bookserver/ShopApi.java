// Part of the stand-in bookstore server (stubs/server): the shop's endpoints (book page, comments, wish list, cart, orders, addresses, payment).
package bookserver;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static bookserver.BookServer.obj;

/**
 * bookDetail, commentforbook, comment, addOrDelWishList, addcart, mycart, deleteCartItem, eBookBuildOrder, freeGet,
 * readSample, getShopMemberAddress, goAddPage, goEditPage, addShopMemberAddress, editShopMemberAddress,
 * getShippingMothed, getPaymentMethod, checkDelivery, buildOrder, androidAppPayPalVerifyPayment.
 */
class ShopApi {

	static void register(BookServer s) {
		Data d = s.data();

		// The book page for a user: e-book status "1" = not owned, "2" = owned (a PDF edition is listed under PDF); isCollect = on
		// the user's wish list.
		s.add("bookDetail.jspx", r -> {
			Data.Book b = d.book(r.p("bookId"));
			List<Object> content = new ArrayList<>();
			if (b == null) {
				return obj("content", content);
			}
			String uid = r.p("userId");
			boolean known = !Data.anonymous(uid) && d.user(uid) != null;
			Data.Category c = d.category(b.categoryId);
			String size = b.epub != null && b.epub.file ? s.files().bookZipSize(b.id) + "B" : "0B";
			List<Object> paper = new ArrayList<>();
			if (b.paper != null) {
				paper.add(obj("productId", b.paper.productId, "price", Data.money(b.paper.price)));
			}
			List<Object> epub = new ArrayList<>(), pdf = new ArrayList<>();
			if (b.epub != null) {
				(b.epub.pdf ? pdf : epub).add(obj("productId", b.id, "price", Data.money(b.epub.price),
						"originalPrice", Data.money(b.epub.originalPrice != null ? b.epub.originalPrice : b.epub.price),
						"status", known && d.owns(uid, b.id) ? "2" : "1", "hasDownLoad", b.epub.file ? "1" : "0",
						"attachType", Data.type(b), "attachUrl", b.epub.file ? BookFiles.zipUrl(r.base(), b.id) : "", "bookSize", size));
			}
			List<Object> audio = new ArrayList<>();
			if (b.audio != null) {
				audio.add(obj("price", Data.money(b.audio.price)));
			}
			StringBuilder text = new StringBuilder();
			for (Data.Chapter ch : b.chapters) {
				text.append("\u3016").append(ch.title).append("\u3017\n").append(ch.text).append("\n");
			}
			content.add(obj("bookId", b.id, "title", b.title, "author", b.author, "bookCategory", c != null ? c.name : "",
					"titleImg", BookFiles.coverUrl(r.base(), b.id), "pubDate", b.pubDate, "score", d.score(b),
					"isCollect", known && d.wished(uid, b.id) ? "1" : "0", "desc", b.desc, "price", Data.price(b),
					"bookSize", size, "bookContent", text.toString(), "Paper", paper, "epub", epub,
					"PDF", pdf, "Audio", audio));
			return obj("content", content);
		});

		// The book's comments, newest first; no commentList at all when it has none.
		s.add("commentforbook.jspx", r -> {
			List<Object> list = bookComments(d, r, r.p("contentId"));
			return list.isEmpty() ? obj() : obj("commentList", list);
		});

		s.add("comment.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Book b = d.book(r.p("contentId"));
			int score = r.num("score", 0);
			if (u == null || b == null || r.p("commentText").isEmpty() || score < 1 || score > 5) {
				return obj("status", "0");
			}
			Data.Comment c = new Data.Comment();
			c.id = d.nextId();
			c.bookId = b.id;
			c.userId = u.id;
			c.text = r.p("commentText");
			c.score = score;
			c.time = Data.now();
			d.comments.add(c);
			return obj("status", "1");
		});

		s.add("addOrDelWishList.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Book b = d.book(r.p("contentId"));
			if (u == null || b == null) {
				return obj("status", "0");
			}
			if (r.p("operate").equals("add")) {
				if (!d.wished(u.id, b.id)) {
					Data.Wish w = new Data.Wish();
					w.userId = u.id;
					w.bookId = b.id;
					w.time = Data.now();
					d.wishes.add(w);
				}
			} else if (r.p("operate").equals("del")) {
				d.wishes.removeIf(w -> w.userId.equals(u.id) && w.bookId.equals(b.id));
			} else {
				return obj("status", "0");
			}
			return obj("status", "1");
		});

		// status "1" added; "0" when the cart would then hold more than the stock (or user/product unknown).
		s.add("addcart.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Book b = d.bookByPaperProduct(r.p("productId"));
			int amount = r.num("productAmount", 1);
			if (u == null || b == null || amount < 1) {
				return obj("status", "0");
			}
			Data.CartItem row = null;
			for (Data.CartItem c : d.cartOf(u.id)) {
				if (c.productId.equals(b.paper.productId)) {
					row = c;
				}
			}
			int inCart = row == null ? 0 : row.count;
			if (inCart + amount > b.paper.stock) {
				return obj("status", "0");
			}
			if (row == null) {
				row = new Data.CartItem();
				row.id = d.nextId();
				row.userId = u.id;
				row.productId = b.paper.productId;
				d.carts.add(row);
			}
			row.count = inCart + amount;
			return obj("status", "1");
		});

		s.add("mycart.jspx", r -> {
			List<Object> rows = new ArrayList<>();
			for (Data.CartItem c : d.cartOf(r.p("userId"))) {
				Data.Book b = d.bookByPaperProduct(c.productId);
				if (b == null) {
					continue;
				}
				BigDecimal price = new BigDecimal(b.paper.price);
				rows.add(obj("cartItemId", c.id, "title", b.title,
						"author", b.author, "titleImg", BookFiles.coverUrl(r.base(), b.id), "price", Data.money(price),
						"count", String.valueOf(c.count), "weight", b.paper.weight,
						"priceTotal", Data.money(price.multiply(BigDecimal.valueOf(c.count)))));
			}
			return obj("cartItem", rows);
		});

		s.add("deleteCartItem.jspx", r -> {
			String uid = r.p("userId");
			String id = r.p("cartItem");
			boolean removed = d.carts.removeIf(c -> c.id.equals(id) && c.userId.equals(uid));
			return obj("status", removed ? "1" : "0");
		});

		// An unpaid e-book order; the payment verification then puts the book on the user's shelf.
		s.add("eBookBuildOrder.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Book b = d.book(r.p("contentId"));
			if (u == null || b == null || b.epub == null || Data.isFree(b) || d.owns(u.id, b.id)) {
				return obj("code", "failed");
			}
			Data.Order o = newOrder(d, u.id, "2");
			Data.OrderItem item = new Data.OrderItem();
			item.bookId = b.id;
			item.productId = b.id;
			item.title = b.title;
			item.price = Data.money(b.epub.price);
			item.count = 1;
			o.items.add(item);
			o.subtotal = item.price;
			o.total = item.price;
			if (!d.payments.isEmpty()) {
				o.paymentId = d.payments.get(0).id;
				o.paymentName = d.payments.get(0).name;
			}
			d.orders.add(o);
			return obj("code", "success", "payOrderMsg", obj("orderId", o.id, "orderNum", o.num, "orderItemName", b.title,
					"orderTotal", o.total, "orderPayment", o.paymentName != null ? o.paymentName : ""));
		});

		s.add("freeGet.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Book b = d.book(r.p("contentId"));
			if (u == null || b == null || !Data.isFree(b)) {
				return obj("code", "failed");
			}
			if (!d.owns(u.id, b.id)) {
				Data.ShelfEntry e = new Data.ShelfEntry();
				e.userId = u.id;
				e.bookId = b.id;
				e.time = Data.now();
				d.shelf.add(e);
			}
			return obj("code", "success");
		});

		// code "1" with the sample zip, "2" when the book has no sample of that type.
		s.add("readSample.jspx", r -> {
			Data.Book b = d.book(r.p("contentId"));
			String type = r.p("bookType");
			if (b == null || b.epub == null || !b.epub.sample || !(type.isEmpty() || type.equals("4"))) {
				return obj("code", "2");
			}
			return obj("code", "1", "path", BookFiles.sampleUrl(r.base(), b.id), "bookSize", s.files().sampleZipSize(b.id) + "B",
					"bookType", "4", "bookImage", BookFiles.coverUrl(r.base(), b.id), "bookName", b.title);
		});

		s.add("getShopMemberAddress.jspx", r -> {
			List<Object> out = new ArrayList<>();
			for (Data.Address a : d.addresses) {
				if (a.userId.equals(r.p("userId"))) {
					out.add(obj("shopMemberAddressId", a.id, "username", a.username, "tel", a.tel, "detailAddress", a.detailAddress));
				}
			}
			return obj("shopMemberAddressList", out);
		});

		// The add and edit pages: plain forms that post to addShopMemberAddress.jspx / editShopMemberAddress.jspx
		// (relative, no query string), the URLs that the address activities react to.
		s.add("goAddPage.jspx", r -> {
			if (d.user(r.p("userId")) == null) {
				return page("New address", "<p>Please log in first.</p>");
			}
			return page("New address", form("addShopMemberAddress.jspx", r, null));
		});

		s.add("goEditPage.jspx", r -> {
			Data.Address a = d.address(r.p("shopMemberAddressId"));
			if (a == null || !a.userId.equals(r.p("userId"))) {
				return page("Edit address", "<p>This address was not found.</p>");
			}
			return page("Edit address", form("editShopMemberAddress.jspx", r, a));
		});

		s.add("addShopMemberAddress.jspx", r -> {
			if (d.user(r.p("userId")) == null || r.p("detailAddress").isEmpty()) {
				return page("New address", "<p>Not saved: a logged-in user and an address are needed.</p>");
			}
			Data.Address a = new Data.Address();
			a.id = d.nextId();
			a.userId = r.p("userId");
			fill(a, r);
			d.addresses.add(a);
			return page("New address", "<p id=\"saved\" data-id=\"" + a.id + "\">Address saved.</p>");
		});

		s.add("editShopMemberAddress.jspx", r -> {
			Data.Address a = d.address(r.p("shopMemberAddressId"));
			if (a == null || !a.userId.equals(r.p("userId")) || r.p("detailAddress").isEmpty()) {
				return page("Edit address", "<p>Not saved: the address was not found or is empty.</p>");
			}
			fill(a, r);
			return page("Edit address", "<p id=\"saved\" data-id=\"" + a.id + "\">Address saved.</p>");
		});

		// The methods that deliver to the address's country.
		s.add("getShippingMothed.jspx", r -> {
			List<Object> out = new ArrayList<>();
			Data.Address a = d.address(r.p("deliveryInfo"));
			if (a != null && a.userId.equals(r.p("userId"))) {
				for (Data.Shipping m : d.shipping) {
					if (delivers(m, a)) {
						out.add(obj("shippingId", m.id, "name", m.name));
					}
				}
			}
			return obj("shippingList", out);
		});

		s.add("getPaymentMethod.jspx", r -> {
			List<Object> out = new ArrayList<>();
			for (Data.Payment p : d.payments) {
				out.add(obj("paymentId", p.id, "name", p.name));
			}
			return obj("paymentList", out);
		});

		s.add("checkDelivery.jspx", r -> {
			Data.Address a = d.address(r.p("deliveryInfo"));
			boolean ok = false;
			if (a != null) {
				for (Data.Shipping m : d.shipping) {
					ok |= delivers(m, a);
				}
			}
			return obj("status", ok ? "1" : "0");
		});

		// A paper order from cart rows (cartItemId "5,9", counts "2,1"): subtotal, freight, total; the stock goes
		// down and the rows leave the cart. Refusals come back as orderInformation [{error}].
		s.add("buildOrder.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			Data.Address a = d.address(r.p("deliveryInfo"));
			Data.Shipping m = d.shippingMethod(r.p("shippingMethodId"));
			Data.Payment p = d.payment(r.p("paymentMethodId"));
			String[] ids = r.p("cartItemId").isEmpty() ? new String[0] : r.p("cartItemId").split(",");
			String[] counts = r.p("counts").isEmpty() ? new String[0] : r.p("counts").split(",");
			if (u == null) {
				return refused("unknown user");
			}
			if (a == null || !a.userId.equals(u.id)) {
				return refused("unknown address");
			}
			if (m == null || !delivers(m, a)) {
				return refused("this shipping method does not deliver to the address");
			}
			if (p == null) {
				return refused("unknown payment method");
			}
			if (ids.length == 0 || ids.length != counts.length) {
				return refused("no cart items");
			}
			List<Data.CartItem> rows = new ArrayList<>();
			List<Integer> amounts = new ArrayList<>();
			for (int i = 0; i < ids.length; i++) {
				Data.CartItem row = null;
				for (Data.CartItem c : d.cartOf(u.id)) {
					if (c.id.equals(ids[i].trim())) {
						row = c;
					}
				}
				int n;
				try {
					n = Integer.parseInt(counts[i].trim());
				} catch (NumberFormatException e) {
					n = 0;
				}
				if (row == null || n < 1) {
					return refused("cart item " + ids[i].trim() + " is not in the cart");
				}
				Data.Book b = d.bookByPaperProduct(row.productId);
				if (b == null || n > b.paper.stock) {
					return refused("low stock: " + (b != null ? b.title : row.productId));
				}
				rows.add(row);
				amounts.add(n);
			}
			Data.Order o = newOrder(d, u.id, "1");
			BigDecimal subtotal = BigDecimal.ZERO;
			List<Object> info = new ArrayList<>();
			for (int i = 0; i < rows.size(); i++) {
				Data.Book b = d.bookByPaperProduct(rows.get(i).productId);
				Data.OrderItem item = new Data.OrderItem();
				item.bookId = b.id;
				item.productId = b.paper.productId;
				item.title = b.title;
				item.price = Data.money(b.paper.price);
				item.count = amounts.get(i);
				o.items.add(item);
				subtotal = subtotal.add(new BigDecimal(item.price).multiply(BigDecimal.valueOf(item.count)));
				b.paper.stock -= item.count;
				info.add(obj("title", item.title, "count", String.valueOf(item.count), "price", item.price));
			}
			d.carts.removeAll(rows);
			o.subtotal = Data.money(subtotal);
			o.freight = Data.money(m.freight);
			o.total = Data.money(subtotal.add(new BigDecimal(m.freight)));
			o.addressId = a.id;
			o.shippingId = m.id;
			o.paymentId = p.id;
			o.paymentName = p.name;
			d.orders.add(o);
			return obj("orderId", o.id, "orderNum", o.num, "freight", o.freight, "paymentName", p.name, "orderInformation", info);
		});

		// item_number = orderId + "_" + orderNum, id = the PayPal payment id: the order is marked paid ("2"), its
		// books' sales go up, and a paid e-book goes on the user's shelf. "failed" for an unknown order or no id.
		s.add("androidAppPayPalVerifyPayment.jspx", r -> {
			String item = r.p("item_number");
			int us = item.indexOf('_');
			Data.Order o = us < 0 ? null : d.order(item.substring(0, us));
			if (o == null || !o.num.equals(item.substring(us + 1)) || r.p("id").isEmpty() || "3".equals(o.status)) {
				return obj("code", "failed");
			}
			if ("1".equals(o.status)) {
				o.status = "2";
				o.payTime = Data.now();
				o.paypalId = r.p("id");
				for (Data.OrderItem it : o.items) {
					Data.Book b = d.book(it.bookId);
					if (b != null) {
						b.sales += it.count;
					}
					if ("2".equals(o.type) && !d.owns(o.userId, it.bookId)) {
						Data.ShelfEntry e = new Data.ShelfEntry();
						e.userId = o.userId;
						e.bookId = it.bookId;
						e.time = o.payTime;
						e.orderNum = o.num;
						d.shelf.add(e);
					}
				}
			}
			return obj("code", "success", "orderId", o.id, "paymentStatus", o.status);
		});
	}

	/** A book's comments as BookCommentsData rows. */
	static List<Object> bookComments(Data d, BookServer.Req r, String bookId) {
		List<Object> out = new ArrayList<>();
		for (Data.Comment c : d.commentsOf(bookId, null)) {
			Data.User u = d.user(c.userId);
			out.add(obj("username", u != null ? u.username : "", "commentText", c.text, "commentTime", c.time,
					"usernameImg", u != null && u.photo != null ? r.base() + "/files/avatar/" + u.photo : "",
					"score", String.valueOf(c.score)));
		}
		return out;
	}

	static Data.Order newOrder(Data d, String userId, String type) {
		Data.Order o = new Data.Order();
		o.id = d.nextId();
		o.num = new SimpleDateFormat("yyyyMMdd").format(new Date()) + o.id;
		o.userId = userId;
		o.type = type;
		o.createTime = Data.now();
		return o;
	}

	static boolean delivers(Data.Shipping m, Data.Address a) {
		for (String c : m.countries) {
			if (c.equalsIgnoreCase(a.country == null ? "" : a.country.trim())) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> refused(String why) {
		List<Object> info = new ArrayList<>();
		info.add(obj("error", why));
		return obj("orderInformation", info);
	}

	private static void fill(Data.Address a, BookServer.Req r) {
		a.username = r.p("username");
		a.tel = r.p("tel");
		a.country = r.p("country");
		a.detailAddress = r.p("detailAddress");
	}

	private static BookServer.Reply page(String title, String body) {
		return BookServer.Reply.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + BookFiles.esc(title) + "</title></head>\n"
				+ "<body>\n<h3>" + BookFiles.esc(title) + "</h3>\n" + body + "\n</body></html>\n");
	}

	private static String form(String action, BookServer.Req r, Data.Address a) {
		StringBuilder f = new StringBuilder("<form method=\"post\" action=\"" + action + "\">\n");
		hidden(f, "userId", r.p("userId"));
		hidden(f, "curLanguage", r.p("curLanguage"));
		hidden(f, "_site_key", r.p("_site_key"));
		if (a != null) {
			hidden(f, "shopMemberAddressId", a.id);
		}
		field(f, "Name", "username", a != null ? a.username : "");
		field(f, "Telephone", "tel", a != null ? a.tel : "");
		field(f, "Country", "country", a != null ? a.country : "Spain");
		f.append("<p><label>Address<br><textarea name=\"detailAddress\" required>")
				.append(BookFiles.esc(a != null ? a.detailAddress : "")).append("</textarea></label></p>\n");
		f.append("<p><button type=\"submit\">Save</button></p>\n</form>");
		return f.toString();
	}

	private static void hidden(StringBuilder f, String name, String value) {
		f.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(BookFiles.esc(value)).append("\">\n");
	}

	private static void field(StringBuilder f, String label, String name, String value) {
		f.append("<p><label>").append(label).append("<br><input name=\"").append(name).append("\" value=\"")
				.append(BookFiles.esc(value)).append("\"></label></p>\n");
	}
}
