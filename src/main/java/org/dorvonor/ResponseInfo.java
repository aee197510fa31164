/*
 * Carries one HTTP result from HttpUtil.get to its callers; both fields are set once in the
 * constructor and only read afterwards.
 */
package org.dorvonor;

/**
 * The answer to one HTTP request: its status code, 0 when no answer came, and its body, null when
 * there is none.
 */
public class ResponseInfo {

    private int statusCode;
    private byte[] body;

    public ResponseInfo(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
