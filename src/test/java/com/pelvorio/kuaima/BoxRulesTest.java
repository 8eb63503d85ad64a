package com.pelvorio.kuaima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelvorio.comm.utils.Param;
import com.pelvorio.kuaima.control.AVMController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** The vending controller's frames: the CRC the app puts on them and the checks on the replies. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {
	/** A controller on the loopback answering each connection with the next reply; it keeps the frames. */
	static class Controller {
		final ServerSocket server;
		final ByteArrayOutputStream frames = new ByteArrayOutputStream();

		Controller(int... replies) throws IOException {
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			List<byte[]> script = split(replies);
			Thread t = new Thread(() -> {
				for (byte[] reply : script)
					try (Socket s = server.accept()) {
						byte[] buf = new byte[16];
						frames.write(buf, 0, s.getInputStream().read(buf));
						s.getOutputStream().write(reply);
					} catch (IOException e) {
						return;
					}
			});
			t.setDaemon(true);
			t.start();
		}

		/** Replies given as ints, each ended by -1. */
		static List<byte[]> split(int[] ints) {
			List<byte[]> l = new java.util.ArrayList<>();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i : ints)
				if (i < 0) {
					l.add(b.toByteArray());
					b.reset();
				} else
					b.write(i);
			return l;
		}

		AVMController app() {
			return new AVMController(2, "127.0.0.1:" + server.getLocalPort());
		}
	}

	Controller controller;
	final Param<String> msg = new Param<>("");

	@After
	public void close() throws IOException {
		controller.server.close();
	}

	@Test
	public void statusFrameCarriesTheCrcAndTheReplyIsChecked() throws Exception {
		controller = new Controller(0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0xef, 0x8b, -1,
				0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0xef, 0x8c, -1,
				1, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0xeb, 0x77, -1,
				0, 5, 0xb3, -1);
		assertEquals("等待取货", controller.app().getStatus(msg).getStatusString());
		assertArrayEquals(new byte[]{2, 3, 0x40, (byte) 0xd1}, controller.frames.toByteArray());
		assertNull(controller.app().getStatus(msg));
		assertEquals("校验失败！", msg.get());
		assertNull(controller.app().getStatus(msg));
		assertEquals("非主机反馈信号", msg.get());
		assertNull(controller.app().getStatus(msg));
		assertEquals("长度不够", msg.get());
	}

	@Test
	public void vendIsRefusedWhileBusyOrForAnUnknownTrack() throws Exception {
		controller = new Controller(0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0xfb, 0x7b, -1,
				0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xf6, 0xeb, -1, 0, 5, 1, 0xb3, 0x50, -1,
				0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xf6, 0xeb, -1, 0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0xef, 0x8b, -1);
		assertFalse(controller.app().vending_product((byte) 1, msg));
		assertEquals("机器忙，出货中！", msg.get());
		controller.frames.reset();
		assertFalse(controller.app().vending_product((byte) 1, msg));
		assertEquals("出货失败，无效的索引!", msg.get());
		byte[] vend = Arrays.copyOfRange(controller.frames.toByteArray(), 4, 9);
		assertArrayEquals(new byte[]{2, 5, 1, 0x12, (byte) 0x90}, vend);
		// the status reply answers the vend command
		assertFalse(controller.app().vending_product((byte) 0, msg));
		assertEquals("命令不匹配", msg.get());
	}
}
