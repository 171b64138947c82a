/*
 * Stand-in for the host platform's resource manager: gives back the text, with {0}... filled in
 * from the arguments when there are any. The key and project are not looked up here.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
