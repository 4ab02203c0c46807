/*
 * Fetches a news list through NewsManager and, once a response arrives, turns its XML into news
 * items for the feed. open lazily builds one parser that all loaders share, then queues a new
 * loader. onLoaded falls back to a bundled local file when the download failed, parses under a
 * lock on the shared parser, and hands whatever items it gathered to Log.newsFeed and Log.main.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class NewsLoader implements Loadable{
	private String url;
	private static KXmlParser parser = null;
	private boolean forceRefresh;

	public final String getUrl(){return url;}
	public final String getCacheKey(){return null;}

	/**
	 * The shared parser is created before the loader is queued, so onLoaded always has an object
	 * to lock on.
	 */
	public static NewsLoader open(String url, boolean forceRefresh) {
		if (parser == null) {
			parser = new KXmlParser();
		}

            NewsLoader l = new NewsLoader(url, forceRefresh);
            NewsManager.enqueue(l);
            return l;
	}

	public final void onLoaded(byte[] response, String status) {
		// A missing body or a status not starting with "Ok" switches to the bundled file: ru only
		// when the main language is exactly "ru", en otherwise.
		if (response == null || (!status.startsWith("Ok"))) { //local news instead
			InputStream is = null;
			String resourcePrefix = "en";

			if (Log.main.getLanguage().equals("ru")) {
				resourcePrefix = "ru";
			}

			try {
				is = Main.openResource("/yourcraft/local_news_" + resourcePrefix + ".xml");
				response = Utils.readAllBytes(new DataInputStream(is));
			}
			catch (Exception err) {
                        } finally {
						try {
							is.close();
						} catch (Exception xx) {;}
			}
		}

		Vector items = new Vector();

		// Every loader feeds the same static parser, so the lock keeps two responses from using it
		// at once. Any exception ends parsing, and the items read before it are still delivered
		// below.
		synchronized (parser) {
			try {
					parser.setInput(new ByteArrayInputStream(response), "UTF8");

					// event codes: 2 opens a tag, 3 closes it, 1 ends the document
					parser.next();
					parser.require(XmlPullParser.START_TAG, null, "newsList");
					parser.next();

		    		do {
		        		parser.require(XmlPullParser.START_TAG, null, "item");

		    			int eventType = parser.getEventType();
			        	// Only the item's first attribute is examined, and its type value picks
			        	// the item class. Each parse call must leave the parser on the item's end
			        	// tag, or the check below throws.
			        	if (eventType == XmlPullParser.START_TAG) {
			                        			String attrName = parser.getAttributeName(0);
			                        			String attrVal = parser.getAttributeValue(0);

			                        			if (attrName.equals("type")) {
			                        					if (attrVal.equals("news_new_game_1")) {
			                                    				items.addElement((new NewsItem()).parse(parser));
			                                    		} else if (attrVal.equals("local_news")) {

			                                        				items.addElement((new LocalNewsItem()).parse(parser));

                                                }
			                        			}
		                        		}
                                     	parser.require(XmlPullParser.END_TAG, null, "item");
					} while (parser.next() != XmlPullParser.END_TAG);
					parser.require(XmlPullParser.END_TAG, null, "newsList");

					parser.next();
					parser.require(XmlPullParser.END_DOCUMENT, null, null);

			} catch (Exception xp) {
					Log.main.log("NewsFeed::onDlComplete: " + xp.getMessage());
			}
		}
		Log.newsFeed.addNews(items);
                Log.main.updateNews(Log.newsFeed.countUnread(), items, forceRefresh);
	}

	private NewsLoader(String url, boolean forceRefresh) {
		this.url = url;
		this.forceRefresh = forceRefresh;
	}


}
