package app.scanner;

/**
 * Mutable process-wide statics. The values here are only their starting state.
 */
public class AppConfig {
    public static boolean
        firstOption = true,
        secondOption = true,
        thirdOption = true,
        fourthOption = false,
        fifthOption = true,
        sixthOption = true,
        seventhOption = false,
        eighthOption = true;
    public static String appUrl = "https://app.shop.example/a/?apk=true";
    public static String mimeTypeAll = "*/*";
}
