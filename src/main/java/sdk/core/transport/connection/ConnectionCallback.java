package sdk.core.transport.connection;

/** Handed to a connection by its creator. */
public interface ConnectionCallback {
}
