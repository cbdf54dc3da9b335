/*
 * A Grizzly TCP server on one port whose chain is the transport filter, then ParamFilter, then any
 * filters given to addFilter, which receive decoded ChannelMessage objects. Filters must be added
 * before start, because start builds the chain, binds the port and starts the transport. stop and
 * isStopped pass straight through to the transport.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.server;

import com.cn.fenvavia.seal.esspdf.core.grizzly.filter.ParamFilter;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;

public class ChannelServer {

    private TCPNIOTransport transport;
    private int port;
    private FilterChainBuilder filterChainBuilder;

    /**
     * 默认构造函数
     *
     * @param port 端口
     */
    public ChannelServer(int port) {
        this.filterChainBuilder = FilterChainBuilder.stateless();
        filterChainBuilder.add(new TransportFilter());
        // 参数处理过虑器
        this.filterChainBuilder.add(new ParamFilter());
        this.transport = TCPNIOTransportBuilder.newInstance().build();
        this.port = port;
    }

    public void addFilter(Filter filter) {
        this.filterChainBuilder.add(filter);
    }

    public void start() throws IOException {
        this.transport.setProcessor(this.filterChainBuilder.build());
        // bind throws IOException if the port cannot be bound, and the transport is then never
        // started.
        this.transport.bind(this.port);
        this.transport.start();
    }

    public void stop() throws IOException {
        this.transport.stop();
    }

    public boolean isStopped() {
        return this.transport.isStopped();
    }

}
