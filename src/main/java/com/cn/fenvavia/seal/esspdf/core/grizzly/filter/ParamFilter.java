/*
 * Converts between raw Buffers and ChannelMessage for a frame of a 1024-byte head, a 4-byte body
 * length and the body. On read it waits until a full frame is buffered, decodes exactly one frame
 * and passes any extra bytes back into the chain as a remainder. On write it packs a message into
 * one flipped buffer.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.filter;

import com.cn.fenvavia.seal.esspdf.core.grizzly.ChannelConstant;
import com.cn.fenvavia.seal.esspdf.core.grizzly.message.ChannelMessage;

import java.io.IOException;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.memory.MemoryManager;

public class ParamFilter extends BaseFilter {

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        Buffer sourceBuffer = ctx.getMessage();
        int sourceBufferLength = sourceBuffer.remaining();

        // 消息长度小于请求头长度
        if (sourceBufferLength < ChannelConstant.HEADER_SIZE + ChannelConstant.CONTEXT_LENGTH_SIZE) {
            // getStopAction(sourceBuffer) keeps these bytes so the next incoming data is appended
            // to them before this method runs again.
            return ctx.getStopAction(sourceBuffer);
        }

        // 获取消息长度
        int bodyLength = sourceBuffer.getInt(ChannelConstant.HEADER_SIZE);

        int completeMessageLength = ChannelConstant.CONTEXT_LENGTH_SIZE + ChannelConstant.HEADER_SIZE
                + bodyLength;

        // 消息长度小于完整消息长度
        if (sourceBufferLength < completeMessageLength) {
            return ctx.getStopAction(sourceBuffer);
        }

        // 如果 buffer 中有多个消息, 将后面消息拆分出来, 递交下一个链表
        Buffer remainder = sourceBufferLength > completeMessageLength ? sourceBuffer.split(completeMessageLength) : null;
        // byte 转换成 ChannelMessage
        ChannelMessage message = new ChannelMessage();

        // 头信息
        byte[] head = new byte[ChannelConstant.HEADER_SIZE];
        sourceBuffer.get(head);
        message.setHead(head);
        System.out.println("*************head info:" + new String(head));

        // 消息体长度
        message.setBodyLength(sourceBuffer.getInt());

        // 消息体
        byte[] body = new byte[bodyLength];
        sourceBuffer.get(body);
        message.setBody(body);
        ctx.setMessage(message);

        // The bytes have already been copied into head and body, so the source buffer can be
        // released.
        sourceBuffer.tryDispose();
        return ctx.getInvokeAction(remainder);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        ChannelMessage message = ctx.getMessage();
        // The size assumes head has HEADER_SIZE bytes and body has getBodyLength() bytes; for
        // example, a 100-byte body allocates 1128 bytes.
        int size = ChannelConstant.HEADER_SIZE + ChannelConstant.CONTEXT_LENGTH_SIZE + message.getBodyLength();

        MemoryManager mm = ctx.getConnection().getTransport().getMemoryManager();
        Buffer output = mm.allocate(size);
        output.allowBufferDispose(true);
        // 消息头
        output.put(message.getHead());
        // 消息体长度
        output.putInt(message.getBodyLength());
        // body
        output.put(message.getBody());
        // flip sets the limit to the bytes written and resets the position to zero so the
        // transport writes from the start.
        ctx.setMessage(output.flip());

        return ctx.getInvokeAction();
    }
}
