/* Stand-in for the host platform (kd.bos API): the business log, written to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Logger;

public class BizLog {

    public static void log(String message) {
        Logger.getLogger("BizLog").fine(message);
    }
}
