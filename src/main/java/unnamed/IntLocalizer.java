package unnamed;

/**
 * Validates a login-form field: translate gives null when the text is valid, else the error text.
 * Mode 3: a login of 3 to 24 letters, digits or "._-@"; mode 4: a password of at least 4
 * characters; other modes: any text that is not empty.
 */
final class IntLocalizer extends Localizer {
    private final int mode;

    IntLocalizer(int mode, boolean flag) {
        this.mode = mode;
    }

    public final String translate(String text) {
        // Whitespace-only text fails in every mode, before any length check.
        boolean valid = text != null && text.trim().length() > 0;
        if (valid && mode == 3) {
            valid = text.length() >= 3 && text.length() <= 24;
            for (int i = 0; valid && i < text.length(); i++) {
                char c = text.charAt(i);
                valid = Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || "._-@".indexOf(c) >= 0;
            }
        } else if (valid && mode == 4) {
            valid = text.length() >= 4;
        }
        if (valid) {
            return null;
        }
        String error = Localization.getText(Localization.KEY_ERROR);
        // Failure never returns null, since null means the text is valid.
        return error == null ? "" : error;
    }
}
