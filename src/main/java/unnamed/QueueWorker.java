/*
 * A background thread that empties ImageCache's pending queue, oldest entry first, giving each
 * entry its image. The queue vector is its own lock, and each image is stored under ImageCache's
 * lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Loads the images queued in ImageCache: from the cache records, else downloaded; ends when the queue is empty. */
final class QueueWorker extends Thread {
    public final void run() {
        Vector pending = ImageCache.getPending();
        while (true) {
            ImageCache cache;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    // The writer is cleared inside the queue lock, just before the thread ends.
                    ImageCache.clearWriterThread();
                    return;
                }
                cache = (ImageCache) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            String url = ImageCache.getUrl(cache);
            Image image;
            // Paths starting with "/" load from the resources; other URLs try the cache records
            // first and download only on a miss.
            if (url != null && url.startsWith("/")) {
                image = ImageCache.createImage(url);
            } else if ((image = ImageCache.getCachedImage(url, ImageCache.getKey(cache))) == null) {
                image = ImageCache.downloadImage(url, ImageCache.getKey(cache));
            }
            synchronized (ImageCache.getLock()) {
                ImageCache.setImage(cache, image);
            }
        }
    }
}
