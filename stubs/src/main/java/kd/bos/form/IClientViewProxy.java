/*
 * Host stand-in: the channel to the browser; the stand-in records the actions sent.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    /** The actions sent so far, each {action, param}. */
    List<Map<String, Object>> getActions();
}
