// Part of the stand-in bookstore server (stubs/server): the cloud shelf's endpoints (the user's e-books, search by word and category).
package bookserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static bookserver.BookServer.obj;

/**
 * bookshelf, searchWordForName, searchWordForCat, searchWordForCatDetails. All answer from the user's shelf: the
 * e-books bought (paid orders) or taken free, newest first. path is the book's zip, the same URL as bookDetail's
 * attachUrl; bookSize is the zip's byte count plus "B"; attachType (bookType in the searches) is "2" for a PDF edition.
 */
class ShelfApi {

	static void register(BookServer s) {
		Data d = s.data();

		s.add("bookshelf.jspx", r -> {
			List<Data.ShelfEntry> mine = d.shelfOf(r.p("userId"));
			List<Object> out = new ArrayList<>();
			for (Data.ShelfEntry e : Data.page(mine, r.num("pageNo", 1), r.num("pageSize", 10))) {
				Data.Book b = d.book(e.bookId);
				boolean file = b.epub != null && b.epub.file;
				out.add(obj("contentId", b.id, "path", file ? BookFiles.zipUrl(r.base(), b.id) : "", "contentName", b.title,
						"bookSize", size(s, b), "buyTime", e.time, "titleImg", BookFiles.coverUrl(r.base(), b.id),
						"price", b.epub != null ? Data.money(b.epub.price) : "0.00", "hasDownLoad", file ? "1" : "0",
						"score", d.score(b), "attachType", Data.type(b), "author", b.author, "order", e.orderNum));
			}
			return obj("totalCount", String.valueOf(mine.size()), "bookList", out);
		});

		// The user's books whose title or author holds searchWord (any case).
		s.add("searchWordForName.jspx", r -> {
			String word = r.p("searchWord").toLowerCase();
			List<Data.Book> found = new ArrayList<>();
			for (Data.ShelfEntry e : d.shelfOf(r.p("userId"))) {
				Data.Book b = d.book(e.bookId);
				if (b.title.toLowerCase().contains(word) || b.author.toLowerCase().contains(word)) {
					found.add(b);
				}
			}
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(found, r.num("pageNo", 1), r.num("pageSize", 10))) {
				Map<String, Object> m = item(s, r, b);
				m.put("siteId", r.p("_site_key"));
				m.put("userId", r.p("userId"));
				out.add(m);
			}
			return obj("code", "1", "message", found.isEmpty() ? "no books found" : "", "totalCount", String.valueOf(found.size()),
					"items", out);
		});

		// The categories that the user's books are in.
		s.add("searchWordForCat.jspx", r -> {
			List<Object> out = new ArrayList<>();
			for (Data.Category c : d.categories) {
				for (Data.ShelfEntry e : d.shelfOf(r.p("userId"))) {
					if (d.book(e.bookId).categoryId.equals(c.id)) {
						out.add(obj("catId", c.id, "catName", c.name));
						break;
					}
				}
			}
			return obj("items", out);
		});

		s.add("searchWordForCatDetails.jspx", r -> {
			List<Data.Book> found = new ArrayList<>();
			for (Data.ShelfEntry e : d.shelfOf(r.p("userId"))) {
				Data.Book b = d.book(e.bookId);
				if (b.categoryId.equals(r.p("catId"))) {
					found.add(b);
				}
			}
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(found, r.num("pageNo", 1), r.num("pageSize", 10))) {
				out.add(item(s, r, b));
			}
			return obj("items", out);
		});
	}

	/** A SearchContent / SearchCategoryData row. */
	private static Map<String, Object> item(BookServer s, BookServer.Req r, Data.Book b) throws Exception {
		boolean file = b.epub != null && b.epub.file;
		return obj("contentId", b.id, "contentTitle", b.title, "contentAuthor", b.author,
				"contentPrice", b.epub != null ? Data.money(b.epub.price) : "0.00",
				"contentTitleImg", BookFiles.coverUrl(r.base(), b.id), "contentPubDate", b.pubDate, "bookSize", size(s, b),
				"bookType", Data.type(b), "hasDownLoad", file ? "1" : "0", "path", file ? BookFiles.zipUrl(r.base(), b.id) : "");
	}

	private static String size(BookServer s, Data.Book b) throws Exception {
		return (b.epub != null && b.epub.file ? s.files().bookZipSize(b.id) : 0) + "B";
	}
}
