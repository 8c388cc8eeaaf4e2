// Stand-in for the response of the game SDK's network library: the HTTP code, and the decoded
// body, which is null when the code is not a success.
package g.base;

public class NetResponse<T> {
    private final int code;
    private final T body;

    public NetResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
