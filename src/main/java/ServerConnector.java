import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 服务器连接器，按先进先出方式发送请求
 */
public class ServerConnector implements Runnable {
	private Vector pendingRequests = new Vector();// 待发送的请求
	private Vector responses = new Vector();// 已收到的响应
	private boolean sending = true;// 发送线程正在工作时为 true
	private short lastCommand = 0;// 最后的命令
	private long retryDelay = GameData.retryDelayMs;// 发送间隔时间
	/**
	 * Created when the class loads, and the constructor starts the worker thread, so the first
	 * reference to this class starts it.
	 */
	private static final ServerConnector instance = new ServerConnector();

	/**
	 * Private constructor.
	 */
	private ServerConnector() {
		// Start worker thread.
		new Thread(this).start();
	}

	/**
	 * @return shared connector instance.
	 */
	public static ServerConnector getInstance() {
		return instance;
	}

	/**
	 * 线程循环：发送队列中的请求，队列为空时等待
	 */
	public void run() {
		for (;;) {// 发送请求
			try {
				// Mark thread working.
				sending = true;
				// 检查是否有消息需要发送到服务器
				while (pendingRequests.size() > 0) {// 如果消息 有若干条
					// 包装数据
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Envelope: the UTF string GameData.sessionParamName, a count byte, then each
					// request as a VarIntCodec length followed by its bytes.
					DataOutputStream dos = new DataOutputStream(baos);

					// 首先发送sessionId
					dos.writeUTF(GameData.sessionParamName);

					// 同步访问待处理队列
					synchronized (this) {
						// 序列化待处理请求
						int pendingCount = pendingRequests.size();
						dos.writeByte(pendingCount);
						for (int idx = 0; idx < pendingCount; idx++) {
							byte[] requestData = (byte[]) pendingRequests
									.elementAt(idx);
							dos.write(VarIntCodec.encodeInt(requestData.length));
							dos.write(requestData, 0, requestData.length);
						}
						// Snapshot and clear run under the same lock as enqueueRequest, so a
						// request added during the POST goes out in the next batch and none is
						// sent twice.
						pendingRequests.removeAllElements();
					}

					// 发送 HTTP 请求
					postRequest(baos.toByteArray());

					// 发送请求后短暂休眠
					try {
						baos.close();
						dos.close();
						baos = null;
						dos = null;
						// Each batch is followed by a pause of retryDelay, so requests arriving
						// meanwhile are sent together.
						Thread.sleep(retryDelay);
					} catch (java.lang.InterruptedException ie) {
					}
				}

				// Mark thread waiting.
				sending = false;// 设定状态
				synchronized (this) {
					// wait() releases the lock and returns on the notify from enqueueRequest; a
					// request queued since the loop ended is sent without waiting.
					if (pendingRequests.size() == 0)
						wait();
				}
			} catch (Exception ex) {
				// The failure is logged and the loop carries on with the next batch.
				ex.printStackTrace();
				UiHelper.setMessage("连接网络失败，请检测手机网络配置");
			}
		}
	}

	/**
	 * Queues a request for transmission.
	 * 
	 * @param payload
	 *            binary packet to send.
	 */
	public void enqueueRequest(byte[] payload) {
		// Payloads of 0 or 1 byte are ignored, so the two-byte check below stays in range.
		if (payload == null || payload.length <= 1)
			return;// 无效请求直接返回

		synchronized (this) {
			// don't enqueue request if it existing
			for (byte i = 0; i < pendingRequests.size(); i++) {
				// A request is dropped when a queued one has the same first two bytes, which for
				// packets built with writeShort is the command code.
				if (((byte[]) pendingRequests.elementAt(i))[0] == payload[0]
						&& ((byte[]) pendingRequests.elementAt(i))[1] == payload[1])
					return;
			}
			// 发送的各种数据
			pendingRequests.addElement(payload);
		}

		// 记录最后的命令
		lastCommand = (short) ((payload[0] & 0xFF) << 8 | payload[1] & 0xFF);

		// Wake the worker task if needed.
		GameScreen.lastActivityTime = System.currentTimeMillis();
		if (pendingRequests.size() >= 1 && !sending) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * @return true while the worker is sending requests.
	 */
	public boolean isSending() {
		return sending;
	}

	/**
	 * Performs actual POST to servlet and parses response stream.
	 * 
	 * @param body
	 *            serialized request envelope.
	 * @return true if response list parsed successfully.
	 */
	private boolean postRequest(byte[] body) {
		boolean result = true;
		HttpConnection con = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {

			if (GameData.useLocalServer) {
				con = (HttpConnection) Connector.open(
						GameData.localServerUrl, Connector.READ_WRITE, true);
				// In proxy mode the POST goes to localServerUrl and the real host is named in
				// X-Online-Host.
				con.setRequestProperty("X-Online-Host", GameData.serverAddress);

			} else
				con = (HttpConnection) Connector.open("http://"
						+ GameData.serverAddress + GameData.servletPath,
						Connector.READ_WRITE, true);// 配置连接参数

			con.setRequestMethod(HttpConnection.POST);// 以 POST 方式发送
			con.setRequestProperty("Content-Length", Integer.toString(body.length));
			dos = con.openDataOutputStream();// 打开输出流,将请求发往服务器
			dos.write(body);
			dos.close();

			// 读入响应列表
			dis = con.openDataInputStream();// 打开输入流,读取服务器返回的数据
			if (con.getResponseCode() == HttpConnection.HTTP_OK) {
				int responseLength = (int) con.getLength();
				byte[] responseData = null;
				int length = 0;
				// getLength returns -1 when the length is unknown; the body is then read byte by
				// byte to end of stream.
				if (responseLength == -1)// 长度未知
				{
					// 逐字节读取直到流结束
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					int ch;
					while ((ch = dis.read()) != -1) {
						bo.write(ch);
					}
					responseData = bo.toByteArray();
					length = responseData.length;
					bo.close();
					bo = null;
				} else {
					responseData = new byte[responseLength];
					dis.readFully(responseData);
				}
				dis.close();

				dis = new DataInputStream(new ByteArrayInputStream(
						responseData));

				// Reset resend timer after a success response.
				retryDelay = GameData.retryDelayMs;

				try {// 反馈读取
					int resCount = dis.readByte();
					// More than 10 responses rejects the whole body.
					if (resCount > 10) {
						return false;
					}

					for (int idx = 0; idx < resCount; idx++) {// 读取各反馈
						int len = VarIntCodec.readInt(dis);
						// Only lengths from 1 to 19999 are copied into responses; longer ones are
						// skipped.
						if (len > 0 && len < 20000) {
							byte[] packet = new byte[len];
							dis.readFully(packet, 0, len);

							synchronized (this) {
								responses.addElement(packet);
							}
						} else
							dis.skipBytes(len);
					}

				} catch (IOException ex) {
					// A short or malformed list is a connection error.
					throw ex;
				}

			} else
				throw new IOException("HTTP " + con.getResponseCode());
			;
		} catch (Exception ex) {
			result = false;
			// Any failure marks the client disconnected and returns to login without sending
			// command 90.
			GameScreen.connected = false;
			UiHelper.setMessage("连接服务器错误，请重新登陆(" + lastCommand + ")");
			GameScreen.returnToLogin(false);
			ex.printStackTrace();

		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			if (dos != null)
				try {
					dos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			if (con != null)
				try {
					con.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}

		return result;
	}

	public void processResponse() {
		if (responses.size() > 0) {
			byte packet[] = null;
			synchronized (this) {
				packet = (byte[]) responses.elementAt(0);
				responses.removeElementAt(0);
			}
			// One packet per call. Dispatch runs outside the lock, so the handler does not hold
			// this monitor.
			PacketDispatcher.dispatch(packet);

		}

	}

	public static void dumpBytes(String label, byte[] bytes) {
		System.out.println("output bytes " + label + " : " + bytes.length);
		for (int i = 0; i < bytes.length; i++)
			System.out.print(bytes[i] + " ");
		System.out.println();
		System.out.println("output bytes over");
	}

}
