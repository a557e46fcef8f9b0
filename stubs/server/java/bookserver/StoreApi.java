// Part of the stand-in bookstore server (stubs/server): the store's endpoints (home, lists, categories, search, sites, update).
package bookserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static bookserver.BookServer.obj;

/**
 * bookstore, freebook, getShopDiscountBooks, getcategory, category, search, getAllCmsSites, checkUpdate.
 */
class StoreApi {

	static void register(BookServer s) {
		Data d = s.data();

		// Home: banners, recommended, new releases, free and discounted books, one page of each.
		s.add("bookstore.jspx", r -> {
			int no = r.num("storePageNo", 1);
			int size = r.num("storePageSize", 6);
			List<Map<String, Object>> banners = new ArrayList<>();
			for (int i = 0; i < d.banners.size(); i++) {
				banners.add(obj("url", r.base() + "/files/banner/" + i + ".png", "detailUrl", d.banners.get(i).bookId));
			}
			List<Data.Book> recommend = new ArrayList<>();
			for (Data.Book b : d.books) {
				if (b.recommend) {
					recommend.add(b);
				}
			}
			List<Data.Book> newest = new ArrayList<>(d.books);
			newest.sort(Comparator.comparing((Data.Book b) -> b.pubDate).reversed());
			List<Data.Book> free = free(d);
			List<Data.Book> discounted = discounted(d);
			List<Object> recommendList = new ArrayList<>();
			for (Data.Book b : Data.page(recommend, no, size)) {
				Map<String, Object> m = listBook(r, b);
				m.put("score", d.score(b));
				recommendList.add(m);
			}
			List<Object> newRelease = new ArrayList<>();
			for (Data.Book b : Data.page(newest, no, size)) {
				newRelease.add(listBook(r, b));
			}
			List<Object> freeBookList = new ArrayList<>();
			for (Data.Book b : Data.page(free, no, size)) {
				freeBookList.add(freeBook(r, b));
			}
			List<Object> discountList = new ArrayList<>();
			for (Data.Book b : Data.page(discounted, no, size)) {
				discountList.add(discountBook(r, b));
			}
			return obj("GuangGao", banners,
					"recommendList", recommendList, "recommendTotalcount", String.valueOf(recommend.size()),
					"newRelease", newRelease, "newReleaseTotalCount", String.valueOf(newest.size()),
					"freeBookList", freeBookList, "freeBookTotalCount", String.valueOf(free.size()),
					"discountList", discountList, "discountTotalCount", String.valueOf(discounted.size()));
		});

		s.add("freebook.jspx", r -> {
			List<Data.Book> free = free(d);
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(free, r.num("pageNo", 1), r.num("pageSize", 6))) {
				out.add(freeBook(r, b));
			}
			return obj("totalCount", String.valueOf(free.size()), "freeBook", out);
		});

		s.add("getShopDiscountBooks.jspx", r -> {
			List<Data.Book> discounted = discounted(d);
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(discounted, r.num("pageNo", 1), r.num("pageSize", 6))) {
				out.add(discountBook(r, b));
			}
			return obj("totalCount", String.valueOf(discounted.size()), "items", out);
		});

		// Categories, each with its book count and its first three books.
		s.add("getcategory.jspx", r -> {
			List<Object> sortList = new ArrayList<>();
			for (Data.Category c : Data.page(d.categories, r.num("storePageNo", 1), r.num("storePageSize", 5))) {
				List<Data.Book> books = inCategory(d, c.id);
				List<Object> jay = new ArrayList<>();
				for (Data.Book b : books.subList(0, Math.min(3, books.size()))) {
					jay.add(obj("contentId", b.id, "title", b.title, "titleImg", BookFiles.coverUrl(r.base(), b.id)));
				}
				sortList.add(obj("categoryId", c.id, "name", c.name, "totalCount", String.valueOf(books.size()), "jay", jay));
			}
			return obj("count", String.valueOf(d.categories.size()), "sortList", sortList);
		});

		s.add("category.jspx", r -> {
			List<Data.Book> books = inCategory(d, r.p("bookCategoryId"));
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(books, r.num("categorypageNo", 1), r.num("categorypageSize", 9))) {
				out.add(obj("contentId", b.id, "title", b.title, "author", b.author, "price", Data.price(b),
						"titleImg", BookFiles.coverUrl(r.base(), b.id)));
			}
			return obj("totalCount", String.valueOf(books.size()), "categoryBook", out);
		});

		// q matches title, author or keywords (any case; "" matches every book). orderby: 1 sales desc, 2 sales asc,
		// 3 price desc (also any other value), 4 price asc, 5 release date desc, 6 release date asc.
		s.add("search.jspx", r -> {
			String q = r.p("q").toLowerCase();
			List<Data.Book> found = new ArrayList<>();
			for (Data.Book b : d.books) {
				if (q.isEmpty() || b.title.toLowerCase().contains(q) || b.author.toLowerCase().contains(q)
						|| b.keywords.toLowerCase().contains(q)) {
					found.add(b);
				}
			}
			Comparator<Data.Book> bySales = Comparator.comparingInt(b -> b.sales);
			Comparator<Data.Book> byPrice = Comparator.comparing(b -> new BigDecimal(Data.price(b)));
			Comparator<Data.Book> byDate = Comparator.comparing(b -> b.pubDate);
			switch (r.p("orderby")) {
				case "1": found.sort(bySales.reversed()); break;
				case "2": found.sort(bySales); break;
				case "4": found.sort(byPrice); break;
				case "5": found.sort(byDate.reversed()); break;
				case "6": found.sort(byDate); break;
				default: found.sort(byPrice.reversed()); break;
			}
			List<Object> out = new ArrayList<>();
			for (Data.Book b : Data.page(found, r.num("pageNo", 1), r.num("pageSize", 10))) {
				out.add(obj("contentId", b.id, "title", b.title, "author", b.author, "price", Data.price(b),
						"pubDate", b.pubDate, "titleImg", BookFiles.coverUrl(r.base(), b.id)));
			}
			return obj("totalCount", String.valueOf(found.size()), "contentList", out);
		});

		s.add("getAllCmsSites.jspx", r -> {
			List<Object> out = new ArrayList<>();
			for (Data.Site site : d.sites) {
				out.add(obj("curLanguage", site.curLanguage, "_site_key", site._site_key));
			}
			return obj("siteList", out);
		});

		// The update record; versionNumber is a JSON number (the app reads it with getDouble).
		s.add("checkUpdate.jspx", r -> obj("versionNumber", d.update.versionNumber, "forceUpdate", d.update.forceUpdate,
				"message", d.update.message, "url", r.base() + "/files/update.apk"));
	}

	static List<Data.Book> free(Data d) {
		List<Data.Book> out = new ArrayList<>();
		for (Data.Book b : d.books) {
			if (Data.isFree(b)) {
				out.add(b);
			}
		}
		return out;
	}

	static List<Data.Book> discounted(Data d) {
		List<Data.Book> out = new ArrayList<>();
		for (Data.Book b : d.books) {
			if (Data.isDiscounted(b)) {
				out.add(b);
			}
		}
		return out;
	}

	static List<Data.Book> inCategory(Data d, String categoryId) {
		List<Data.Book> out = new ArrayList<>();
		for (Data.Book b : d.books) {
			if (b.categoryId.equals(categoryId)) {
				out.add(b);
			}
		}
		return out;
	}

	/** A book in the home lists (ContentListData / newReleaseData). */
	static Map<String, Object> listBook(BookServer.Req r, Data.Book b) {
		return obj("ID", b.id, "title", b.title, "ISBN", b.isbn, "pages", b.pages, "pubDate", b.pubDate,
				"titleImg", BookFiles.coverUrl(r.base(), b.id), "price", Data.price(b), "language", b.language,
				"keyWord", b.keywords, "author", b.author, "releaseDate", b.pubDate,
				"weight", b.paper != null ? b.paper.weight : "0");
	}

	/** FreebookData: price is what the book costs without the offer (shown struck through). */
	static Map<String, Object> freeBook(BookServer.Req r, Data.Book b) {
		String was = b.epub.originalPrice != null ? b.epub.originalPrice : b.epub.price;
		return obj("contentId", b.id, "title", b.title, "author", b.author, "price", Data.money(was),
				"titleImg", BookFiles.coverUrl(r.base(), b.id));
	}

	static Map<String, Object> discountBook(BookServer.Req r, Data.Book b) {
		return obj("contentId", b.id, "contentTitle", b.title, "contentAuthor", b.author,
				"contentPrice", Data.money(b.epub.originalPrice), "contentDiscountPrice", Data.money(b.epub.price),
				"contentTitleImg", BookFiles.coverUrl(r.base(), b.id));
	}
}
