/*
 * Mutable holder for a response's stream, status code and method; the fields stay unset until a
 * client fills them.
 */
package com.zenlanor.mobile.net;

import java.io.InputStream;

public class ResponseModel {

    public InputStream in;
    public int status;
    public String method;

}
