/*
 * Builds a url by appending encoded query parameters, one call at a time, to a fixed base.
 */
package com.zenlanor.cma.clauncher.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 一次HTTP请求：地址和查询参数
 */
public class Request {

    public enum Method {
        GET
    }

    private final Method mMethod;
    private final String mUrl;
    private final StringBuilder mQuery = new StringBuilder();

    public Request(Method method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public void param(String key, Object value) {
        try {
            // The first parameter opens with '?' and later ones with '&'; keys and values are
            // UTF-8 URL-encoded, so param("q", "a b") on an empty query adds ?q=a+b.
            mQuery.append(mQuery.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    public String getUrl() {
        // The base is used exactly as given, with the collected query appended.
        return mUrl + mQuery;
    }
}
