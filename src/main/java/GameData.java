/*
 * Holds the client's shared static state: server and login settings, the player's GameState, item
 * arrays, colours and fixed name tables. It also builds small command packets for
 * PacketDispatcher.send. Each packet starts with a two-byte command code, written by
 * DataOutputStream.writeShort, followed by its payload. applyServerUpdate reads update lists from
 * the server and changes gold, exp and title in gameState. clearPendingTargets and removeTarget
 * keep the id list gameState.cannons in step with the storage field of the matching entries in
 * targets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏数据
 */

public class GameData {
	public static  String serverAddress = "203.0.113.10:80";// 保存服务器地址

	public static  final String clientVersion = "v1121.1.5.6";// 客户端版本

	public static final int screenWidth = 176;// 屏幕宽度
	public static final int screenHeight = 208;// 屏幕高度
	public static String servletPath = "/GameServlet/navigatorservlet";
	public static String localServerUrl = "http://10.0.0.172:80/GameServlet/navigatorservlet";// 使用代理时的请求地址
	/**
	 * loginUrl copies serverAddress once, when the class is initialised, so later changes to
	 * serverAddress do not reach it.
	 */
	public static String loginUrl = serverAddress;// 登录服务器地址
	public static String userId, password, clientId = "", notice = "";
	public static PlayerInfo role = new PlayerInfo();
	public static final int pageSize = 5;
	public static boolean newUser, loggedIn, showHelp, dataReady;

	public static  final String defaultServerName = "默认服务器";

	public static final int networkTimeout = 60000;
	public static final int requestTimeout = 15000;
	public static final int responseTimeout = 15000;
	public static final int retryDelayMs = 4000;
	public static  String sessionParamName = "sid";

	public static  int ownerCount = 0;
	public static  String pendingText = "";
	public static boolean useLocalServer = false;

	public static  GameState gameState = new GameState();

	public static  BuildingSlot[] cargo;
	public static  Item[] targets;
	public static  ItemRecord ship;

	public static final int maxRetries = 10;
	public static final int[] defaultCounts = { 20, 20, 10, 15 };
	public static final long pollIntervalMs = 15000L;
	public static final long idleTimeoutMs = 15000L;
	/**
	 * Set when the class is initialised and again by every chat line sent (ComposeForm).
	 */
	public static long startTime = System.currentTimeMillis();

	public static String lastChatText = "";

	public static String statusText = "";
	public static int pendingGold = 0;
	public static boolean onSeaMap = false;
	public static Item selectedTarget;
	public static final int maxCount = 100000;

	public static Image npcImage = UiHelper.loadImage("/npc2.png");

	/**
	 * The packet is command code 41 followed by one action byte. An IOException from the in-memory
	 * stream is only printed, and whatever bytes were written are still sent.
	 */
	public static final void sendByteCommand(byte action) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(41);
			dos.writeByte(action);
		} catch (IOException e) {
			e.printStackTrace();
		}
		PacketDispatcher.send(baos.toByteArray());
	}

	/**
	 * The packet is command code 40, then the action byte, then value encoded by
	 * VarIntCodec.encodeInt.
	 */
	public static final void sendByteIntCommand(byte action, int value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(40);
			dos.writeByte(action);
			dos.write(VarIntCodec.encodeInt(value));
		} catch (IOException e) {
			e.printStackTrace();
		}

		PacketDispatcher.send(baos.toByteArray());
	}

	public static void clearPendingTargets() {
		// 将待处理列表中所有目标物品的状态设为1
		if (gameState.cannons != null) {
			// targets must be non-null whenever cannons is. Each listed id marks only the first
			// target with that id, and ids without a target are skipped.
			for (int r = 0; r < gameState.cannons.length; r++) {
				for (int t = 0; t < targets.length; t++) {
					if (targets[t].itemId == gameState.cannons[r]) {
						targets[t].storage = 1;
						break;
					}
				}
			}
		}
		// The list is dropped even when no id matched, so each call leaves gameState.cannons null.
		gameState.cannons = null;
	}

	public static void removeTarget(Item t) {		
		// Only items of kind 1 or 5 are changed. If the list is null or empty, storage is still
		// set to 1. If the list has entries but none equals the item's id, the method returns
		// before storage is set.
		if (t.kind == 1 || t.kind == 5) {
			// 从待处理列表中移除该物品
			if (gameState.cannons != null && gameState.cannons.length > 0) {

				// 查找该物品在列表中的位置
				byte index = -1;
				for (byte i = 0; i < gameState.cannons.length; i++) {
					if (t.itemId == gameState.cannons[i]) {
						index = i;
						break;
					}
				}
				if (index == -1)
					return;

				// 通过将所有后面的元素向前移动来清除该元素
				for (byte i = index; i < gameState.cannons.length - 1; i++) {
					gameState.cannons[i] = gameState.cannons[i + 1];
				}

				// 缩短阵列
				int[] newarray = new int[gameState.cannons.length - 1];
				System.arraycopy(gameState.cannons, 0, newarray, 0, gameState.cannons.length - 1);
				gameState.cannons = newarray;
			}

			t.storage = 1;
		}
	}

	public static final void loadNpcImage(int index) {
		// The index is pasted into the resource path, so 3 loads "/npc3.png".
		npcImage = UiHelper.loadImage("/npc" + index + ".png");
	}

	public static final void drawHud(Graphics g) {// 绘制图标和数值
		UiHelper.drawImageRegion(g, UiHelper.panelImage, 20, 23, 0, 10, 15, 15);
		// The clip is reset to the full 176x208 screen before the gold value is drawn at (38,25).
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colorWhite);
		g.drawString(Integer.toString(gameState.gold), 38, 25, 20);
	}

	/**
	 * Colours are 0xRRGGBB values in the form Graphics.setColor takes.
	 */
	public static final int colorWhite = 0xffffff;
	public static final int colorLight = 0xf2ff7c;
	public static final int colorGreen = 0x5bf300;
	public static final int colorDark = 0x1effe9;
	public static final int colorOrange = 0xffa834;
	public static final int colorRed = 0xff0000;;
	public static final String buttonLabels[] = { "确定", "取消" };

	public static final String[] spellNames = { "炼金术", "鉴定术", "唬骗术", "造船术", "交涉术", "机关术", "脱逃术", "信息术", "医疗术",
			"威吓术", "考古学", "植物学", "动物学", "宝物学", "潜行术", "搜索术", "观察术", "侦察术", "驱魔术" };

	public static final String[] skillNames = { "初级驾驶术", "中级驾驶术", "高级驾驶术", "闪避", "灵活移动", "攻守兼顾", "近程射击", "远程射击", "先发制人", "快速射击",

	"移动射击", "强攻", "撞击", "调制药水", "制造魔法武器", "制造魔法船", "制造魔法装备", "擅长长炮", "专精长炮", "长炮重击", "专攻长炮",

	"擅长加农炮", "专精加农炮", "加农炮重击", "专攻加农炮", "擅长臼炮", "专精臼炮", "臼炮重击", "专攻臼炮", "初级瑜珈术", "中级瑜珈术",

	"高级瑜珈术", "超级瑜伽术" };

	public static final String[] statNames = { "力量", "敏捷", "体力", "智力", "感知", "魅力" };

	public static final String[] jobNames = { "战士", "野蛮人", "商人", "炼金师" };

	public static final String[] nationalityNames = { "中国人", "马来人", "印度人", "阿拉伯人", "非洲土著",
			"维京人", "南欧人", "美洲土著" };

	public static final String[] countryNames = { "中国", "印度", "奥斯曼", "英国", "葡萄牙", "西班牙", "玛雅",
			"苏丹", "斯瓦希里", "挪威", "加勒比海盗", "北非海盗", "倭寇", "维京海盗", "马六甲海盗", "红海海盗" };

	public static final String[] genderNames = { "男", "女" };

	public static final String[] regionNames = { "东亚", "东南亚", "南亚", "阿拉伯", "新大陆", "非洲", "伊比利亚",
			"地中海", "北欧" };

	public static final String[] classNames = { "平民", "待从", "骑士", "圣骑士", "勋爵", "男爵", "子爵", "伯爵", "侯爵",
			"公爵", "亲王" };

	public static final String[] prefixNames = { "汉", "马", "印", "阿", "非", "英", "西", "葡", "美" };

	public static final String[] languageNames = { "汉语", "马来语", "印度语", "阿拉伯语", "非洲土语", "英语",
			"西班牙语", "葡萄牙语", "美洲土语" };

	/**
	 * Unlike commands 40 and 41, command 42 carries no action byte, only the VarIntCodec-encoded
	 * value.
	 */
	public static final void sendIntCommand(int value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(42);
			dos.write(VarIntCodec.encodeInt(value));
		} catch (IOException e) {
			e.printStackTrace();
		}
		PacketDispatcher.send(baos.toByteArray());
	}

	// Applies a server update bundle.
	public static final void applyServerUpdate(DataInputStream p) {
		try {
			byte r;
			// The count is a signed byte, so a list holds at most 127 entries, and a negative
			// count applies nothing.
			byte count = p.readByte();
			for (r = 0; r < count; r++) {
				byte type = p.readByte();
				// Every entry is a type byte followed by a VarIntCodec value. The value is read
				// even for type 2, which ignores it and raises title by one, and for unknown
				// types, which are skipped. Reading it keeps the stream aligned on the next entry.
				int value = VarIntCodec.readInt(p);
				switch (type) {
				case 0:
					gameState.gold += value;
					break;
				case 1:
					gameState.exp += value;
					break;
				case 2:
					gameState.title++;
					break;
				case 3:
					gameState.gold -= value;
					break;
				case 4:
					gameState.exp -= value;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Removes an item by id and returns a new smaller array.
	public static final Item[] removeUnitById(Item[] arr, int id) {
		byte r;
		// The result is one element shorter, so exactly one element is expected to match id. An
		// empty input throws NegativeArraySizeException. If no element matches, the copy overruns
		// the new array and throws. If two match, both are dropped and the last slot stays null.
		Item[] next = new Item[arr.length - 1];
		byte idx = 0;
		for (r = 0; r < arr.length; r++) {
			if (arr[r].itemId != id) {
				next[idx] = arr[r];
				idx++;
			}
		}
		return next;
	}
}
