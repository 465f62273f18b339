package baseverify;

/**
 * The zimInit answer: the protocol, a refusal by the server with its code, or a network failure.
 */
public interface ZimInitCallback {
    void onSuccess(String protocolJson, String extParams, String wishJson);

    void onServerError(String code, String msg);

    void onError(String code, String msg);
}
