package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/**
 * One background worker that downloads queued Loadable jobs in FIFO order. Jobs with a cache key are
 * served from and stored in Globals.storage.
 */
public final class NewsManager extends Thread {

    // class fields
    private static boolean started = false;
    private static boolean finished = false;
    private static Vector queue = new Vector();

    /**
     * Returns whether the loader has been stopped.
     */
    private static boolean isFinished() {
        if (finished) {
            return true;
        }
        return false;
    } 

    public static void finish() {
        finished = true;
        // Wakes the worker if it waits on an empty queue, so that it ends.
        synchronized (queue) {
            queue.notify();
        }
    }
 

    public static void enqueue(Loadable job) {
        if (!isFinished()) {

            // The worker thread is started on the first enqueue only, and later jobs reuse it.
            if (!started) {
                (new NewsManager()).start();
                started = true;
            }

            synchronized (queue) {
                queue.addElement(job);
                // Wakes the worker if it is blocked on an empty queue.
                queue.notify();
            }

        }
    }




    /**
     * Processes queued downloads until the loader is stopped.
     */
    public final void run() {

        // finish() takes effect only after the current download or wait ends, and jobs still
        // queued are then dropped.
        while (!isFinished()) {

            // load the next job from the queue.
            Loadable currentJob = null;
            synchronized (queue) {

                if (queue.size() > 0) {
                    currentJob = (Loadable) queue.elementAt(0);
                    queue.removeElementAt(0);

                } else {
                    try {
                        // After waking, the loop goes round again, so the finished flag is
                        // rechecked before a job is taken.
                        queue.wait();
                    } catch (Exception ex) {
                        // nothing
                    }
                }
            }

            // download the current Loadable.
            if (currentJob != null) {
                Log.main.log(new StringBuffer().append("dl ").append(currentJob.getCacheKey()).append(" from ").
                        append(currentJob.getUrl()).toString());
                download(currentJob);
            }
        }

    }

    // **********************************************************************
    // PRIVATE HELPER METHODS
    // **********************************************************************
    private static void download(Loadable job) {
        byte[] cached = null;

        String status;

        // Jobs without a cache key bypass the cache for both reading and writing.
        if (job.getCacheKey() != null) {
            cached = Globals.storage.loadBytes(job.getCacheKey());
        }

        if (cached == null) {

            ContentConnection connection = null;
            DataInputStream in = null;
            ByteArrayOutputStream out = null;

            try {
                connection = (ContentConnection) Connector.open(job.getUrl());

                in = connection.openDataInputStream();
                long length = connection.getLength();

                // getLength returns -1 when the length is unknown.
                if (length != -1) {
                    if (length < 0) {
                        throw new IOException("Invalid content length");
                    }

                    // Read the announced number of bytes as they arrive.
                    out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    long remaining = length;
                    while (remaining > 0) {
                        // Never requests more than the announced remaining bytes. The cast is safe
                        // because the minimum is at most 1024.
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (n == -1) {
                            // A stream that ends short of the announced length counts as a
                            // failure.
                            throw new EOFException();
                        }
                        out.write(buffer, 0, n);
                        remaining -= n;
                    }

                    cached = out.toByteArray();
                    out.close();
                } else {

                    // The length is unknown, so read until the end of the stream.
                    out = new ByteArrayOutputStream();
                    int i;
                    while ((i = in.read()) != -1) {
                        out.write(i);
                    }

                    // Create the byte array.
                    cached = out.toByteArray();

                    // Close resources.
                    out.close();
                } 

            } catch (Exception e) {
                // Any failure leaves cached null, so the job gets null data.
                Log.main.log(new StringBuffer().append("Excpt ").append(e.getClass().getName()).append(": ").append(
                        e.getMessage()).toString());
            } finally {

                try {
                    if (in != null) {
                        in.close();
                    }

                    if (out != null) {
                        out.close();
                    }

                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e2) {
                } 

                // An empty body from an unknown-length stream is a non-null empty array, so it is
                // cached and reported as downloaded.
                if (cached != null) {
                    if (job.getCacheKey() != null) {
                        Globals.storage.saveBytes(job.getCacheKey(), cached);
                    }
                    status = "Ok(downloaded)";
                } else {
                    status = "Failed (ok but 0 bytes)";
                } 
            }

        } else {
            status = "Ok(from cache)";
        }

        // onLoaded is called exactly once per job: on download, on a cache hit or on failure.
        job.onLoaded(cached, status);
    } 
}
