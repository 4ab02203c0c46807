package unnamed;

import java.io.IOException;

/**
 * IOException subtype, so callers that catch IOException also catch store failures.
 */
public final class StoreException extends IOException
{
    /**
     * Constructor for a default <code>StoreException</code> object.
     */
    public StoreException() { }

    /**
     * Constructor for a <code>StoreException</code> object.
     *
     * @param msg the detail message
     */
    public StoreException(String msg)
    {
        super(msg);
    }
}
