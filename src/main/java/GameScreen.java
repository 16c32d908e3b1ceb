import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas and update loop for the online client.
 * 游戏屏幕与更新循环。
 */
public class GameScreen extends FullCanvas implements Runnable {
	public static boolean needsRepaint = true;// 需要重绘事件
	public static boolean running = true;
	private static Thread gameThread;
	private static Screen currentScene;// 当前屏幕
	public static MessageBoard overlayScene;// 当前信息框，或窗口
	private static boolean overlayVisible = false;// 窗口可视模式
	public static final byte CMD_NONE = 0;
	public static final byte CMD_UP = 1;
	public static final byte CMD_DOWN = 2;
	public static final byte CMD_LEFT = 3;
	public static final byte CMD_RIGHT = 4;
	public static final byte CMD_SELECT = 5;
	public static final byte CMD_BACK = 6;
	public static long lastActivityTime = System.currentTimeMillis();// 最后活动时间
	/**
	 * Touching ServerConnector here starts its worker thread when GameScreen is loaded.
	 */
	public static ServerConnector network = ServerConnector.getInstance();// 动态连接服务
	public static boolean connected = false;

	public GameScreen() {
		currentScene = MenuScreen.getInstance();
		overlayScene = new MessageBoard();

		gameThread = new Thread(this);
		gameThread.start();
		System.gc();
	}

	public void run() {
		long last = System.currentTimeMillis();// 游戏时间更新
		long frame = 0L;
		while (running) {
			long now = System.currentTimeMillis();
			long diff = now - last;
			try {
				updateScene(diff);
				last = now;
				// Sleeps 100 ms minus the gap since the previous frame start. A 30 ms gap sleeps
				// 70 ms; a gap of 100 ms or more does not sleep.
				if (diff < 100L)
					Thread.sleep(100L - diff);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Maps raw key codes to command indexes.
	 */
	public static byte toCommandType(int keyCode) {
		// Each command accepts a number key or a negative device key code; any other key gives
		// CMD_NONE.
		switch (keyCode) {
		case KEY_NUM2:// 向上
		case -1:
			return CMD_UP;
		case KEY_NUM8:// 向下
		case -2:// 向下
			return CMD_DOWN;
		case KEY_NUM4:// 向左
		case -3:// 向左
			return CMD_LEFT;
		case KEY_NUM6:// 向右
		case -4:// 向右
			return CMD_RIGHT;
		case -6:
		case KEY_NUM5:
		case -5:
			return CMD_SELECT;
		case -7:
			return CMD_BACK;
		}
		return CMD_NONE;
	}

	public void showNotify() {
		synchronized (this) {
			notify();
		}
	}

	public void hideNotify() {
		try {
			synchronized (this) {
				// Waits at most one second, or until showNotify notifies.
				wait(1000L);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Advances game state and renders the current scene.
	 */
	private void updateScene(long deltaTime) {
		// Skipped while paused, so responses stay queued and no command 99 is sent.
		if (_MIDlet.paused)// Idle if the app is paused.
			return;
		if (currentScene == null)// Guard against missing scenes.
			return;

		try {
			// Process network responses and tick scenes.
			network.processResponse();
			currentScene.onTick(deltaTime);
			if (overlayVisible)
				overlayScene.onTick(deltaTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Send command 99 when the worker is waiting and no request was queued for a while.
		if (!network.isSending()) {
			if (System.currentTimeMillis() - lastActivityTime > GameData.idleTimeoutMs
					&& connected) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					dos.writeShort(99);
				} catch (IOException e) {
					e.printStackTrace();
				}
				network.enqueueRequest(baos.toByteArray());
			}
		}
		// Repaint when flagged.
		if (needsRepaint) {
			// Cleared before painting, so a flag set during paint triggers another repaint next
			// frame.
			needsRepaint = false;
			repaint();
			// serviceRepaints blocks until paint has run.
			serviceRepaints();
		}

	}

	protected void paint(Graphics g) {

		if (currentScene != null) {

			try {
				g.setFont(UiHelper.font);// 保持字体一直
				currentScene.paint(g);				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (UiHelper.messageLines != null) {
				UiHelper.drawMessage(g);
			}
		}
		if (overlayVisible) {
			g.setFont(UiHelper.font);
			overlayScene.paint(g);
		}
	}

	/**
	 * Forwards keys to the current scene, respecting overlays.
	 */
	public void keyPressed(int keyCode) {
		if (currentScene == null)
			return;
		if (UiHelper.messageLines != null) {
			// Clear modal message overlay on any key.
			UiHelper.messageLines = null;
			needsRepaint = true;
			return;
		}
		try {
			currentScene.onKey(keyCode);
			// The overlay gets the key after the scene, not instead of it.
			if (overlayVisible)
				overlayScene.onKey(keyCode);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the active scene.
	 */
	public static final Screen getScene() {
		return currentScene;
	}

	/**
	 * Switches to a new scene and marks a repaint.
	 */
	public static final void setScene(Screen scene) {
		currentScene = scene;
		needsRepaint = true;
	}

	/**
	 * Toggles the overlay message scene.
	 */
	public static void setOverlayVisible(boolean visible) {

		overlayVisible = visible;
	}

	/**
	 * Returns to the login scene and optionally sends command 90.
	 */
	public static void returnToLogin(boolean notifyServer) {
		setOverlayVisible(false);
		MenuScreen.instance = null;// a fresh login screen, not one left busy
		MenuScreen login = MenuScreen.getInstance();
		setScene(login);
		if (notifyServer) {
			login.setBusy(true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// Command 90 carries cityId, posX and posY as VarIntCodec values.
				dos.writeShort(90);
				dos.write(VarIntCodec.encodeInt(GameData.gameState.cityId));
				dos.write(VarIntCodec.encodeInt(GameData.gameState.posX));
				dos.write(VarIntCodec.encodeInt(GameData.gameState.posY));
			} catch (IOException e) {
				e.printStackTrace();
			}
			PacketDispatcher.send(baos.toByteArray());
		}
	}
}
