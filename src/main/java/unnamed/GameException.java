/*
 * Runtime exception for a nonzero error code; its message comes from ErrorMessages or, when that
 * gives null or empty text, from the code's decimal text.
 */
package unnamed;

public final class GameException extends RuntimeException {
    int code = 0;
    private String message = null;

    public GameException(int code) {
        super(new StringBuffer().append("").append(code).toString());
        this.code = code;

        // Zero is rejected by throwing from the constructor, so no GameException with code 0 is
        // ever produced.
        if (this.code == 0) {
            throw new IllegalArgumentException("YCE-OK");
        }

        message = ErrorMessages.errorMessage(code);
        if (message == null || message.length() <= 0) {
            message = new StringBuffer().append("").append(this.code).toString();
        }
    }

    /**
     * Code 1001 is the only one reported as cancelled.
     */
    public final boolean isCancelled() {
        return code == 1001;
    }

    public final String getMessage() {
        return message;
    }

    public final String toString() {
        return getMessage();
    }
}
