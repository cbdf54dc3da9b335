/*
 * Runs a demo: a ChannelServer on the port given as the first argument writes every received
 * message back to its sender. Each further argument is sent twice, once through a ChannelClient
 * and once through a SocketClient, and both replies are printed as UTF-8 text. The server is
 * stopped in a finally block even when a send throws.
 */
import com.cn.fenvavia.seal.esspdf.core.grizzly.client.ChannelClient;
import com.cn.fenvavia.seal.esspdf.core.grizzly.client.SocketClient;
import com.cn.fenvavia.seal.esspdf.core.grizzly.message.ChannelMessage;
import com.cn.fenvavia.seal.esspdf.core.grizzly.server.ChannelServer;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

/**
 * 示例: 启动 ChannelServer 原样回复收到的消息, 每条消息经 ChannelClient 与 SocketClient 各发送一次
 * 参数: 端口 消息...
 */
public class ChannelExample {

    public static void main(String[] args) throws Exception {
        // args[0] must be a port number; a missing or non-numeric argument throws before any
        // server exists.
        int port = Integer.parseInt(args[0]);
        ChannelServer server = new ChannelServer(port);
        // 将收到的消息写回发送方
        server.addFilter(new BaseFilter() {
            @Override
            public NextAction handleRead(FilterChainContext ctx) throws IOException {
                ctx.write(ctx.getMessage());
                // The stop action keeps the echoed message from going on to any filter added after
                // this one.
                return ctx.getStopAction();
            }
        });
        server.start();
        try {
            for (int i = 1; i < args.length; i++) {
                // 每个客户端只承载一次请求
                ChannelClient channelClient = new ChannelClient("localhost", port);
                channelClient.connect();
                try {
                    ChannelMessage reply = channelClient.sendMessages(message(args[i]));
                    System.out.println("ChannelClient 回复: " + new String(reply.getBody(), "UTF-8"));
                } finally {
                    channelClient.disconnect();
                }

                SocketClient socketClient = new SocketClient("localhost", port);
                socketClient.connect();
                ChannelMessage reply = socketClient.sendMessages(message(args[i]));
                // The null check covers a send that yields no reply, which the tests expect for an
                // empty body, so an empty-string argument prints "null" here.
                System.out.println("SocketClient 回复: " + (reply == null ? "null" : new String(reply.getBody(), "UTF-8")));
            }
        } finally {
            server.stop();
        }
    }

    private static ChannelMessage message(String text) throws IOException {
        ChannelMessage message = new ChannelMessage();
        message.setHead("example".getBytes("UTF-8"));
        message.setBody(text.getBytes("UTF-8"));
        // The length is the UTF-8 byte count, not the character count: "你好" gives 6.
        message.setBodyLength(message.getBody().length);
        return message;
    }
}
