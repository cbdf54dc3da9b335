/*
 * Integration tests that run a ChannelServer with a recording filter, or a plain ServerSocket, on
 * a fixed local port per test and drive it with ChannelClient, SocketClient or raw sockets. The
 * filter pushes each decoded message onto a blocking queue, which the test thread drains through
 * nextReceived so that assertions run on the test thread. frame builds the wire format by hand:
 * the head zero-padded to HEADER_SIZE bytes, an int body length, then the body. writeInPieces
 * spreads one frame over separate writes to test reassembly.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly;

import com.cn.fenvavia.seal.esspdf.core.grizzly.client.ChannelClient;
import com.cn.fenvavia.seal.esspdf.core.grizzly.client.SocketClient;
import com.cn.fenvavia.seal.esspdf.core.grizzly.message.ChannelMessage;
import com.cn.fenvavia.seal.esspdf.core.grizzly.server.ChannelServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * 服务端、两种客户端与报文拆包的联调测试
 */
public class ChannelTest {

    /**
     * Set only by startServer, so it stays null in the test that uses a plain ServerSocket;
     * stopServer checks for that.
     */
    private ChannelServer server;

    /*服务端收到的消息*/
    private final BlockingQueue<ChannelMessage> received = new LinkedBlockingQueue<>();

    @After
    public void stopServer() throws IOException {
        if (this.server != null) {
            this.server.stop();
        }
    }

    /**
     * 启动服务端, reply 为 true 时以消息体的大写回复
     */
    private void startServer(int port, final boolean reply) throws IOException {
        this.server = new ChannelServer(port);
        this.server.addFilter(new BaseFilter() {
            @Override
            public NextAction handleRead(FilterChainContext ctx) throws IOException {
                ChannelMessage message = ctx.getMessage();
                received.add(message);
                if (reply) {
                    ChannelMessage answer = new ChannelMessage();
                    answer.setHead(message.getHead());
                    // Uppercasing lets an assertion tell a real reply from an echo of the request:
                    // "first" comes back as "FIRST".
                    answer.setBody(new String(message.getBody(), "UTF-8").toUpperCase().getBytes("UTF-8"));
                    answer.setBodyLength(answer.getBody().length);
                    ctx.write(answer);
                }
                return ctx.getStopAction();
            }
        });
        this.server.start();
    }

    private static ChannelMessage message(String head, String body) throws IOException {
        ChannelMessage message = new ChannelMessage();
        message.setHead(head == null ? null : head.getBytes("UTF-8"));
        message.setBody(body.getBytes("UTF-8"));
        message.setBodyLength(message.getBody().length);
        return message;
    }

    private static String text(byte[] bytes) throws IOException {
        return new String(bytes, "UTF-8");
    }

    private static byte[] frame(String head, String body) throws IOException {
        byte[] bodyBytes = body.getBytes("UTF-8");
        // The size is head, length field and body, e.g. for "ping" it is HEADER_SIZE +
        // CONTEXT_LENGTH_SIZE + 4.
        ByteBuffer buffer = ByteBuffer.allocate(ChannelConstant.HEADER_SIZE + ChannelConstant.CONTEXT_LENGTH_SIZE + bodyBytes.length);
        buffer.put(head.getBytes("UTF-8"));
        // Jumping to HEADER_SIZE leaves the rest of the head as zero bytes, which is why the tests
        // trim heads. The head must fit in HEADER_SIZE bytes.
        buffer.position(ChannelConstant.HEADER_SIZE);
        buffer.putInt(bodyBytes.length);
        buffer.put(bodyBytes);
        return buffer.array();
    }

    /**
     * 分三段写出一条报文: 第一段未到长度字段, 第二段未到完整消息体
     */
    private static void writeInPieces(OutputStream out, byte[] frame) throws Exception {
        // For frame("R", "pong") the writes are bytes 0-499, then bytes up to and including the
        // first body byte, then the last three body bytes. An empty body would make the last
        // length negative.
        int[] cuts = {0, 500, ChannelConstant.HEADER_SIZE + ChannelConstant.CONTEXT_LENGTH_SIZE + 1, frame.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            out.write(frame, cuts[i], cuts[i + 1] - cuts[i]);
            out.flush();
            // The pause makes it likely that each piece arrives as its own read instead of being
            // merged with the next.
            Thread.sleep(200);
        }
    }

    private ChannelMessage nextReceived() throws InterruptedException {
        ChannelMessage message = this.received.poll(5, TimeUnit.SECONDS);
        if (message == null) {
            fail("服务端未收到消息");
        }
        return message;
    }

    @Test(timeout = 10000)
    public void channelClientsEachGetTheirOwnReply() throws Exception {
        startServer(39411, true);
        ChannelClient first = new ChannelClient("localhost", 39411);
        ChannelClient second = new ChannelClient("localhost", 39411);
        first.connect();
        second.connect();
        try {
            ChannelMessage firstReply = first.sendMessages(message("H1", "first"));
            // Draining the queue right after each send pairs every received message with the send
            // that caused it.
            ChannelMessage firstReceived = nextReceived();
            ChannelMessage secondReply = second.sendMessages(message(null, "second"));
            ChannelMessage secondReceived = nextReceived();
            // 同一客户端再次发送, 得到新的回复
            ChannelMessage againReply = first.sendMessages(message("H1", "again"));

            assertEquals("FIRST", text(firstReply.getBody()));
            assertEquals("SECOND", text(secondReply.getBody()));
            assertEquals("AGAIN", text(againReply.getBody()));
            // 消息头补齐为固定长度, 空消息头为全 0
            assertArrayEquals(Arrays.copyOf("H1".getBytes("UTF-8"), ChannelConstant.HEADER_SIZE), firstReceived.getHead());
            assertArrayEquals(new byte[ChannelConstant.HEADER_SIZE], secondReceived.getHead());
        } finally {
            first.disconnect();
            second.disconnect();
        }
    }

    @Test(timeout = 10000)
    public void socketClientGetsReplyBodyOrNullForEmptyBody() throws Exception {
        startServer(39412, true);
        SocketClient client = new SocketClient("localhost", 39412);
        client.connect();
        assertEquals("HELLO SOCKET", text(client.sendMessages(message("H", "hello socket")).getBody()));

        SocketClient emptyClient = new SocketClient("localhost", 39412);
        emptyClient.connect();
        // An empty body is expected to give null rather than a message with an empty body.
        assertNull(emptyClient.sendMessages(message("H", "")));
    }

    @Test(timeout = 10000)
    public void socketClientReadsReplyArrivingInPieces() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(39415)) {
            final SocketClient client = new SocketClient("localhost", 39415);
            // connect can finish before accept is called, because the pending connection waits in
            // the ServerSocket's backlog.
            client.connect();
            // sendMessages blocks until a reply is read, so it runs on its own thread while this
            // thread acts as the server.
            FutureTask<ChannelMessage> reply = new FutureTask<>(() -> client.sendMessages(message("H", "ping")));
            new Thread(reply).start();
            try (Socket socket = serverSocket.accept()) {
                // Reading the whole request first, sized by the same frame, keeps the reply from
                // starting before the client has finished writing.
                new DataInputStream(socket.getInputStream()).readFully(new byte[frame("H", "ping").length]);
                writeInPieces(socket.getOutputStream(), frame("R", "pong"));
            }
            ChannelMessage message = reply.get();
            // trim strips the zero padding after "R", since String.trim removes characters up to
            // U+0020.
            assertEquals("R", text(message.getHead()).trim());
            assertEquals("pong", text(message.getBody()));
        }
    }

    @Test
    public void framesSplitOrJoinedOnTheWireReachFilterWholeAndInOrder() throws Exception {
        startServer(39413, false);
        byte[] one = frame("A", "one");
        // The 8 is the two body lengths, 3 for "two" plus 5 for "three", so both frames fill the
        // buffer exactly and go out in one write.
        byte[] twoAndThree = ByteBuffer.allocate(2 * ChannelConstant.HEADER_SIZE + 2 * ChannelConstant.CONTEXT_LENGTH_SIZE + 8)
                .put(frame("B", "two")).put(frame("C", "three")).array();
        try (Socket socket = new Socket("localhost", 39413)) {
            OutputStream out = socket.getOutputStream();
            writeInPieces(out, one);
            out.write(twoAndThree);
            out.flush();

            // Queue order must match wire order, and a frame that was wrongly split or joined
            // would show up as a wrong head, length or body.
            String[][] expected = {{"A", "one"}, {"B", "two"}, {"C", "three"}};
            for (String[] pair : expected) {
                ChannelMessage message = nextReceived();
                assertEquals(pair[0], text(message.getHead()).trim());
                assertEquals(pair[1].length(), message.getBodyLength());
                assertEquals(pair[1], text(message.getBody()));
            }
        }
    }

    @Test(expected = TimeoutException.class)
    public void channelClientTimesOutWhenServerNeverReplies() throws Exception {
        startServer(39414, false);
        ChannelClient client = new ChannelClient("localhost", 39414);
        // With a read timeout of 1 and a server that never writes back, sendMessages must throw
        // TimeoutException.
        client.setReadTimeout(1);
        client.connect();
        try {
            client.sendMessages(message("H", "silent"));
        } finally {
            client.disconnect();
        }
    }
}
