/* Stand-in for the host platform (kd.bos API): a class's log. */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable cause);
}
