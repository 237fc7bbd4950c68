/*
 * Application-wide settings held as mutable public static fields, so any code can read or change
 * them without an instance.
 */
package app.scanner;

public class AppConfig {
    public static boolean
        enableJavascript = true,
        allowFileAccess = true,
        allowCamera = true,
        useGetContent = false,
        allowMultiple = true,
        saveFormData = true,
        isDebug = false,
        enableHostCheck = true;
    public static String appUrl = "https://app.shop.example/a/?apk=true";
    public static String mimeTypeAll = "*/*";
}
