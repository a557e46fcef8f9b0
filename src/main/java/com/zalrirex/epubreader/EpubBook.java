/*
 * Opens an EPUB zip, registers it with a local HTTP file server shared by every book, and parses
 * container.xml, the OPF and the NCX into a reading order (spine), chapter titles and navigation
 * points. Pagination then comes from layout(), which either loads per-chapter column counts from a
 * JSON cache file named after the book and layout settings, or measures them by loading chapters
 * one by one into an offscreen PageContentView whose onChange callback advances a queue. The
 * per-chapter counts are flattened into the pages list of "href#colN" locations, which getPageInfo
 * and Bookmark translate to and from. The constructor must succeed and layout() must run before
 * page lookups return anything, since pages stays empty until chapters are measured or loaded.
 */
package com.zalrirex.epubreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;
import com.nanohttpd.PageFileServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class EpubBook implements PageContentView.OnContentChangedListener {
	/**
	 * Static counter shared by all books; only the "ar" branch of LayoutCell adds to it, nothing
	 * in this class resets it, and it is handed to OnBookUpdateEnd after a cached layout is
	 * loaded.
	 */
	static int lbhCount = 0;
	/**
	 * Settings that decide pagination; the background is left out of the layout key, so changing
	 * only the background reuses the same cached page counts.
	 */
	public static class LayoutConfig {
		public int fontSize;
		public String fontColor;
		public int pageWidth;
		public int pageHeight;
		public String background;
		public String getLayoutKey(){
			// The int fields turn into text before concatenation: width 1080, height 1920, size
			// 18, color "#000" hash the string "1080192018#000", and the hash is returned as hex.
			return Integer.toHexString((pageWidth + "" + pageHeight + fontSize + fontColor).hashCode());
		}
	}
	
	/**
	 * Column count of one chapter plus the location string of each of its columns, in display
	 * order.
	 */
	public static class LayoutCell {
		public int count;
		public ArrayList<String> pages = new ArrayList<String>();
		public LayoutCell(String href, int count) {
			this.count = count;
			// The flag is written by readlanguageFromOpf while the book is parsed, so it reflects
			// the most recently parsed book.
			String language = SharePrefUtil.getString(MainApplication.getContext(), "language_flag", "");
			if("ar".equals(language)){
				// right-to-left books list their columns in reverse order
				for (int i = count; i > 0; i--) {
					// For count 3 this lists href#col2, href#col1, href#col0.
					pages.add(href + TAG_LOCATION + (i - 1));
				lbhCount +=pages.size();
				}
			}else {
				// For count 3 this lists href#col0, href#col1, href#col2.
				for (int i = 0; i < count; i++) {
					pages.add(href + TAG_LOCATION + i);
				}
			}
		}
	}
	public static class NaviPoint {
		public int playOrder;
		public String id;
		public String href;
		public String text;
		public int depth = 0;
		public NaviPoint(Element el) {
			id = el.getAttribute("id");
			// A missing playOrder attribute comes back from getAttribute as an empty string, so
			// parseInt throws and the NCX read stops at this point.
			playOrder = Integer.parseInt(el.getAttribute("playOrder"));
			// getElementsByTagName searches all descendants in document order, so this takes the
			// point's own label only when it comes before any nested navPoint's label.
			NodeList nodes = el.getElementsByTagName("text");
			if (nodes.getLength() > 0)
				text = nodes.item(0).getTextContent();
			nodes = el.getElementsByTagName("content");
			if (nodes.getLength() > 0)
				href = ((Element)nodes.item(0)).getAttribute("src");
			
			// Counts navPoint ancestors: a top-level point has depth 0, a point nested in one
			// other has depth 1.
			Node parent = el.getParentNode();
			depth = 0;
			while (parent != null && parent.getNodeName().equals("navPoint")) {
				depth++;
				parent = parent.getParentNode();
			}
			Log.i("NCX", depth + text);
		}
	}
	public static class PageInfo {
		public String title;
		public String location;
		
		public String href;
		public int col;
		
		public String url;
		public int count;
		public String layoutKey;
        public int pageCount;
        public int pageIndex;
		public Bookmark toBookmark() {
			// Position is the fraction of the chapter reached: col 1 of 4 columns gives 0.5; a
			// chapter of one column or fewer gives 1.
			float p = (count <= 1) ? 1 : (col + 1) / ((float)count);
			Bookmark bookmark = new Bookmark(href, p);
			bookmark.desc = col + "_" + count;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date();
            bookmark.time = formatter.format(curDate);
			String language = SharePrefUtil.getString(MainApplication.getContext(), "language_flag", "");
			if ("ar".equals(language)){
				// Right-to-left progress counts from the end: page 50 of 200 gives 75.0 here and
				// 25.0 in the other branch.
				bookmark.json = "{\"title\":"+"\"" + title +"\","+"\"" +"percent"+"\""+":"+"\""+((float)pageCount-(float)pageIndex)/pageCount*100+"\"}";
			}else {
				bookmark.json = "{\"title\":"+"\"" + title +"\","+"\"" +"percent"+"\""+":"+"\""+(float)pageIndex/pageCount*100+"\"}";
			}
			return bookmark;
		}
	}
	public static interface OnChangeListener {
		void onPageListChange();
	}
	public static interface OnBookUpdateEnd {
		void updateEnd(int lbhFlag);
	}
	/**
	 * A chapter href plus a fractional position in it, so the spot survives relayout with a
	 * different column count.
	 */
	public static class Bookmark {
		public String name;
		public String href;
		public float pos;
		public int id;
		public String desc = "";
		public String time;
		public String json;
		public Bookmark(String href, float pos) {
			this.href = href;
			this.pos = pos;
		}
		public Bookmark(String href, float pos, String desc) {
			this.href = href;
			this.pos = pos;
			this.desc = desc;
		}
		/**
		 * Reads the form written by toString: the path minus its leading slash becomes href; a
		 * missing pos parameter makes parseFloat throw NullPointerException.
		 */
		public Bookmark(String bookmark) {
			Uri uri = Uri.parse(bookmark);
			this.href = uri.getPath();
			if (href.charAt(0) == '/')
				href = href.substring(1);
			this.pos = Float.parseFloat(uri.getQueryParameter("pos"));
			this.desc = uri.getQueryParameter("desc");
		}
		public String toString() {
			Uri.Builder b = new Uri.Builder();
			b.appendPath(this.href);
			b.appendQueryParameter("pos", this.pos + "");
			b.appendQueryParameter("desc", this.desc);
			return b.toString();
		}
	}
	private LayoutConfig mLayoutConfig;
	/**
	 * Set by layout() and copied into each PageInfo so views can tell which pagination a page
	 * belongs to.
	 */
	public String mLayoutKey;
	private String mNcxUrl;
	private ArrayList<OnChangeListener> mOnChangeListeners = new ArrayList<OnChangeListener>();  
	public String root;
	public String opsRoot;
	/**
	 * Separator between chapter href and column index in page locations; getPageInfo splits
	 * locations on it.
	 */
	public static String TAG_LOCATION = "#col";
	/**
	 * One server for all instances; each book is registered under its resourceKey, and release()
	 * removes only that registration.
	 */
	private static PageFileServer server;
	HashMap<String, String> allItems;
	/**
	 * Keys are lowercased absolute URLs from container.xml entries marked encrypt="true";
	 * isFileEncrypt matches the exact string it is given.
	 */
	HashMap<String, Boolean> encryptedItems = new HashMap<String, Boolean>();
	/**
	 * Chapter hrefs relative to opsRoot in reading order, possibly ending with "buy.html".
	 */
	ArrayList<String> spine = new ArrayList<String>();
	HashMap<String, LayoutCell> layout = new HashMap<String, LayoutCell>();
	/**
	 * All page locations in spine order; rebuilt by syncLayoutToPages whenever layout changes.
	 */
	ArrayList<String> pages = new ArrayList<String>();
	/**
	 * Href to title, filled from the OPF guide and then the NCX, so NCX titles replace guide
	 * titles for the same href.
	 */
	HashMap<String, String> titles;
	private ArrayList<NaviPoint> mNaviPoints = new ArrayList<NaviPoint>();
	public String resourceKey;
	private String layoutDataFileName;
	
	/**
	 * Backgrounds are drawable resource ids held as decimal strings.
	 */
	public static String PAGE_BACKGROUND_BLUE = R.drawable.paper_blue + "";
	public static String PAGE_BACKGROUND_BROWN = R.drawable.paper_brown + "";
	public static String PAGE_BACKGROUND_PINK = R.drawable.paper_pink + "";
	public static String PAGE_BACKGROUND_RICE = R.drawable.paper_rice + "";
	public static String PAGE_NIGHT_BG = R.drawable.night_black_bg + "";
	
	private Context context;
	private boolean enableBuyButton;
	public void release() {
		if (server != null)
			server.removeFile(resourceKey);
	}
	/**
	 * Throws when the file can't be opened as a zip, the local server can't start, or the book
	 * yields no reading order.
	 */
	public EpubBook(Context context, String fn, byte[] rawKey,boolean hasBuy) throws Exception {
	    this.context = context;
		enableBuyButton = hasBuy;
	    // Derived from the file path alone, so opening the same path again gives the same server
	    // key and the same layout cache file names.
	    resourceKey = Integer.toHexString(fn.hashCode());
	    
		try {
		    
		    // The server is started once, on a port the OS reported free; later books reuse it.
		    if (server == null) {
		        int port = findFreePort();
		    	server = new PageFileServer(port, this.context);
		    }
		    ZipFile zipFile = new ZipFile(fn);
			server.addZipFile(zipFile, resourceKey);
			
			// Collects the first CipherReference URI under each EncryptedData and passes them with
			// the key to the server; an unparsable encryption.xml leaves doc null and the
			// resulting NullPointerException leaves the constructor.
			ZipEntry ze = zipFile.getEntry("META-INF/encryption.xml");
			if (ze != null) {
				ArrayList<String> encrypts = new ArrayList<String>();
				InputStream is = zipFile.getInputStream(ze);
				Document doc = this.buildDocument(is);
				NodeList resFiles = doc.getDocumentElement().getElementsByTagName("EncryptedData");
				int len = resFiles.getLength();
				for ( int i = 0; i < len; i++ ) {
					Element resElement = (Element)resFiles.item(i);
					
					String ref = ((Element)((Element)(resElement.getElementsByTagName("CipherData").item(0))).getElementsByTagName("CipherReference").item(0)).getAttribute("URI");
					if (ref != null)
						encrypts.add(ref);
				}
				server.setAESEncryptedItems(encrypts, rawKey, resourceKey);
			}
		} catch (ZipException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
		this.root = "http://127.0.0.1:" + server.getListeningPort() + "/" + resourceKey + "/";
		try {
			this.parseEpub();
		} catch (Exception e) {
			e.printStackTrace();
			// A book whose spine was read still opens (a missing NCX only costs titles).
			if (spine.isEmpty()) {
				throw e;
			}
		}
	}
	
	/**
	 * Binding to port 0 lets the OS pick a free port, which is read and then released for the
	 * server to bind.
	 */
	public static int findFreePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			try {
				socket.close();
			} catch (IOException e) { }
		}
	}
	/**
	 * A zero width or height returns without changing anything; mark is the href of the chapter to
	 * measure first when no cache exists.
	 */
	public void layout(LayoutConfig layoutConfig, ViewGroup renderHelper, String mark) {
		if (layoutConfig.pageWidth == 0 || layoutConfig.pageHeight == 0)
			return;
		PageContentView.shareTest = null;
		resetCalculate();
		
		mLayoutConfig = layoutConfig;
		mLayoutKey = mLayoutConfig.getLayoutKey();
		layoutDataFileName = ".layout.test4." + resourceKey + "." + mLayoutKey + ".json";
		Log.i("LAYOUT INFO", "file name " + layoutDataFileName);
		
		try {
			// Any read or JSON failure, including a spine href missing from the file, falls
			// through to full measurement.
			loadRenderDataFromFile(layoutDataFileName);
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// no cached layout for this configuration, measure the pages
		layoutWithView(renderHelper, mark);
	}
	public LayoutConfig getLayoutConfig() {
		return mLayoutConfig;
	}
	public void setLayoutConfig(LayoutConfig layoutConfig) {
		mLayoutConfig = layoutConfig;
	}
	public ArrayList<NaviPoint> getNaviPoints() {
		return mNaviPoints;
	}
	/**
	 * Returns the raw NCX text, or an empty string when it cannot be read.
	 */
	public String getNavi() {
		String navi = "";
		try {
			navi = getTextData(mNcxUrl);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return navi;
	}
	
	public String getResourceKey() {
		return resourceKey;
	}
	public int getPageCount() {
		return pages.size();
	}
	/**
	 * Position 0 maps, through getPageInfo(Bookmark), to round(-1) = -1, which is clamped to
	 * column 0.
	 */
	public Bookmark getStartPage () {
		return spine.size() > 0 ? new Bookmark(spine.get(0), 0): null;
	}
	/**
	 * Returns null for an index outside pages; "ch2.html#col3" splits into href "ch2.html" and col
	 * 3, and the title is null when neither guide nor NCX named that href.
	 */
	public PageInfo getPageInfo (int i) {
		PageInfo mPageInfo = (i >= 0 && i < pages.size()) ? new PageInfo() : null;
		if (mPageInfo != null) {
			mPageInfo.pageIndex = i;
			mPageInfo.location = pages.get(i);
			int pos = mPageInfo.location.indexOf(TAG_LOCATION);
			if (pos > 0) {
				mPageInfo.col = Integer.parseInt(mPageInfo.location.substring(pos + TAG_LOCATION.length()));
				mPageInfo.href = mPageInfo.location.substring(0, pos);
				mPageInfo.url = opsRoot + mPageInfo.href;
				mPageInfo.title = titles.get(mPageInfo.href);
				mPageInfo.layoutKey = mLayoutKey;
				
				LayoutCell lc = layout.get(mPageInfo.href);
				mPageInfo.count = lc.count;
                mPageInfo.pageCount = pages.size();
			}
		}
		return mPageInfo;
	}
	/**
	 * Looks the current location up by linear search and steps offset pages from it.
	 */
	public PageInfo getPageInfo(PageInfo current, int offset) {
		int mark = pages.indexOf(current.location);
		return getPageInfo(mark + offset);
	}
	/**
	 * Inverts toBookmark: 4 columns at pos 0.5 give round(1.0) = col 1; after relayout to 6
	 * columns the same pos gives col 2; returns null while the chapter has no layout cell.
	 */
	public PageInfo getPageInfo (Bookmark mark) {
		PageInfo mPageInfo = null;
		LayoutCell lc = layout.get(mark.href);
		if (lc == null)
			return null;
		int pageIndex = Math.round(lc.count * mark.pos - 1);
		if (pageIndex < 0) pageIndex = 0;
		mPageInfo = new PageInfo();
		
		
		// pageIndex is the column itself; "ar" cells list their columns in reverse order.
		mPageInfo.location = mark.href + TAG_LOCATION + pageIndex;
		mPageInfo.col = pageIndex;
		mPageInfo.href = mark.href;
		mPageInfo.layoutKey = mLayoutKey;
		mPageInfo.url = opsRoot + mPageInfo.href;
		mPageInfo.title = titles.get(mPageInfo.href);
		mPageInfo.count = lc.count;
        mPageInfo.pageCount = pages.size();
		return mPageInfo;
	}
	public String urlForPage (int pageNum) {
		return spine.get(10);
	}
	
	/**
	 * Duplicate registrations are ignored, so each listener is notified once per change.
	 */
	public void addOnChangeListener(OnChangeListener l) {
		if (!this.mOnChangeListeners.contains(l))
			this.mOnChangeListeners.add(l);
	}
	public void removeOnChangeListener(OnChangeListener l) {
		this.mOnChangeListeners.remove(l);
	}
	/**
	 * Called from every syncLayoutToPages, so during measurement listeners hear once per measured
	 * chapter.
	 */
	public void onPageListChange() {
		for (OnChangeListener l : this.mOnChangeListeners) {
			l.onPageListChange();
		}
	}
	
	/**
	 * Measurement state: one reused offscreen view, the group that hosts it, and the queue of
	 * hrefs whose head is being measured.
	 */
	private PageContentView mPageContentViewForCount;
	private ViewGroup calculateRootView;
	private ArrayList<String> toCalculate;

	/**
	 * The head of the queue is the chapter just loaded into the offscreen view; its count is
	 * recorded and published before the head is popped and the next chapter is loaded.
	 */
	@Override
	public void onChange(PageContentView contentView) {
		String href = toCalculate.get(0);
		int count = mPageContentViewForCount.getPageCount();
		Log.i("LAYOUT BOOK", "href " + href + ">" + count);
		LayoutCell lc = new LayoutCell(href, count);
		layout.put(href, lc);
		syncLayoutToPages();
		toCalculate.remove(0);
		calculate();
	}
	
	/**
	 * Tears down the offscreen view and saves the counts so the next layout() with the same key
	 * loads them instead of measuring.
	 */
	public void onCalculateFinished() {
		Log.i("LAYOUT BOOK", "FINISHED");
		resetCalculate();
		try {
			saveLayoutDataToFile(layoutDataFileName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The view is created on first use and registered for callbacks; later chapters only reload
	 * its URL, and each load is expected to produce one onChange.
	 */
	private void calculate() {
		if (toCalculate.size() == 0) {
			onCalculateFinished();
			return;
		}
		
		String url = opsRoot + toCalculate.get(0);
		
		if (mPageContentViewForCount == null) {
			mPageContentViewForCount = new PageContentView(calculateRootView.getContext(), url, this);
			mPageContentViewForCount.loadUrl(url);
			mPageContentViewForCount.addOnContentChangeListener(this);
		} else {
			mPageContentViewForCount.loadUrl(url);
			
		}
	}
	private void resetCalculate() {
		if (mPageContentViewForCount != null) {
			mPageContentViewForCount.removeOnContentChangeListener(this);
			this.calculateRootView.removeView(mPageContentViewForCount);
			mPageContentViewForCount = null;
		}
		mPageContentViewForCount = null;
		calculateRootView = null;
	}
	/**
	 * Clears the layout so pages start empty, then queues chapters; for spine [a,b,c,d,e] and
	 * priHref c the order is c, b, d, a, e, and an unknown href queues the spine in order.
	 */
	private void layoutWithView(ViewGroup root, String priHref) {
		resetCalculate();
		
		layout = new HashMap<String, EpubBook.LayoutCell>();
		syncLayoutToPages();
		
		toCalculate = new ArrayList<String>();		
		int index = spine.indexOf(priHref);
		if (index >= 0) {
			toCalculate.add(priHref);
			
			// measure outward from the priority chapter, alternating before and after
			int offset = 1;
			boolean found = true;
			while (found) {
				found = false;
				if (index - offset >= 0) {
					toCalculate.add(spine.get(index - offset));
					found = true;
				}
				if (index + offset < spine.size()) {
					toCalculate.add(spine.get(index + offset));
					found = true;
				}
				offset ++;
			}
		} else {
			Log.i("MARK", "not found" + priHref);
			toCalculate.addAll(spine);
		}
		
		calculateRootView = root;
		calculate();
	}
	/**
	 * Reads the cache line by line into one string, then needs a count for every spine href; in
	 * "ar" mode each LayoutCell built here adds to lbhCount before updateEnd receives it.
	 */
	private void loadRenderDataFromFile(String fileName) throws IOException, JSONException {
		
		FileInputStream is = this.context.openFileInput(layoutDataFileName);
		InputStreamReader read = new InputStreamReader(is, "UTF-8");//考虑到编码格式
		BufferedReader bufferedReader = new BufferedReader(read);
		StringBuffer sb = new StringBuffer();
		String valueString = null;
		while ((valueString = bufferedReader.readLine())!=null) {
			sb.append(valueString);
		}
		read.close();
		String jsonString = sb.toString();
		Log.i("LAYOUT INFO", "LOAD:" + jsonString);
		JSONObject json = new JSONObject(jsonString);
		layout = new HashMap<String, EpubBook.LayoutCell>();
		for (String s:spine) {
			int count = json.getInt(s);
			layout.put(s, new LayoutCell(s, count));
		}
		if (bookUpdate!=null){
			bookUpdate.updateEnd(lbhCount);
		}
		syncLayoutToPages();
	}
	private OnBookUpdateEnd bookUpdate;

	public void setOnBookUpdateEnd( OnBookUpdateEnd bookUpdate) {
		this.bookUpdate = bookUpdate;
	}
	/**
	 * Writes href-to-count pairs for chapters with a cell, replacing any earlier file of the same
	 * name.
	 */
	private void saveLayoutDataToFile(String fileName) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (String s:spine) {
			LayoutCell lc = layout.get(s);
			if (lc != null)
				json.put(s, lc.count);
		}
		String jsonString = json.toString();
		FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	
		os.write(jsonString.getBytes());
		os.close();
		Log.i("LAYOUT INFO", "SAVE:" + jsonString);
	}
	/**
	 * Unmeasured chapters are skipped, so while measurement runs out of spine order page indices
	 * shift as earlier chapters are added.
	 */
	private void syncLayoutToPages() {
		pages = new ArrayList<String>();
		for (String s:spine) {
			LayoutCell lc = layout.get(s);
			if (lc != null)
				pages.addAll(lc.pages);
		}
		this.onPageListChange();
	}
	public boolean isFileEncrypt(String url) {
		Boolean encrypt = encryptedItems.get(url);
		return encrypt == null ? false : encrypt.booleanValue();
	}
	/**
	 * Resource lookups go to the shared server by full URL, which includes this book's key.
	 */
	public WebResourceResponse getResource(String url) throws Exception {
		return server.getResource(url);
	}
	public File getFile(String url) throws Exception {
		return server.getFile(url);
	}
	public InputStream getInputStream(String url) throws Exception {
		return server.getInputStream(url);
	}
	/**
	 * IOUtils.toString(InputStream) decodes with the platform default charset.
	 */
	public String getTextData(String url) throws Exception {
		InputStream is = getInputStream(url);
		Log.i("IS","l:" + is.available());
		return IOUtils.toString(is);
	}
	
	/**
	 * Returns null after printing the error on any parse or read failure; the default factory is
	 * not namespace-aware, so tag lookups match prefixed names as written.
	 */
	private Document buildDocument(InputStream is) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc = null;
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	/**
	 * Same as the stream variant, parsing the string's bytes in the default charset.
	 */
	private Document buildDocument(String docString) {
		InputStream is = new ByteArrayInputStream(docString.getBytes());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc = null;
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}
	/**
	 * container.xml is read through the server; its first rootfile's full-path locates the OPF,
	 * and the language flag is saved before readOpf creates LayoutCells that depend on it.
	 */
	@SuppressLint("DefaultLocale")
	private void parseEpub() throws Exception {
		String containerUrl = root + "META-INF/container.xml";
		Document doc = this.buildDocument(getInputStream(containerUrl));
		Element rootFileElement = (Element)((Element)(doc.getDocumentElement().getElementsByTagName("rootfiles").item(0))).getElementsByTagName("rootfile").item(0);
		
		NodeList resFiles = doc.getDocumentElement().getElementsByTagName("file");
		int len = resFiles.getLength();
		for (int i = 0; i < len; i++){
			Element resElement = (Element)resFiles.item(i);
			String dir = root + resElement.getAttribute("uri");
			if ("true".equals(resElement.getAttribute("encrypt"))) {
				encryptedItems.put(dir.toLowerCase(), true);
			}
		}
		
		String opfUrl = root + rootFileElement.getAttribute("full-path");


		//读取OPF 中的语言值
		readlanguageFromOpf(opfUrl);
		this.readOpf(opfUrl);
	}
	/**
	 * Each match overwrites the flag, so the last dc:language wins: a value containing "ar" stores
	 * "ar", any other stores "en", and no match leaves the previous book's flag.
	 */
	private void readlanguageFromOpf(String opfUrl) throws Exception{
		String opfText = getTextData(opfUrl);
		String language = null;
		Matcher matcher = Pattern.compile("<dc:language[^>/]*>(.*?)</dc:language>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(opfText);
		while(matcher.find()){
			language = matcher.group(1);
			if ("ar".equals(language) || language.contains("ar")) {
				SharePrefUtil.saveString(context,"language_flag","ar");
			}else {
				SharePrefUtil.saveString(context,"language_flag","en");
			}
		}

	}
	private void readOpf(String opfUrl) throws Exception {
		Document doc = this.buildDocument(getInputStream(opfUrl));

        URL opfURL = new URL(opfUrl);
        String path = opfURL.getPath();
        File file = new File(path);
        String parent = file.getParent();
        opfURL = new URL(opfURL.getProtocol(),opfURL.getHost(),opfURL.getPort(),parent);
        String opfFileRoot = opfURL.toString();
		this.opsRoot = opfFileRoot + File.separator;
		allItems = new HashMap<String, String>();

		NodeList items = ((Element)doc.getDocumentElement().getElementsByTagName("manifest").item(0)).getElementsByTagName("item");
		int len = items.getLength();
		for (int i=0; i < len; i++) {
			Element resElement = (Element)items.item(i);
			String id = resElement.getAttribute("id");
			allItems.put(id, resElement.getAttribute("href"));
		}
		
		spine = new ArrayList<String>();
		Element spineElement = (Element)doc.getDocumentElement().getElementsByTagName("spine").item(0);
		NodeList itemRefs = spineElement.getElementsByTagName("itemref");
		len = itemRefs.getLength();
		for (int i=0; i < len; i++) {
			Element itemRefElement = (Element)itemRefs.item(i);
			String idRef = itemRefElement.getAttribute("idref");
			// An idref with no manifest entry adds null to the spine.
			String itemPath = allItems.get(idRef);
			spine.add(itemPath);
		}
		if (this.enableBuyButton) {
			spine.add("buy.html");
		}
		NodeList elementsByTagName;
		
		titles = new HashMap<String, String>();
		// Guide references supply the first titles, keyed by their href as written.
		elementsByTagName = doc.getDocumentElement().getElementsByTagName("guide");
		if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
			Element guideElement = (Element) elementsByTagName.item(0);
			NodeList  references = guideElement.getElementsByTagName("reference");
			len = references.getLength();
			for (int i=0; i < len; i++) {
				Element el = (Element)references.item(i);
				String href = el.getAttribute("href");
				String title = el.getAttribute("title");
				titles.put(href, title);
			}
		}
		// The spine's toc attribute names the manifest id of the NCX, resolved against the OPF
		// directory.
		mNcxUrl = opsRoot + allItems.get(spineElement.getAttribute("toc"));
		this.readNcx(mNcxUrl);
	}
	/**
	 * Takes every navPoint at any depth in document order; titles are keyed by content src, which
	 * may carry a fragment and then does not match a spine href.
	 */
	private void readNcx(String ncxUrl) throws Exception {
		Document doc = this.buildDocument(getInputStream(ncxUrl));
		NodeList naviPoints = doc.getElementsByTagName("navPoint");
		int len = naviPoints.getLength();
		for (int i = 0; i < len; i++) {
			Node navi = naviPoints.item(i);
			NaviPoint np = new NaviPoint((Element)navi);
			mNaviPoints.add(np);
			String href = np.href;
			String title = np.text;
			titles.put(href, title);
		}
	}
}
