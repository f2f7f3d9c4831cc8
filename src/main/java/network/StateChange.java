/*
 * Callback through which an HttpQueue reports a change as an int code.
 */
package network;

public interface StateChange {
	void state_change(HttpQueue request, int what);
}
