/* Stand-in for the host platform (kd.bos API): no translations are shipped, so every text is its default. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
