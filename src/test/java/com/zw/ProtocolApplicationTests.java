/*
 * Starts the application and drives it over loopback. Sockets act as terminals on ports 7001, 7002
 * and 7003, a ServerSocket on 7010 receives forwarded data, and a WebSocket client listens on
 * 7004. Frames are built by hand, replies are compared as hex, and online state is read from the
 * injected DeviceManager. The properties point forwarding at 7010, give TH a one-second reader
 * idle timeout and set debug logging for T808CheckDecoder. Each test uses its own terminal
 * numbers, since all share one context.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.*;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.handle.DeviceManager;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.CompletionStage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * 终端与WebSocket客户端经回环连接驱动服务
 */
@SpringBootTest(properties = {"t808.forward.address=127.0.0.1:7010", "th.netty.readerIdleTimeSeconds=1",
        "logging.level.com.zw.protocol.t808.coder.factory.T808CheckDecoder=debug"})
@ExtendWith(OutputCaptureExtension.class)
class ProtocolApplicationTests {

    @Autowired
    private DeviceManager deviceManager;

    /** 808帧，sub为总包数、包序号 */
    static byte[] frame(int id, String phone, int sn, byte[] body, int... sub) {
        // A 20-digit phone selects the 2019 layout: bit 0x4000, plus a version byte before the BCD
        // phone. Sub values set bit 0x2000, so a 5-byte body sent in packages has properties
        // 0x2005.
        boolean v2019 = phone.length() == 20;
        ByteBuf buf = Unpooled.buffer().writeShort(id)
                .writeShort(body.length | (sub.length > 0 ? 0x2000 : 0) | (v2019 ? 0x4000 : 0));
        if (v2019) {
            buf.writeByte(1);
        }
        CoderUtil.writeBcd(buf, phone);
        buf.writeShort(sn);
        for (int s : sub) {
            buf.writeShort(s);
        }
        // The check byte is the XOR of every byte from the message ID through the body, taken
        // before escaping.
        byte check = 0;
        for (byte b : ByteBufUtil.getBytes(buf.writeBytes(body))) {
            check ^= b;
        }
        buf.writeByte(check);
        return ByteBufUtil.getBytes(CoderUtil.escape(Unpooled.buffer(), ByteBufUtil.getBytes(buf), 0, buf.writerIndex()));
    }

    /** 注册消息体 */
    static byte[] reg(String id, int skip, int idLength) {
        // Arrays.copyOf zero-pads or cuts the ID to idLength. reg("T000001", 29, 7) is 29 + 7 + 1
        // + 8 = 45 bytes, since 京 takes two bytes in GBK.
        return ByteBufUtil.getBytes(Unpooled.buffer().writeZero(skip).writeBytes(Arrays.copyOf(id.getBytes(), idLength))
                .writeByte(1).writeBytes("京A12345".getBytes(Charset.forName("GBK"))));
    }

    static byte[] regReply(String phone, int sn) {
        // The reply reuses the request serial. Its body is that serial, result 0 and the phone
        // digits as ASCII.
        return frame(0x8100, phone, sn, ByteBufUtil.getBytes(Unpooled.buffer().writeShort(sn).writeByte(0).writeBytes(phone.getBytes())));
    }

    static byte[] join(byte[]... frames) {
        return ByteBufUtil.getBytes(Unpooled.wrappedBuffer(frames));
    }

    static String hex(byte[]... frames) {
        return ConverUtil.getHexBytes(join(frames));
    }

    static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        return socket;
    }

    static String send(Socket socket, byte[]... frames) throws Exception {
        for (byte[] f : frames) {
            socket.getOutputStream().write(f);
            Thread.sleep(300);
        }
        // One read follows all frames, so replies to several frames must arrive together within
        // 1024 bytes. If nothing arrives within 5 s, SocketTimeoutException is thrown.
        return read(socket.getInputStream());
    }

    static String read(InputStream in) throws Exception {
        byte[] bytes = new byte[1024];
        int n = in.read(bytes);
        // A return of -1 means the server closed the connection, and tests assert on EOF.
        return n < 0 ? "EOF" : ConverUtil.getHexBytes(Arrays.copyOf(bytes, n));
    }

    OnlineDevice online(String ident, String type) throws Exception {
        Thread.sleep(300);
        return deviceManager.getOnlineDeviceByIdentAndType(ident, type);
    }

    @Test
    void t808RegisterAndReply() throws Exception {
        Socket socket = connect(7001);
        assertEquals(hex(regReply("013900000001", 5)), send(socket, frame(0x0100, "013900000001", 5, reg("T000001", 29, 7))));
        OnlineDevice device = online("013900000001", "1");
        assertEquals("T000001", device.getDeviceNumber());
        assertEquals("京A12345", device.getMonitorName());
        // 含7E、7D的帧拆成两次发送，与后两帧同次发送；终端通用应答不应答
        byte[] location = frame(0x0200, "013900000001", 6, new byte[]{0x7E, 0x7D});
        byte[] frames = join(location, frame(0x0001, "013900000001", 7, new byte[5]), frame(0x0002, "013900000001", 7, new byte[0]));
        // Reply bodies hold the answered serial, the answered ID and the result. {0,6,2,0,0}
        // answers 0x0200 serial 6, and {0,7,0,2,0} answers 0x0002 serial 7. The first write holds
        // only 9 bytes, so the decoder must keep the partial frame until the rest arrives.
        assertEquals(hex(frame(0x8001, "013900000001", 6, new byte[]{0, 6, 2, 0, 0}), frame(0x8001, "013900000001", 7, new byte[]{0, 7, 0, 2, 0})),
                send(socket, Arrays.copyOf(location, 9), Arrays.copyOfRange(frames, 9, frames.length)));
    }

    @Test
    void t808Rules(CapturedOutput output) throws Exception {
        // 校验码错误、长度不符的帧丢弃，连接保持；鉴权无需注册
        Socket first = connect(7001);
        byte[] wrong = frame(0x0002, "013900000002", 1, new byte[0]);
        // Flips a bit in the byte before the last; badLength also alters byte 4. Only auth, sent
        // in the same write, gets a reply.
        wrong[wrong.length - 2] ^= 1;
        byte[] badLength = wrong.clone();
        badLength[4] ^= 1;
        byte[] auth = frame(0x0102, "013900000002", 2, "123".getBytes());
        assertEquals(hex(frame(0x8001, "013900000002", 2, new byte[]{0, 2, 1, 2, 0})), send(first, join(wrong, badLength, auth)));
        // 未上线的设备拒绝接收
        assertEquals("EOF", send(connect(7001), frame(0x0200, "013900000003", 1, new byte[0])));
        // 同一设备新连接上线，旧连接关闭不下线
        Socket second = connect(7001);
        send(second, auth);
        // second took the key in DeviceManager.online, which removes first from channelMap before
        // closing it. So closing first leaves the device online, while closing second removes it.
        assertEquals("EOF", read(first.getInputStream()));
        assertNotNull(online("013900000002", "1"));
        second.close();
        assertNull(online("013900000002", "1"));
        // 2019版按2019消息头应答
        String phone = "01390000000400000000";
        // For the 2019 body, reg skips 45 bytes and pads the ID to 30. The device is stored with
        // type 11, not 1.
        assertEquals(hex(regReply(phone, 1)), send(connect(7001), frame(0x0100, phone, 1, reg("T2019", 45, 30))));
        assertEquals("T2019", online(phone, "11").getDeviceNumber());
        // 无头标识的数据超过8000字节时抛弃
        connect(7001).getOutputStream().write(new byte[9000]);
        Thread.sleep(300);
        // The message is found in captured output, with T808CheckDecoder logging at debug as set
        // in the test properties.
        assertTrue(output.getOut().contains("抛弃此部分数据"));
    }

    @Test
    void subPackageAndReissue() throws Exception {
        Socket socket = connect(7001);
        byte[] body = reg("T000005", 29, 7);
        // The 45-byte body goes as packages 1 and 2 of 2, with 20 and 25 bytes. Only the last
        // package is answered, with its serial 2.
        send(socket, frame(0x0100, "013900000005", 1, Arrays.copyOf(body, 20), 2, 1));
        assertEquals(hex(regReply("013900000005", 2)), send(socket, frame(0x0100, "013900000005", 2, Arrays.copyOfRange(body, 20, body.length), 2, 2)));
        assertEquals("T000005", online("013900000005", "1").getDeviceNumber());
        // 收到第1、3包，补传第2包，初始流水号为第1包的
        send(socket, frame(0x0200, "013900000005", 0, new byte[]{1}, 3, 1));
        // Package 3 of 3 follows package 1, so 0x8003 asks for the gap: initial serial 0, count 1,
        // package 2. SubPackageDataManager gives the same 0 from msgSN 2 and packageNo 3, as 2 - 3
        // + 1. Only the start of the reply is compared.
        assertTrue(send(socket, frame(0x0200, "013900000005", 2, new byte[]{3}, 3, 3))
                .startsWith(hex(frame(0x8003, "013900000005", 2, new byte[]{0, 0, 1, 0, 2}))));
    }

    @Test
    void forward() throws Exception {
        // Port 7010 matches t808.forward.address, where the server opens its forwarding
        // connection.
        try (ServerSocket upstream = new ServerSocket(7010)) {
            Socket socket = connect(7001);
            byte[] auth = frame(0x0102, "013900000006", 1, new byte[]{0x7E, 0x7D});
            send(socket, auth);
            Socket client = upstream.accept();
            assertEquals(hex(auth), read(client.getInputStream()));
            socket.close();
            client.setSoTimeout(5000);
            assertEquals("EOF", read(client.getInputStream()));
        }
    }

    @Test
    void obd() throws Exception {
        Socket socket = connect(7003);
        // The frame is ## followed by byte 1, a 17-character VIN, 0x0101, data length 28 (8 zero
        // bytes plus a 20-character ICCID), and a BCC that XORs everything after ##.
        ByteBuf buf = Unpooled.buffer().writeByte(1).writeBytes("LVIN0000000000001".getBytes()).writeShort(0x0101).writeShort(28)
                .writeZero(8).writeBytes("89860000000000000001".getBytes());
        byte bcc = 0;
        for (byte b : ByteBufUtil.getBytes(buf)) {
            bcc ^= b;
        }
        byte[] login = join("##".getBytes(), ByteBufUtil.getBytes(buf.writeByte(bcc)));
        byte[] wrong = login.clone();
        // This flip turns the last '1' of the ICCID into '0'. The assertNull on
        // 89860000000000000000 below shows the corrupted frame was not accepted.
        wrong[wrong.length - 2] ^= 1;
        // 拆包的帧拼接，BCC错误的帧丢弃
        socket.getOutputStream().write(Arrays.copyOf(login, 30));
        Thread.sleep(300);
        socket.getOutputStream().write(join(Arrays.copyOfRange(login, 30, login.length), wrong));
        assertEquals("LVIN0000000000001", online("89860000000000000001", "97").getDeviceNumber());
        assertNull(online("89860000000000000000", "97"));
        socket.close();
        assertNull(online("89860000000000000001", "97"));
    }

    @Test
    void th() throws Exception {
        Socket socket = connect(7002);
        assertEquals(hex(regReply("013900000007", 1)), send(socket, frame(0x0100, "013900000007", 1, new byte[0])));
        assertNotNull(online("013900000007", "1"));
        assertEquals(hex(frame(0x8001, "013900000007", 2, new byte[]{0, 2, 2, 0, 0})), send(socket, frame(0x0200, "013900000007", 2, new byte[0])));
        byte[] wrong = frame(0x0200, "013900000007", 3, new byte[0]);
        // No reply comes, so the single read ends only when the one-second idle timeout closes the
        // socket, well within the 5 s socket timeout.
        wrong[wrong.length - 2] ^= 1;
        // 无应答，空闲超时关闭
        assertEquals("EOF", send(socket, wrong));
        assertNull(online("013900000007", "1"));
    }

    @Test
    void webSocket() throws Exception {
        // StringBuffer is used because onText runs on HttpClient threads, not on the test thread.
        StringBuffer received = new StringBuffer();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:7004/websocket"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                received.append(data);
                // The default onText requests the next message, which keeps later texts coming.
                return WebSocket.Listener.super.onText(webSocket, data, last);
            }
        }).join();
        // The malformed text and the one without mobile come first. The third subscribes to
        // 013900000008, and 013900000009 below checks that other traffic is not pushed.
        ws.sendText("not json", true).join();
        ws.sendText("{}", true).join();
        ws.sendText("{\"mobile\":\"013900000008\"}", true).join();
        Thread.sleep(300);
        Socket socket = connect(7001);
        byte[] other = frame(0x0102, "013900000009", 1, new byte[0]);
        send(socket, other);
        byte[] auth = frame(0x0102, "013900000008", 1, new byte[0]);
        send(connect(7001), auth);
        Thread.sleep(300);
        assertTrue(received.toString().contains("T808Decode: (正常)" + hex(auth)));
        assertTrue(received.toString().contains("T808Encode: " + hex(frame(0x8001, "013900000008", 1, new byte[]{0, 1, 1, 2, 0}))));
        assertFalse(received.toString().contains(hex(other)));
    }
}
