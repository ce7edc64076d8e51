/* Stand-in for the host platform (kd.bos API): gives a class's log, written to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return (message, cause) -> logger.log(Level.SEVERE, message, cause);
    }
}
