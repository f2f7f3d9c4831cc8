/*
 * Receives the reply's "ret" code, or -100 when absent, once a StaticOperation finishes.
 */
package operation;

public interface StaticOperationListener {
	void Compelete(int ret);
}
