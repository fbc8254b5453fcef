/*
 * Performs a GET through whatever NetworkClient the factory creates and reads the whole reply into
 * memory, returning the status and the body bytes together.
 */
package com.zenlanor.cma.clauncher.net;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.mobile.net.NetworkClient;
import com.zenlanor.mobile.net.NetworkClientFactory;
import com.zenlanor.mobile.net.ResponseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CHttpClient {

    /**
     * 发送GET请求
     * @return 服务器的响应，请求失败时返回null
     */
    public Response get(Request request) {
        NetworkClient client = NetworkClientFactory.createNetworkClient();
        try {
            // Only the Request's url is read here; its method field plays no part.
            ResponseModel model = client.getInputStream(request.getUrl());
            Response response = new Response();
            response.status = model.status;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A reply with no stream still produces a response, with an empty body rather than
            // null.
            if (model.in != null) {
                byte[] buffer = new byte[Const.BUFFER_SIZE];
                int len;
                while ((len = model.in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                model.in.close();
            }
            response.body = out.toByteArray();
            return response;
        } catch (IOException e) {
            // Any IOException from connecting or reading gives null; finally closes the client on
            // both paths.
            return null;
        } finally {
            client.close();
        }
    }
}
