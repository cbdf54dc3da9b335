/*
 * Holds one message as head bytes, a declared body length and body bytes. Nothing ties the length
 * to the body, so callers set it from body.length, as the example and tests do.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.message;

/**
 * 通道消息: 消息头、消息体长度、消息体
 */
public class ChannelMessage {

    /*消息头*/
    private byte[] head;
    /*消息体长度*/
    private int bodyLength;
    /*消息体*/
    private byte[] body;

    public byte[] getHead() {
        return this.head;
    }

    public void setHead(byte[] head) {
        this.head = head;
    }

    public int getBodyLength() {
        return this.bodyLength;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public byte[] getBody() {
        return this.body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
