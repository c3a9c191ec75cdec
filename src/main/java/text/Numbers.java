package text;

public final class Numbers {

    /** True for a plain decimal number such as "30.0444", "-31.2357" or "0"; false for null and other text. */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }
}
