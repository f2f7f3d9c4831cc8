/*
 * Plain holder of request tags that travels with an HttpItem and back to listeners;
 * HttpQueue.msg_mask matches mask and arg0 to arg7 against a filter to choose which requests to
 * cancel.
 */
package network;

/**
 * @description HttpParameter是http请求中参数的code对象
 */
public class HttpParameter {
    /**
     * 标识
     */
    public int mask;
    public int arg0;
    public int arg1;
    public int arg2;
    public int arg3;
    public long arg4;
    public long arg5;
    public long arg6;
    public int arg7;
    public Object obj;

    public HttpParameter() {
    }

    /**
     * A null source leaves every field zero; obj is copied by reference.
     */
    public HttpParameter(HttpParameter p) {
        if (p != null) {
            mask = p.mask;
            arg0 = p.arg0;
            arg1 = p.arg1;
            arg2 = p.arg2;
            arg3 = p.arg3;
            arg4 = p.arg4;
            arg5 = p.arg5;
            arg6 = p.arg6;
            arg7 = p.arg7;
            obj = p.obj;
        }
    }
}
