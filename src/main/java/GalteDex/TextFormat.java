package GalteDex;

/**
 * Text tests of the certificate store.
 */
class TextFormat {
    /** True when the text is nothing but Base64 characters and white space. */
    static boolean isBase64(String text) {
        return text.trim().length() > 0 && text.matches("[A-Za-z0-9+/=\\s]+");
    }
}
