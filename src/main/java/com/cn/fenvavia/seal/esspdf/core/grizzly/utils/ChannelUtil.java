package com.cn.fenvavia.seal.esspdf.core.grizzly.utils;

import com.cn.fenvavia.seal.esspdf.core.grizzly.ChannelConstant;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 通道报文转换工具
 */
public class ChannelUtil {

    /**
     * 消息头补齐为固定长度, 不足部分补 0
     *
     * @param head 消息头
     * @return 长度为 HEADER_SIZE 的消息头
     */
    public static byte[] byteToByte(byte[] head) {
        // Cuts longer heads to HEADER_SIZE and zero-pads shorter ones; a null head throws
        // NullPointerException.
        return Arrays.copyOf(head, ChannelConstant.HEADER_SIZE);
    }

    /**
     * int 转换成 byte 数组(大端序)
     *
     * @param value 数值
     * @return 长度为 CONTEXT_LENGTH_SIZE 的 byte 数组
     */
    public static byte[] intToByte(int value) {
        // Big-endian by default; putInt needs CONTEXT_LENGTH_SIZE of at least 4.
        return ByteBuffer.allocate(ChannelConstant.CONTEXT_LENGTH_SIZE).putInt(value).array();
    }

    /**
     * byte 数组(大端序)转换成 int
     *
     * @param bytes byte 数组
     * @return 数值
     */
    public static int byteToInt(byte[] bytes) {
        // Uses the first four bytes; fewer throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }
}
