/*
 * Caches downloaded images in the record store. One index record maps each url to a record id and
 * save time, and each image record holds a version string, a length and the image bytes. The index
 * is read lazily into entries, pruned of expired items, and rewritten whole after each change.
 * Each index access synchronizes on entries, and nesting works because Java monitors are
 * reentrant. readCachedImage returns a stored image only when its version matches, fetchImage
 * downloads over HTTP and stores the result, and startWriter feeds the pending queue and its
 * worker thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	private String url = null;
	private int width = 0;
	private int height = 0;
	private String key = null;
	private Image image = null;
	private int refCount = 0;
	/**
	 * Set after the first loadIndex attempt, even a failed one, so later calls keep the in-memory
	 * map.
	 */
	private static boolean loaded = false;
	// Maps a url to {record id, timestamp}.
	private static final Hashtable entries = new Hashtable();
	private static final Object lock = new Object();
	/**
	 * Caches waiting for the worker thread; startWriter appends to it under its own lock.
	 */
	private static final Vector pending = new Vector();
	private static QueueWorker writerThread = null;

	private static void removeEntry(String url) {
		synchronized(entries) {
			// After the image record is deleted the index is rewritten so it no longer lists the
			// url.
			if(url != null && url.length() > 0) {
				loadIndex();
				String recordId;
				if((recordId = ((String[])entries.get(url))[0]) != null) {
					Utils.deleteRecordStore(new StringBuffer().append("AIRS9067").append(recordId).toString());
					entries.remove(url);
					saveIndex();
				}
			}

		}
	}

	private static void clearEntries() {
		synchronized(entries) {
			loadIndex();
			Enumeration keys = entries.keys();

			while(keys.hasMoreElements()) {
				// Failures are caught per entry so one bad record does not stop the rest from
				// being deleted.
				try {
					String url = (String)keys.nextElement();
					String recordId = ((String[])entries.get(url))[0];
					Utils.deleteRecordStore(new StringBuffer().append("AIRS9067").append(recordId).toString());
				} catch (Exception e) {
					;
				}
			}

			entries.clear();
			saveIndex();
		}
	}

	private static final void loadIndex() {
		synchronized(entries) {
			if(loaded) {
				return;
			} else {
				entries.clear();

				try {
					CacheReader reader = NetworkUtil.openReader("AIRS9067");
					long now = System.currentTimeMillis();
					int count = reader.readInt();

					for(int i = 0; i < count; ++i) {
						String url = reader.readUTF();
						String[] values = new String[]{reader.readUTF(), reader.readUTF()};
						// An unparsable timestamp stays 0 and so counts as expired.
						long timestamp = 0L;

						try {
							timestamp = Long.parseLong(values[1]);
						} catch (Exception e) {
							;
						}

						// Entries older than 14 days are dropped.
						if(Math.abs(now - timestamp) < 1209600000L) {
							entries.put(url, values);
						} else {
							// Expired images lose their record as well as their index entry.
							Utils.deleteRecordStore(new StringBuffer().append("AIRS9067").append(values[0]).toString());
						}
					}

					NetworkUtil.close(reader);
				} catch (Exception e) {
					;
				}

				loaded = true;
			}
		}
	}

	/**
	 * Writes the count, then url, record id and timestamp for each entry, the layout loadIndex
	 * reads back, replacing the whole index record.
	 */
	private static final void saveIndex() {
		synchronized(entries) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				CacheWriter writer = new CacheWriter(stream);
				writer.writeInt(entries.size());
				Enumeration keys = entries.keys();

				while(keys.hasMoreElements()) {
					String url = (String)keys.nextElement();
					String[] values = (String[])entries.get(url);
					writer.writeUTF(url);
					writer.writeUTF(values[0]);
					writer.writeUTF(values[1]);
				}

				NetworkUtil.close(writer);
				NetworkUtil.writeRecord("AIRS9067", stream.toByteArray());
			} catch (Exception e) {
				;
			}
		}
	}

	private static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static final Image readCachedImage(String url, String version) {
		synchronized(entries) {
			// Returns null for a null or empty url, a null version, an unknown url or any read
			// failure.
			if(url != null && url.length() != 0 && version != null) {
				loadIndex();
				Image image = null;

				try {
					String[] values;
					CacheReader reader;
					if((values = (String[])entries.get(url)) != null && values[0] != null && (reader = NetworkUtil.openReader(new StringBuffer().append("AIRS9067").append(values[0]).toString())) != null) {
						// A stored version that differs from the requested one deletes the record
						// and its index entry, and null is returned.
						if(version.equals(reader.readUTF())) {
							byte[] data = new byte[reader.readInt()];
							reader.readFully(data);
							image = Image.createImage(data, 0, data.length);
						} else {
							removeEntry(url);
						}
					}
				} catch (Exception e) {
					;
				}

				return image;
			} else {
				return null;
			}
		}
	}

	private static final Image fetchImage(String url, String version) {
		try {
			byte[] data;
			Image image;
			// The downloaded bytes are decoded first and stored only when decoding gives an image
			// and a version is given.
			if((image = Image.createImage(data = NetworkUtil.sendHttp(url, "GET", null), 0, data.length)) != null && version != null) {
				synchronized(entries) {
					if(data != null && data.length != 0 && url != null && url.length() != 0 && version != null) {
						loadIndex();

						try {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							CacheWriter writer = new CacheWriter(stream);
							// The image record layout is version, byte length, bytes, the order
							// readCachedImage reads them in.
							writer.writeUTF(version);
							writer.writeInt(data.length);
							writer.write(data);
							// Taking a key can clear the whole cache when all 100 ids are in use.
							String recordId = nextFreeKey();
							NetworkUtil.close(writer);
							NetworkUtil.writeRecord(new StringBuffer().append("AIRS9067").append(recordId).toString(), stream.toByteArray());
							// The timestamp is stored as decimal text for the expiry check in
							// loadIndex.
							entries.put(url, new String[]{recordId, new StringBuffer().append("").append(System.currentTimeMillis()).toString()});
							saveIndex();
						} catch (Exception e) {
							;
						}
					}
				}
			}

			return image;
		} catch (Exception e) {
			return null;
		}
	}

	// Finds an unused record number; clears the whole cache when all 100 are taken.
	private static final String nextFreeKey() {
		// An id also counts as free when an entry names it but its record cannot be opened.
		// Example: with readable ids 0 and 1 taken, the result is 2.
		synchronized(entries) {
			loadIndex();

			for(int i = 0; i < 100; ++i) {
				boolean used = false;
				Enumeration keys = entries.keys();

				while(keys.hasMoreElements()) {
					String[] values = (String[])entries.get(keys.nextElement());
					if((new StringBuffer().append("").append(i).toString()).equals(values[0])) {
						used = true;
						break;
					}
				}

				if(!used || NetworkUtil.openReader(new StringBuffer().append("AIRS9067").append(i).toString()) == null) {
					return new StringBuffer().append("").append(i).toString();
				}
			}

			// After clearing, id 0 is free again.
			clearEntries();
			return "0";
		}
	}

	public final String toString() {
		return super.toString();
	}

	static Object getLock() {
		return lock;
	}

	static Vector getPending() {
		return pending;
	}

	static QueueWorker getWriterThread() {
		return writerThread;
	}

	/**
	 * Lets the worker clear the reference so the next startWriter starts a new thread.
	 */
	static QueueWorker clearWriterThread() {
		return writerThread = null;
	}

	static Image getImage(ImageCache cache) {
		return cache.image;
	}

	static String getUrl(ImageCache cache) {
		return cache.url;
	}

	static Image setImage(ImageCache cache, Image image) {
		return cache.image = image;
	}

	static Image createImage(String path) {
		return loadImage(path);
	}

	static String getKey(ImageCache cache) {
		return cache.key;
	}

	static Image getCachedImage(String url, String version) {
		return readCachedImage(url, version);
	}

	static Image downloadImage(String url, String version) {
		return fetchImage(url, version);
	}

	/**
	 * Pre-increment, so the first call returns 1.
	 */
	static int nextRefCount(ImageCache cache) {
		return ++cache.refCount;
	}

	static void startWriter(ImageCache cache) {
		synchronized(pending) {
			pending.addElement(cache);
			// A new worker starts only while writerThread is null.
			if(writerThread == null) {
				(writerThread = new QueueWorker()).start();
			}

		}
	}
}
