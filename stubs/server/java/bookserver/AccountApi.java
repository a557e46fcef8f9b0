// Part of the stand-in bookstore server (stubs/server): the account's endpoints (login, register, mails, profile, comments, wish list, orders).
package bookserver;

import java.util.ArrayList;
import java.util.List;

import static bookserver.BookServer.obj;

/**
 * login, register, emailValidate, mailcheck, ForgotPasswordMail, information, uploadimage, password, commentChange,
 * getWishList, myorder, orderHistory. The mails the server sends are only recorded in Data.outbox.
 */
class AccountApi {

	static void register(BookServer s) {
		Data d = s.data();

		// code "0" logged in, "3" logged in but the e-mail is not validated yet, "1" wrong e-mail or password.
		s.add("login.jspx", r -> {
			Data.User u = d.userByEmail(r.p("username"));
			if (u == null || !u.password.equals(r.params.getOrDefault("password", ""))) {
				return obj("code", "1");
			}
			if (!u.validated) {
				return obj("code", "3", "userId", u.id, "username", u.username,
						"message", "Your e-mail address " + u.email + " is not validated yet. Send the validation mail again?");
			}
			return obj("code", "0", "userId", u.id, "username", u.username, "message", "");
		});

		// status "1" created (not validated; a validation mail goes out), "0" e-mail taken.
		s.add("register.jspx", r -> {
			String email = r.p("email");
			if (d.userByEmail(email) != null) {
				return obj("status", "0");
			}
			Data.User u = new Data.User();
			u.id = d.nextId();
			u.email = email;
			u.password = r.params.getOrDefault("password", "");
			u.username = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
			u.validated = false;
			d.users.add(u);
			validationMail(d, u);
			return obj("status", "1");
		});

		s.add("emailValidate.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			if (u == null) {
				return obj("status", false, "message", "Unknown user.");
			}
			if (u.validated) {
				return obj("status", false, "message", "Your e-mail address is already validated.");
			}
			validationMail(d, u);
			return obj("status", true, "message", "A validation mail was sent to " + u.email + ".");
		});

		// Note the convention: "0" = the address is registered, "1" = it is not.
		s.add("mailcheck.jspx", r -> obj("status", !r.p("mail").isEmpty() && d.userByEmail(r.p("mail")) != null ? "0" : "1"));

		s.add("ForgotPasswordMail.jspx", r -> {
			Data.User u = r.p("email").isEmpty() ? null : d.userByEmail(r.p("email"));
			if (u == null) {
				return obj("status", "0");
			}
			mail(d, u.email, "Change your password", "Hello " + u.username + ",\nyou asked to change the password of your account.\n");
			return obj("status", "1");
		});

		s.add("information.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			if (u == null) {
				return obj("photoPath", "", "username", "", "wishListCount", "0", "commentCount", "0");
			}
			return obj("photoPath", u.photo != null ? r.base() + "/files/avatar/" + u.photo : "", "username", u.username,
					"wishListCount", String.valueOf(d.wishesOf(u.id).size()),
					"commentCount", String.valueOf(d.commentsOf(null, u.id).size()));
		});

		// multipart with the image in field "file"; userId in the query string. Each upload gets a new file name,
		// so that photoPath changes with it.
		s.add("uploadimage.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			BookServer.Upload up = r.files.get("file");
			if (u == null || up == null || up.bytes.length == 0) {
				return obj("status", "0");
			}
			boolean png = up.bytes.length > 3 && (up.bytes[0] & 0xff) == 0x89 && up.bytes[1] == 'P';
			String name = u.id + "_" + d.nextId() + (png ? ".png" : ".jpg");
			BookServer.Upload stored = new BookServer.Upload();
			stored.filename = name;
			stored.contentType = png ? "image/png" : "image/jpeg";
			stored.bytes = up.bytes;
			if (u.photo != null) {
				d.avatars.remove(u.photo);
			}
			d.avatars.put(name, stored);
			u.photo = name;
			return obj("status", "1");
		});

		s.add("password.jspx", r -> {
			Data.User u = d.user(r.p("userId"));
			String npassword = r.params.getOrDefault("npassword", "");
			if (u == null || !u.password.equals(r.params.getOrDefault("opassword", "")) || npassword.length() < 6
					|| !npassword.equals(r.params.getOrDefault("rnpassword", ""))) {
				return obj("status", "0");
			}
			u.password = npassword;
			return obj("status", "1");
		});

		// With contentId: that book's comments (BookCommentsData). Else the user's own comments, paged.
		s.add("commentChange.jspx", r -> {
			if (!r.p("contentId").isEmpty()) {
				return obj("commentList", ShopApi.bookComments(d, r, r.p("contentId")));
			}
			List<Data.Comment> mine = Data.anonymous(r.p("userId")) ? new ArrayList<>() : d.commentsOf(null, r.p("userId"));
			List<Object> out = new ArrayList<>();
			for (Data.Comment c : Data.page(mine, r.num("pageNo", 1), r.num("pageSize", 10))) {
				Data.Book b = d.book(c.bookId);
				out.add(obj("commentText", c.text, "author", b.author, "title", b.title, "commentTime", c.time,
						"titleImg", BookFiles.coverUrl(r.base(), b.id), "contentId", b.id));
			}
			return obj("totalCount", String.valueOf(mine.size()), "commentList", out);
		});

		s.add("getWishList.jspx", r -> {
			List<Data.Wish> wishes = d.wishesOf(r.p("userId"));
			List<Object> out = new ArrayList<>();
			for (Data.Wish w : Data.page(wishes, r.num("pageNo", 1), r.num("pageSize", 10))) {
				Data.Book b = d.book(w.bookId);
				out.add(obj("contentId", b.id, "contentTitle", b.title, "contentAuthor", b.author,
						"contentTitleImg", BookFiles.coverUrl(r.base(), b.id)));
			}
			return obj("totalCount", String.valueOf(wishes.size()), "items", out);
		});

		// All the user's orders of the Type ("2" e-book, "1" paper), newest first.
		s.add("myorder.jspx", r -> orders(d, r, false));

		// The finished ones (paid or refunded), newest first.
		s.add("orderHistory.jspx", r -> orders(d, r, true));
	}

	private static Object orders(Data d, BookServer.Req r, boolean finishedOnly) {
		List<Data.Order> all = new ArrayList<>();
		for (Data.Order o : d.ordersOf(r.p("userId"), r.p("Type").isEmpty() ? null : r.p("Type"))) {
			if (!finishedOnly || !"1".equals(o.status)) {
				all.add(o);
			}
		}
		List<Object> out = new ArrayList<>();
		for (Data.Order o : Data.page(all, r.num("pageNo", 1), r.num("pageSize", 10))) {
			StringBuilder name = new StringBuilder();
			for (Data.OrderItem it : o.items) {
				name.append(name.length() > 0 ? ", " : "").append(it.title).append(it.count > 1 ? " x" + it.count : "");
			}
			out.add(obj("ID", o.id, "code", o.num, "paymentStatus", o.status, "productName", name.toString(), "total", o.total,
					"payment", o.paymentName != null ? o.paymentName : ""));
		}
		return obj("totalCount", String.valueOf(all.size()), "orderList", out);
	}

	private static void validationMail(Data d, Data.User u) {
		mail(d, u.email, "Validate your e-mail address", "Hello " + u.username + ",\nplease validate your e-mail address.\n");
	}

	private static void mail(Data d, String to, String subject, String body) {
		Data.Mail m = new Data.Mail();
		m.to = to;
		m.subject = subject;
		m.body = body;
		m.time = Data.now();
		d.outbox.add(m);
	}
}
