/*
 * Runs the menus from start-up until a role enters the game, as a state machine over the STATE_
 * constants. The main menu opens LoginForm, which calls onKey(-55) to send the account login
 * (160). The reply leads to the server list or an update prompt. Choosing a server (161) opens the
 * role menu, where roles are listed (15), created (111) or deleted (112), and a chosen role logs
 * in (2) and enterGame hands over. Every request is written into one shared buffer and sent by
 * send(). busy is set per request, and onPacket clears it as replies arrive.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {
	/**
	 * Single shared screen; clear() resets it to null, so getInstance builds a new one afterwards.
	 */
	public static MenuScreen instance;
	
	private int state = STATE_MAIN;
	/**
	 * Set after each request; while it is true onKey ignores keys and paint shows progress instead
	 * of the menu.
	 */
	private boolean busy = false;
	private Image splashImage;

	/**
	 * Only compared against state, never used as numbers, so the values need only differ.
	 */
	private static final int STATE_MAIN = 0;
	private static final int STATE_ROLE_MENU = 2;
	private static final int STATE_ROLE_LIST = 21;
	private static final int STATE_ROLE_DELETE = 23;
	private static final int STATE_CONFIRM_DELETE = 231;
	private static final int STATE_SERVER_LIST = 1;
	private static final int STATE_UPDATE_PROMPT = 11;
	/**
	 * Filled by handleRoleList and indexed by cursor plus the page offset.
	 */
	public PlayerInfo[] roles = null;
	public String[] mainMenuItems = new String[] { "  开   始", "  关   于", "  退   出" };
	public String[] roleMenuItems = new String[] { "角色选择", "角色创建", "角色删除" };
	/**
	 * Display rows kept parallel to roles, one per role.
	 */
	private String[] roleNames = null;
	private int cursor = 0;
	private int selectedRole = 0;
	private int page;
	/**
	 * Derived from itemCount by setItemCount; left and right keys stay inside it.
	 */
	private int pageCount;
	/**
	 * Created on first use and reused for later role creations.
	 */
	private ServerForm roleForm = null;
	/**
	 * Filled from the login reply; a server's 1-based number is its index plus one.
	 */
	private StringPair[] servers;
	private int itemCount = mainMenuItems.length;
	/**
	 * Set to the update notice by handleLoginResponse and drawn under the role menu.
	 */
	private String message = "";
	// Request buffer; send() hands its bytes on and empties it.
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(buffer);

	private MenuScreen() {
		splashImage = UiHelper.loadImage("/Splash.png");
		UiHelper.chooseButtonImage(1);
	}

	public static MenuScreen getInstance() {
		if (instance == null) {
			instance = new MenuScreen();
		}
		return instance;
	}

	/**
	 * Called from enterGame once the game scene is set, so the menu's images and lists can be
	 * collected.
	 */
	public void clear() {
		splashImage = null;
		roles = null;
		roleNames = null;
		servers = null;
		instance = null;
		System.gc();
	}

	public void onKey(int keyCode) {
		// A key pressed while a reply is pending only repaints.
		if (busy) {
			refresh();
			return;
		}
		// Left and right page back and forward through a list.
		switch (GameScreen.toCommandType(keyCode)) {
		case GameScreen.CMD_UP:
			if (cursor > 0) {
				--cursor;
				break;
			}
			// Wraps around: on the 3-item main menu, up from row 0 moves to row 2.
			cursor = rows() - 1;
			break;
		case GameScreen.CMD_DOWN:
			if (cursor < rows() - 1) {
				++cursor;
				break;
			}
			cursor = 0;
			break;
		case GameScreen.CMD_LEFT:
			// Changing page puts the cursor on the page's first row, so it never points past a
			// shorter last page.
			if (page > 0) {
				--page;
				cursor = 0;
			}
			break;
		case GameScreen.CMD_RIGHT:
			if (page < pageCount - 1) {
				++page;
				cursor = 0;
			}
			break;
		case GameScreen.CMD_SELECT:
			switch (state) {
			case STATE_ROLE_MENU:
				selectRoleItem();
				break;
			case STATE_ROLE_LIST:
				// Example with a page size of 5: page 1, cursor 2 picks roles[7].
				GameData.role.id = roles[cursor + page * GameData.pageSize].id;
				sendLogin();
				break;
			case STATE_ROLE_DELETE:
				chooseRoleToDelete();
				break;
			case STATE_CONFIRM_DELETE:
				handleDeleteChoice();
				break;
			case STATE_SERVER_LIST:
				sendSelectServer();
				break;
			case STATE_UPDATE_PROMPT:
				// Cursor 0 is the first button label: the update page opens and the app quits; if
				// the platform request throws, the server list returns with a notice.
				if (cursor == 0) {
					try {
						_MIDlet.instance
								.platformRequest("http://update.example/m.jsp?h=" + GameData.clientId);
						_MIDlet.quit();
					} catch (Exception e) {
						setState(STATE_SERVER_LIST, servers.length);
						UiHelper.setMessage("你的手机不支持该更新方式!");
					}
				} else {
					setState(STATE_SERVER_LIST, servers.length);
				}
				break;
			case STATE_MAIN:
				selectMainItem();
				break;
			}
			break;
		case GameScreen.CMD_BACK:
			switch (state) {
			case STATE_MAIN:
				_MIDlet.quit();
				break;
			// Backing out tells the server (162 here, 91 for the role menu), and busy holds until
			// onPacket gets the matching reply.
			case STATE_SERVER_LIST:
				// The state changes at once, while busy holds the screen until the reply clears
				// it.
				try {
					out
							.write(PacketCodec.encodeShort(162));
					send();
					setBusy(true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				setState(STATE_MAIN, mainMenuItems.length);
				break;
			case STATE_ROLE_MENU:
				try {
					out
							.write(PacketCodec.encodeShort(91));
					send();
					setBusy(true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				setState(STATE_MAIN, mainMenuItems.length);
				break;
			case STATE_UPDATE_PROMPT:
				setState(STATE_SERVER_LIST, servers.length);
				break;
			case STATE_CONFIRM_DELETE:
				setState(STATE_ROLE_DELETE, roles.length);
				break;
			// Role list and delete list both go back to the role menu without telling the server.
			default:
				setState(STATE_ROLE_MENU, roleMenuItems.length);
				break;
			}
			break;
		}
		// Raw key codes run after the action switch. -55 is sent by LoginForm to log in. -57 reads
		// roleForm's fields, so that form must already exist.
		switch (keyCode) {
		case -57:
			sendCreateRole();
			break;
		case -55:
			sendAccountLogin();
			break;
		}
		// Repaints after every key, including the raw login and create codes.
		refresh();
	}

	public void paint(Graphics g) {
		if (busy) {
			UiHelper.drawProgress(g);
			// Asks for another repaint, so progress keeps being drawn until a reply clears busy.
			refresh();
			return;
		}
		g.setColor(GameData.colorWhite);
		switch (state) {
		case STATE_MAIN:
			drawSplash(g);
			break;
		case STATE_ROLE_MENU:
			UiHelper.tileImage(g, UiHelper.bgImage, 0, 0, GameData.screenWidth, GameData.screenHeight);
			UiHelper.drawTitleBar(g, "角色管理");
			UiHelper.drawMenuScreen(g, roleMenuItems, cursor);
			g.drawImage(UiHelper.loadImage("/cd.png"), 0, GameData.screenHeight - 53,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(message, 40, 178, Graphics.TOP
					| Graphics.LEFT);
			break;
		case STATE_ROLE_LIST:
		case STATE_ROLE_DELETE:
			// Rows left on the current page, capped at the page size. Example: 7 names on page 1
			// give 7-5=2 rows, copied from roleNames[5] and [6].
			int len = roleNames.length - page
					* GameData.pageSize;
			if (len >= GameData.pageSize) {
				len = GameData.pageSize;
			} else {
				len %= GameData.pageSize;
			}
			String[] names = new String[len];
			for (int i = 0; i < len; ++i) {
				names[i] = roleNames[i + page
						* GameData.pageSize];
			}
			UiHelper.drawPagedList(g, names, page, pageCount, cursor);
			if (state == STATE_ROLE_DELETE) {
				UiHelper.drawTitleBar(g, "删除角色");
			} else {
				UiHelper.drawTitleBar(g, "角色选择");
			}
			g.drawImage(UiHelper.loadImage("/cd.png"), 0, 155,
					Graphics.TOP | Graphics.LEFT);
			if (state == STATE_ROLE_LIST) {
				g.drawString("选择角色进入游戏", 20, GameData.screenHeight - 42, Graphics.TOP
						| Graphics.LEFT);
			}
			break;
		case STATE_CONFIRM_DELETE:
			// selectedRole is the role index saved by chooseRoleToDelete; page is 0 here, so the page
			// offset adds nothing.
			UiHelper.drawInfoPanel(g, GameData.npcImage, "真的要删除角色["
					+ roles[selectedRole + page * GameData.pageSize].name
					+ "]吗？");
			UiHelper.drawVerticalList(g, GameData.buttonLabels, cursor);
			break;
		case STATE_SERVER_LIST:
			// All server names are passed, with page and pageCount, to the paged list drawer.
			String[] serverNames = new String[servers.length];
			for (int i = 0; i < servers.length; ++i) {
				serverNames[i] = servers[i].name;
			}
			UiHelper.drawPagedList(g, serverNames, page, pageCount, cursor);
			UiHelper.drawTitleBar(g, "选择服务器");
			g.drawImage(UiHelper.loadImage("/cd.png"), 0, GameData.screenHeight - 53,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("请选择游戏服务器", 20, 178, Graphics.TOP
					| Graphics.LEFT);
			break;
		case STATE_UPDATE_PROMPT:
			UiHelper.drawInfoPanel(g, GameData.npcImage,
					"你使用的客户端有新版本发布，是否下载？");
			UiHelper.drawVerticalList(g, GameData.buttonLabels, cursor);
			break;
		}
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Every state change resets cursor and page and recomputes the page count from the new item
	 * count.
	 */
	public void setState(int newState, int count) {
		state = newState;
		cursor = 0;
		page = 0;
		setItemCount(count);
	}

	// Rows the cursor moves over: a role list shows only the rows of its page.
	private int rows() {
		if (state == STATE_ROLE_LIST || state == STATE_ROLE_DELETE) {
			// Example: 7 roles on page 1 give min(5, 7-5) = 2 rows.
			return Math.min(GameData.pageSize, itemCount - page * GameData.pageSize);
		}
		return itemCount;
	}

	// five entries per page
	private void setItemCount(int count) {
		// Ceiling division: 7 items give 2 pages, 10 give 2, 0 give 0.
		itemCount = count;
		if (itemCount % GameData.pageSize != 0) {
			pageCount = itemCount / GameData.pageSize + 1;
		} else {
			pageCount = itemCount / GameData.pageSize;
		}
	}

	/**
	 * Dispatches a server reply by message type; types 91 and 162 answer the back-out messages,
	 * and 90 also marks GameScreen as disconnected.
	 */
	public void onPacket(short messageType, DataInputStream dis) {
		switch (messageType) {
		case 111:
			handleCreateRoleReply(dis);
			break;
		case 160:
			handleLoginResponse(dis);
			break;
		case 91:
		case 162:
			setBusy(false);
			refresh();
			break;
		case 161:
			handleServerLogin(dis);
			break;
		case 2:
			handleSessionReply(dis);
			break;
		case 15:
			handleRoleList(dis);
			break;
		case 112:
			handleDeleteReply(dis);
			break;
		case 90:
			setBusy(false);
			GameScreen.connected = false;
			refresh();
			break;
		}
	}

	private void selectMainItem() {
		switch (cursor) {
		case 0:
			// The login form gets this screen as owner, so its valid submit returns here through
			// onKey(-55).
			_MIDlet.showScreen(LoginForm.getInstance(this));
			break;
		case 1:
			UiHelper.setMessage("开发运营:示例网络\n网站:  wap.example\n版本: "+GameData.clientVersion);
			break;
		case 2:
			_MIDlet.quit();
			break;
		}
	}

	/**
	 * Builds a frame from image regions at fixed pixel positions and draws only the item under the
	 * cursor inside it, so up and down swap the label in place.
	 */
	private void drawSplash(Graphics g) {
		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 98, 118, 30, 10,
				13, 9);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 98, 167, 30, 19,
				13, 9);
		UiHelper.tileImageGrid(g, UiHelper.buttonImage, 71, 135, 63, 26,
				4, 6, 48, 48);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 67, 130, 44, 10,
				26, 10);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 112, 130, 44, 0,
				26, 10);
		UiHelper.tileImageGrid(g, UiHelper.panelImage, 93, 132, 19, 5,
				0, 0, 32, 5);
		UiHelper.tileImageGrid(g, UiHelper.panelImage, 79, 157, 47, 5, 0, 0,
				32, 5);
		UiHelper.tileImageGrid(g, UiHelper.panelImage, 67, 140, 4, 20,
				70, 0, 4, 32);
		UiHelper.tileImageGrid(g, UiHelper.panelImage, 134, 140, 4, 20,
				74, 0, 4, 32);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 67, 158, 32, 0,
				12, 5);
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 126, 158, 32, 5,
				12, 5);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.drawString(mainMenuItems[cursor], 84, 138, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * List and delete both ask the server for the role list, with a count of 0 until
	 * handleRoleList sets the real one.
	 */
	private void selectRoleItem() {
		switch (cursor) {
		case 0:
			sendListRequest();
			setState(STATE_ROLE_LIST, 0);
			break;
		case 2:
			sendListRequest();
			setState(STATE_ROLE_DELETE, 0);
			break;
		case 1:
			if (roleForm == null) {
				roleForm = ServerForm.getInstance(this);
			}
			_MIDlet.showScreen(roleForm);
			break;
		}
	}

	private void handleDeleteChoice() {
		switch (cursor) {
		case 0:
			sendDeleteRole();
			break;
		case 1:
			// Cancelling restores the delete list with its full count.
			setState(STATE_ROLE_DELETE, roles.length);
			break;
		}
	}

	/**
	 * An empty role list sends the user back to the role menu. Otherwise the chosen role's index
	 * (cursor plus the page offset) is kept and a two-choice confirm is shown.
	 */
	private void chooseRoleToDelete() {
		if (roles != null && roles.length > 0) {
			selectedRole = cursor + page * GameData.pageSize;
			setState(STATE_CONFIRM_DELETE, 2);
		} else {
			setState(STATE_ROLE_MENU, roleMenuItems.length);
		}
	}

	/**
	 * Saves the chosen role id first, then hands keys to the start screen (the sea view when the
	 * role is at sea, else the city) and releases this screen.
	 */
	private void enterGame() {

		UiHelper.saveString("userRole", Integer.toString(GameData.role.id));
    
		GameScreen.overlayScene.initSlots();
		GameScreen.connected = true;
		GameScreen.setScene(GameData.gameState.atSea == 1 ? (Screen) new RegisterScreen() : new GamePanel());
		clear();
	}

	/**
	 * Message 111: three choice indexes as single bytes, then the name. handleCreateRoleReply reads the
	 * reply.
	 */
	private void sendCreateRole() {
		try {
			out
					.write(PacketCodec.encodeShort(111));
			// Each choice's selected index is sent as a single byte, in job, race, gender order.
			byte job = (byte) roleForm.jobChoice.getSelectedIndex();
			byte race = (byte) roleForm.raceChoice.getSelectedIndex();
			byte gender = (byte) roleForm.genderChoice.getSelectedIndex();
			out.writeByte(job);
			out.writeByte(race);
			out.writeByte(gender);
			out.writeUTF(roleForm.nameField.getString());
			send();
			setBusy(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status 0 carries the new role's id and logs in with it at once, so busy stays set; any other
	 * status shows the server's text.
	 */
	private void handleCreateRoleReply(DataInputStream dis) {
		try {
			byte status = dis.readByte();
			switch (status) {
			case 0:
				GameData.role.id = PacketCodec.readInt(dis);
				sendLogin();
				break;
			default:
				UiHelper.setMessage(dis.readUTF());
				setBusy(false);
				break;
			}
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.setMessage("操作失败,稍后再试!");
			setBusy(false);
		}
	}

	/**
	 * Empties items and cargo and clears dataReady, so nothing left from an earlier role is used
	 * while the new one loads.
	 */
	private void sendLogin() {
		try {
			GameData.targets = new Item[0];
			GameData.cargo = new BuildingSlot[0];
			GameData.dataReady = false;
			// The role login and the optional pending-text message (110) go out as two sends,
			// since each send empties the buffer.
			out.write(PacketCodec.encodeShort(2));
			out.write(PacketCodec.encodeInt(GameData.role.id));
			send();
			String pendingText = GameData.pendingText;
			if (pendingText != null) {
				out
						.write(PacketCodec.encodeShort(110));
				out.writeUTF(pendingText);
				send();
			}
			setBusy(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int pendingIndex;

	private void sendSelectServer() {
		try {
			pendingIndex = cursor;
			out
					.write(PacketCodec.encodeShort(161));
			// Server numbers go out 1-based, matching the range check in handleServerLogin.
			out.writeByte(cursor + 1);
			send();
			setBusy(true);
		} catch (Exception ex) {
		}
	}

	private void handleServerLogin(DataInputStream dis) {
		try {
			byte status = dis.readByte();
			if (status == 0) {
				byte selected = dis.readByte();
				// The reply's server number is 1-based. A number outside the list leaves serverAddress
				// as it was.
				if (selected >= 1 && selected <= servers.length) {
					GameData.serverAddress = servers[selected - 1].address;
				}
				// Requests after the server choice go to the servlet path "/lots" on the chosen
				// server.
				GameData.servletPath = "/lots";
				setState(STATE_ROLE_MENU, roleMenuItems.length);
			} else {
				UiHelper.setMessage(dis.readUTF());
			}
		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.setMessage("登陆服务器失败");
		}
		// Runs on every path, failures included, so the screen never stays busy after this reply.
		setBusy(false);
		refresh();
	}

	private void handleSessionReply(DataInputStream dis) {
		try {
			byte status = dis.readByte();
			switch (status) {
			case 0:
				// Only status 0 enters the game; any other status shows the server's text.
				enterGame();
				break;
			default:
				UiHelper.setMessage(dis.readUTF());
				setBusy(false);
				break;
			}
		} catch (Exception e) {
			UiHelper.setMessage("操作失败,稍后再试!");
			setBusy(false);
		}
	}

	private void sendAccountLogin() {
		try {
			// Login always goes to the login URL with the "/login" path and "sid" as session
			// parameter; a successful reply replaces the parameter name.
			GameData.serverAddress = GameData.loginUrl;
			GameData.servletPath = "/login";
			GameData.sessionParamName = "sid";
			out
					.write(PacketCodec.encodeShort(160));
			// Four UTF strings in this order: user id, password, client version, client id.
			out.writeUTF(GameData.userId);
			out.writeUTF(GameData.password);
			out.writeUTF(GameData.clientVersion);
			out.writeUTF(GameData.clientId);
			send();
			setBusy(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handleLoginResponse(DataInputStream dis) {
		try {
			byte result = dis.readByte();
			switch (result) {
			case 0:
				// Reply layout: session parameter name, a version flag byte, the account number
				// (it replaces the typed id), a server count byte, then a name and address per
				// server.
				GameData.sessionParamName = dis.readUTF();
				byte versionFlag = dis.readByte();
				GameData.userId = Integer.toString(PacketCodec.readInt(dis));
				GameData.loggedIn = true;
				byte serverCount = dis.readByte();
				// A count byte above 127 reads as negative, so the allocation throws and the catch
				// shows the failure message.
				servers = new StringPair[serverCount];
				for (byte i = 0; i < serverCount; ++i) {
					servers[i] = new StringPair();
					servers[i].name = dis.readUTF();
					servers[i].address = dis.readUTF();
				}
				// Flag 1 shows the two-button update prompt; servers are kept, so backing out or
				// declining still reaches the list.
				if (versionFlag == 1) {
					message = "请更新客户端";
					setState(STATE_UPDATE_PROMPT, 2);
				} else {
					setState(STATE_SERVER_LIST, serverCount);
				}
				break;
			case 43:
				UiHelper.setMessage("版本过低，请到wap.example下载更新版本的客户端程序");
				break;
			case 48:
				UiHelper.setMessage("帐户被暂停使用");
				break;
			case 2:
				UiHelper.setMessage("密码错误，发送ZH到5550100000找回邦号密码，该服务免费。");
				break;
			case 59:
				UiHelper.setMessage("该用户已经存在");
				break;
			case 64:
				UiHelper.setMessage("密码必须是6到8位字母或数字");
				break;
			case 61:
				UiHelper.setMessage("海神只允许一个邦号登录,你绑定的海神邦号是:" + PacketCodec.readInt(dis));
				break;
			default:
				UiHelper.setMessage("登陆失败");
				break;
			}
			// Runs for every result code; a reply that cannot be read only clears busy.
			setBusy(false);
			GameData.newUser = false;
			// Stores the proxy flag that LoginForm checks, so later logins skip its first-run
			// branch.
			UiHelper.saveBoolean("userProxy", GameData.useLocalServer);
			GameData.showHelp = UiHelper.loadBoolean("showhelp");
			refresh();
		} catch (Exception e) {
			UiHelper.setMessage("登陆失败");
			e.printStackTrace();
			setBusy(false);
		}
	}

	private void sendListRequest() {
		try {
			out
					.write(PacketCodec.encodeShort(15));
			// The request has no body; handleRoleList reads the reply.
			send();
			setBusy(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendDeleteRole() {
		try {
			out
					.write(PacketCodec.encodeShort(112));
			// selectedRole was saved with its page offset, and page is 0 in the confirm state, so
			// this picks the confirmed role.
			out.write(PacketCodec
					.encodeInt(roles[selectedRole + page
							* GameData.pageSize].id));
			send();
			setBusy(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handleDeleteReply(DataInputStream dis) {
		try {
			byte status = dis.readByte();
			switch (status) {
			case 0:
				UiHelper.setMessage("删除角色成功");
				// Deleting the only role returns to the role menu without a refetch; otherwise the
				// list is requested again and busy holds until it arrives.
				if (roles != null && roles.length == 1) {
					setBusy(false);
					setState(STATE_ROLE_MENU, roleMenuItems.length);
				} else {
					sendListRequest();
					setState(STATE_ROLE_DELETE, 0);
				}
				break;
			default:
				UiHelper.setMessage(dis.readUTF());
				// A refused delete shows the server's text and returns to the delete list.
				setState(STATE_ROLE_DELETE, roles.length);
				setBusy(false);
				break;
			}
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.setMessage("操作失败,稍后再试!");
			setBusy(false);
		}
	}

	/**
	 * Each role is an int id, a UTF name, a class byte and a level byte. A class byte outside
	 * jobNames throws and ends in the error message. The state set by the caller is kept; only
	 * the count changes (no roles: the role menu, under the creation form).
	 */
	private void handleRoleList(DataInputStream dis) {
		try {
			byte status = dis.readByte();
			if (status == 0) {
				byte roleCount = dis.readByte();
				// no roles yet: go straight to role creation, from the role menu
				if (roleCount == 0) {
					setBusy(false);
					setState(STATE_ROLE_MENU, roleMenuItems.length);
					if (roleForm == null) {
						roleForm = ServerForm.getInstance(this);
					}
					_MIDlet.showScreen(roleForm);
					refresh();
					return;
				}
				roles = new PlayerInfo[roleCount];
				roleNames = new String[roleCount];
				setItemCount(roleCount);
				for (byte i = 0; i < roleCount; ++i) {
					roles[i] = new PlayerInfo();
					roles[i].id = PacketCodec.readInt(dis);
					roles[i].name = dis.readUTF();
					roles[i].classIndex = dis.readByte();
					roles[i].level = dis.readByte();
					// Row text is the name followed by the level and job name in parentheses.
					roleNames[i] = roles[i].name + "  (" 
							+ roles[i].level + "级 "
							+ GameData.jobNames[roles[i].classIndex] + ")";
				}
				itemCount = roleCount;
				setBusy(false);
				refresh();
			} else {
				UiHelper.setMessage(dis.readUTF());
				setState(STATE_ROLE_MENU, roleMenuItems.length);
				setBusy(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.setMessage("操作失败,稍后再试!");
			setBusy(false);
		}
	}

	/**
	 * Hands the whole buffer to PacketDispatcher and empties it, so each request must be fully
	 * written before this call.
	 */
	private void send() {
		PacketDispatcher.send(buffer.toByteArray());
		buffer.reset();
	}
}
