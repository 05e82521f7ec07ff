/* Stand-in for the platform: gives a message's text with its arguments put in. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return String.format(text, args);
    }
}
