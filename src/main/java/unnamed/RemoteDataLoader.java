package unnamed;

/** The start-up check against the licence server, run in the background (AppSupport.start). */
final class RemoteDataLoader implements Runnable {
    public final void run() {
        // The result is not used here; the call runs only for what it does itself.
        AppSupport.isLicensed(AppContext.licenceKey);
    }
}
