/*
 * A Grizzly TCP client that sends one ChannelMessage at a time and blocks until the decoded reply
 * arrives. The constructor builds a chain of the transport filter and then ParamFilter. Filters
 * added through addFilter only take effect if added before connect, because connect appends
 * CustomClientFilter last, builds the chain, starts the transport and waits up to connectTimeout
 * seconds for the connection. sendMessages puts a fresh future into that filter, writes the
 * message and waits up to readTimeout seconds for the filter to complete it. disconnect closes the
 * connection and stops the transport.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.client;

import com.cn.fenvavia.seal.esspdf.core.grizzly.filter.CustomClientFilter;
import com.cn.fenvavia.seal.esspdf.core.grizzly.filter.ParamFilter;
import com.cn.fenvavia.seal.esspdf.core.grizzly.message.ChannelMessage;
import com.cn.fenvavia.seal.esspdf.core.grizzly.utils.ChannelUtil;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.impl.FutureImpl;
import org.glassfish.grizzly.impl.SafeFutureImpl;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;

/**
 * tcp 客户端
 */
public class ChannelClient {

    private TCPNIOTransport transport;

    /*服务端IP*/
    private String ip;
    /*服务端端口*/
    private int port;
    // 连接超时时间(秒)
    private int connectTimeout = 50;
    //读取超时时间(秒)
    private int readTimeout = 50;

    private Connection<?> connection;

    private FilterChainBuilder filterChainBuilder;

    /**
     * Completed by CustomClientFilter when ParamFilter has decoded a full reply frame;
     * sendMessages replaces it before each write.
     */
    private FutureImpl<ChannelMessage> resultMessageFuture;

    private CustomClientFilter<ChannelMessage> clientFilter;

    /**
     * 初始化
     *
     * @param ip   ip
     * @param port 端口
     */
    public ChannelClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.transport = TCPNIOTransportBuilder.newInstance().build();
        this.filterChainBuilder = FilterChainBuilder.stateless();
        this.filterChainBuilder.add(new TransportFilter());
        // 参数处理过虑器
        this.filterChainBuilder.add(new ParamFilter());
        this.resultMessageFuture = SafeFutureImpl.create();
    }

    public void addFilter(Filter filter) {
        this.filterChainBuilder.add(filter);
    }

    /**
     * 设置连接超时时间
     *
     * @param timeout 连接超时时间
     */
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    /**
     * 设置读取数据超时时间
     *
     * @param timeout 读取超时时间
     */
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void connect() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Added last so it receives messages that ParamFilter has already decoded into
        // ChannelMessage objects.
        this.clientFilter = new CustomClientFilter<>(this.resultMessageFuture);
        this.filterChainBuilder.add(this.clientFilter);
        this.transport.setProcessor(this.filterChainBuilder.build());
        this.transport.start();
        Future<Connection> future = this.transport.connect(this.ip, this.port);
        // Blocks until the connection is open, or throws TimeoutException after connectTimeout
        // seconds.
        this.connection = future.get(this.connectTimeout, TimeUnit.SECONDS);
    }


    public ChannelMessage sendMessages(ChannelMessage message) throws InterruptedException, ExecutionException, TimeoutException {
        if (message.getHead() == null) {
            message.setHead("".getBytes());
        }
        message.setHead(ChannelUtil.byteToByte(message.getHead()));
        // 每次发送换用新的 future, 否则再次发送仍得到上一次的回复
        this.resultMessageFuture = SafeFutureImpl.create();
        this.clientFilter.setResultFuture(this.resultMessageFuture);
        // The write goes through ParamFilter.handleWrite, which packs head, body length and body
        // into one buffer.
        connection.write(message);
        // Throws TimeoutException if no complete reply frame is decoded within readTimeout
        // seconds.
        return resultMessageFuture.get(readTimeout, TimeUnit.SECONDS);
    }

    public void disconnect() throws IOException {
        // connection stays null until connect has finished, so this check lets disconnect run
        // after a failed or skipped connect.
        if (connection != null) {
            connection.close();
        }

        if (transport != null) {
            transport.stop();
        }
    }
}
