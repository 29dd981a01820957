/*
 * Flow and collector in one, plus a readable, writable value.
 */
package app.flow;

public interface MutableState extends Flow, FlowCollector {

    Object getValue();
    void setValue(Object value);
}
