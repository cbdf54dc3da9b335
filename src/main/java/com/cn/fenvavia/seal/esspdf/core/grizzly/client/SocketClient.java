/*
 * A blocking java.net.Socket client that uses the same frame as ParamFilter: head bytes, then a
 * 4-byte body length, then the body. connect must run before sendMessages, and timeout is the
 * connect timeout in milliseconds. sendMessages writes one frame, then reads a 1024-byte head, a
 * 4-byte length and the body. Its finally block closes the socket, so each instance serves one
 * exchange. The reply is null when the returned length is zero or less.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.client;

import com.cn.fenvavia.seal.esspdf.core.grizzly.ChannelConstant;
import com.cn.fenvavia.seal.esspdf.core.grizzly.message.ChannelMessage;
import com.cn.fenvavia.seal.esspdf.core.grizzly.utils.ChannelUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class SocketClient {
    private Socket socket = null;
    // 连接超时时间(毫秒)
    private int timeout = 50000;

    /*服务端IP*/
    private String ip;
    /*服务端端口*/
    private int port;

    /**
     * 构造函数，初始化客户端
     */
    public SocketClient(String ip, int port) throws Exception {
        super();
        socket = new Socket();
        this.ip = ip;
        this.port = port;
    }

    /**
     * 设置超时时间
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * "打开"Socket连接
     *
     * @throws Exception e
     */
    public void connect() throws Exception {
        socket.connect(new InetSocketAddress(this.ip, this.port), timeout);
    }

    /**
     * 发送数据
     */
    public ChannelMessage sendMessages(ChannelMessage message) throws Exception {
        OutputStream outputStream = null;
        InputStream is = null;

        ChannelMessage messageObj = new ChannelMessage();
        try {
            // 得到一个Socket的输出流OutputStream,向服务器写入数据的
            outputStream = socket.getOutputStream();
            //向服务器端发送一条消息
            outputStream.write(ChannelUtil.byteToByte(message.getHead()));
            outputStream.write(ChannelUtil.intToByte(message.getBodyLength()));
            outputStream.write(message.getBody());
            //刷新流栈
            outputStream.flush();

            // 读取响应消息
            is = socket.getInputStream();
            // 先取业务验证信息
            byte[] b = null;
            int bodyLength = 0;
            // Two passes: i == 0 reads the fixed-size head, and i == 1 reads the 4-byte length
            // field that follows it.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    b = new byte[ChannelConstant.HEADER_SIZE];
                    // IOUtils.read keeps reading until the buffer is full or the stream ends, so a
                    // short reply leaves the rest of b as zeros.
                    IOUtils.read(is, b, 0, ChannelConstant.HEADER_SIZE);
                    messageObj.setHead(b);

                } else if (i == 1) {
                    b = new byte[ChannelConstant.CONTEXT_LENGTH_SIZE];
                    IOUtils.read(is, b, 0, ChannelConstant.CONTEXT_LENGTH_SIZE);
                    bodyLength = ChannelUtil.byteToInt(b);
                    messageObj.setBodyLength(bodyLength);
                }
            }

            if (bodyLength > 0) {
                byte[] body = new byte[bodyLength];

                int offset = 0;
                // A socket read may return fewer bytes than requested, so offset advances until
                // all bodyLength bytes are in. For example, bodyLength 10 read as 6 and then 4
                // bytes stops when 4 + 6 == 10.
                while (true) {
                    int len = is.read(body, offset, bodyLength - offset);
                    if (len + offset == bodyLength) {
                        break;
                    }
                    offset = offset + len;
                }

                messageObj.setBody(body);

                return messageObj;

            } else {
                // A reply length of zero or below gives null instead of a message with an empty
                // body.
                messageObj = null;
            }
        } finally {
            // The streams and socket are closed even on failure, so another send needs a new
            // SocketClient.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(outputStream);
            if (socket != null) {
                socket.close();
            }
        }
        return messageObj;
    }
}
