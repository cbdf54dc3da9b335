/*
 * Wire frame sizes: a 1024-byte head, then a 4-byte body length.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly;

public class ChannelConstant {

    public final static int HEADER_SIZE = 1024;

    public final static int CONTEXT_LENGTH_SIZE = 4;
}
