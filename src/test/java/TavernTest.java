/*
 * Drives the client's tavern screen (MessageBoxCanvas) with key presses and form input through
 * ClientHarness, while Peer sessions send and read packets over HTTP on the same server, so each
 * test checks both the sending and the receiving side. setUp first creates Anna's server role
 * under the world lock, then three Peers that log in and pick their roles. Tests read the canvas's
 * private fields (mode, displayLines, the status flag and text) by reflection. The harness, Anna
 * and the peers are static and shared by every test, and nothing here clears inboxes or boards
 * between tests. Assertions on the first list line therefore rely on the newest entry being listed
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;
import server.World;

/**
 * The tavern (酒馆, MessageBoxCanvas): the client plays Anna; Bob, Bella and Cora are other players that talk to the
 * stand-in over HTTP (Peer), so that what one role sends the other receives.
 */
public class TavernTest {
	/**
	 * Key codes the harness feeds to the canvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
	static ClientHarness h;
	static World.Role anna;
	static Peer bob, bella, cora;

	@BeforeClass
	public static void setUp() throws Exception {
		h = ClientHarness.get();
		// World is changed from the test thread while the server answers requests, so every direct
		// change to a role takes the harness's world lock.
		synchronized (ClientHarness.worldLock()) {
			// The same account and name are passed to openFromCityMenu, so the client plays this
			// server role.
			anna = World.createRole(World.register("9500001", "abc123"), "Anna", 0, 0, 0);
			// Enough gold for every cost the tests charge Anna: the 100000 proposal fee, 1000 sent
			// as money and a 250 parcel.
			anna.gold = 500000;
		}
		// The third argument goes out as the gender byte of packet 111.
		bob = new Peer("9500002", "Bob", 0);
		bella = new Peer("9500003", "Bella", 1);
		cora = new Peer("9500004", "Cora", 1);
	}

	@Test
	public void readBoardPagedAndOpenAPost() throws Exception {
		// Six posts fill more than one page: the first page holds five lines, so the newest post,
		// Ship6, is on page 0 and not on page 1.
		for (int i = 1; i <= 6; i++) {
			bob.call(new GameServer.Packet(57).utf("Ship" + i).utf("Crew wanted " + i), 57);
		}
		MessageBoxCanvas m = openTavern();
		h.pressWhenIdle(OK, OK); // 留言板, 看留言
		assertEquals(11, mode(m));
		assertEquals("Bob : Ship6", lines(m)[0]);
		assertEquals(5, lines(m).length);
		// RIGHT turns to page 1; LEFT below turns back, and OK then opens the highlighted top
		// post, shown in mode 110 as poster, title and body.
		h.pressWhenIdle(RIGHT);
		assertEquals(1, ClientHarness.field(m, "pageIndex"));
		assertFalse(Arrays.asList(lines(m)).contains("Bob : Ship6"));
		h.pressWhenIdle(LEFT, OK);
		assertEquals(110, mode(m));
		assertEquals(Arrays.asList("Bob", "Ship6", "Crew wanted 6"), Arrays.asList(lines(m)));
	}

	@Test
	public void postToTheBoard() throws Exception {
		MessageBoxCanvas m = openTavern();
		h.pressWhenIdle(OK, DOWN, OK); // 留言板, 写留言
		// Only field 1 is filled and field 0, the title, stays empty. The status is checked
		// without waiting for a reply.
		h.text(1, "no title");
		h.command("发送");
		assertEquals("公告标题不能为空", status(m));
		h.pressWhenIdle(OK, OK); // close the message, 写留言 again
		h.text(0, "Pearls");
		h.text(1, "Buying pearls");
		h.command("发送");
		h.waitForReplySettled();
		assertEquals("发布留言成功", status(m));
		// Bob reads the board with packet 54; after the six bytes skipped here come the first
		// entry's poster and title.
		DataInputStream in = bob.call(new GameServer.Packet(54).b(0), 54);
		in.skip(6);
		assertEquals("Anna", in.readUTF());
		assertEquals("Pearls", in.readUTF());
	}

	@Test
	public void readAMail() throws Exception {
		bob.mail("Anna", "Cargo", "Silk arrives tomorrow");
		MessageBoxCanvas m = openMail();
		assertEquals("Bob : Cargo", lines(m)[0]);
		h.pressWhenIdle(OK, OK); // the mail, 查看
		assertEquals(210, mode(m));
		assertEquals(Arrays.asList("Bob", "Cargo", "Silk arrives tomorrow"), Arrays.asList(lines(m)));
	}

	@Test
	public void replyToAMail() throws Exception {
		bob.mail("Anna", "Question", "Coming along?");
		MessageBoxCanvas m = openMail();
		// Field 0, the recipient, is never typed, yet the reply reaches Bob, so the reply form
		// arrives with it filled.
		h.pressWhenIdle(OK, DOWN, OK); // the mail, 回复
		assertTrue(h.current() instanceof Form);
		h.text(1, "Answer");
		h.text(2, "Yes");
		h.command("发送");
		h.waitForReplySettled();
		assertEquals("信件发送成功", status(m));
		// Bob's mailbox (packet 51): seven bytes, then the first mail's sender and subject.
		DataInputStream in = bob.call(new GameServer.Packet(51).b(0), 51);
		in.skip(7);
		assertEquals("Anna", in.readUTF());
		assertEquals("Answer", in.readUTF());
	}

	@Test
	public void deleteAMail() throws Exception {
		bob.mail("Anna", "Spam", "Buy my fish");
		MessageBoxCanvas m = openMail();
		h.pressWhenIdle(OK, DOWN, DOWN, OK); // the mail, 删除
		assertEquals("操作成功", status(m));
		h.pressWhenIdle(OK); // close the message
		assertFalse(Arrays.asList(lines(m)).contains("Bob : Spam"));
		// After a deletion the canvas may still be on the mail list (mode 21); BACK then returns
		// to the inbox menu so OK reopens 收邮件. The list is checked again after reopening, so the
		// mail must be gone on the server too.
		if (mode(m) == 21) {
			h.pressWhenIdle(BACK);
		}
		h.pressWhenIdle(OK); // 收邮件 again
		assertFalse(Arrays.asList(lines(m)).contains("Bob : Spam"));
	}

	@Test
	public void acceptARemittance() throws Exception {
		// Packet 58 carries the recipient's name and a varint amount; reply byte 0 means it was
		// accepted.
		assertEquals(0, bob.call(new GameServer.Packet(58).utf("Anna").vi(700), 58).readByte());
		// The client's copy and the server's copy of Anna's gold must both rise by exactly 700.
		int money = GameData.gameState.gold;
		int gold = anna.gold;
		MessageBoxCanvas m = openInbox(DOWN); // 收汇款
		assertEquals("Bob : 700金", lines(m)[0]);
		h.pressWhenIdle(OK, OK); // the remittance, 接收
		assertEquals(money + 700, GameData.gameState.gold);
		assertEquals(gold + 700, anna.gold);
	}

	@Test
	public void refusedRemittanceGoesBackToTheSender() throws Exception {
		// role() looks Bob up again by name on each call. Sending deducts at once (bobGold - 300);
		// refusing must restore bobGold and leave Anna's gold unchanged.
		int bobGold = bob.role().gold;
		bob.call(new GameServer.Packet(58).utf("Anna").vi(300), 58);
		assertEquals(bobGold - 300, bob.role().gold);
		int money = GameData.gameState.gold;
		MessageBoxCanvas m = openInbox(DOWN); // 收汇款
		h.pressWhenIdle(OK, DOWN, OK); // the remittance, 拒绝
		assertEquals(money, GameData.gameState.gold);
		assertEquals(bobGold, bob.role().gold);
	}

	@Test
	public void acceptAParcel() throws Exception {
		// Packet 59 offers an item by id at a price in gold; accepting moves 250 from Anna to Bob
		// and the item into Anna's items.
		World.Item potion = bob.role().items.get(1);
		assertEquals(0, bob.call(new GameServer.Packet(59).utf("Anna").vi(potion.id).vi(250), 59).readByte());
		int money = GameData.gameState.gold;
		int bobGold = bob.role().gold;
		MessageBoxCanvas m = openInbox(DOWN, DOWN); // 收包裹
		assertEquals("Bob : " + potion.name, lines(m)[0]);
		h.pressWhenIdle(OK);
		assertEquals("需要金币 250", ClientHarness.field(m, "detailText"));
		h.pressWhenIdle(OK); // 接收
		assertEquals(money - 250, GameData.gameState.gold);
		assertEquals(bobGold + 250, bob.role().gold);
		assertTrue(anna.items.contains(potion));
		// The item reaches the client's GameData.targets separately, so this polls for up to 10000
		// ms.
		ClientHarness.waitFor(() -> {
			for (Item i : GameData.targets) {
				if (i.itemId == potion.id) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	@Test
	public void parcelDearerThanTheGoldIsNotTaken() throws Exception {
		World.Item cannon = bob.role().items.get(0);
		// 99999999 is more than Anna can hold after starting with 500000, so accepting fails with
		// a status naming the price.
		bob.call(new GameServer.Packet(59).utf("Anna").vi(cannon.id).vi(99999999), 59);
		MessageBoxCanvas m = openInbox(DOWN, DOWN); // 收包裹
		h.pressWhenIdle(OK, OK); // the parcel, 接收
		assertEquals("你的钱不够 99999999", status(m));
		// OK closes the status, OK reselects the parcel, DOWN and OK pick 拒绝; afterwards the
		// cannon is not Anna's and its storage reads 1.
		h.pressWhenIdle(OK, OK, DOWN, OK); // close, the parcel, 拒绝
		assertFalse(anna.items.contains(cannon));
		assertEquals(1, cannon.storage);
	}

	@Test
	public void acceptAMarriageProposal() throws Exception {
		synchronized (ClientHarness.worldLock()) {
			// Cora's gold is raised so her proposal can pay its fee.
			cora.role().gold = 200000;
		}
		// Packet 50 proposes to the named role; reply byte 0 means it was sent.
		assertEquals(0, cora.call(new GameServer.Packet(50).utf("Anna"), 50).readByte());
		MessageBoxCanvas m = openInbox(DOWN, DOWN, DOWN); // 收求婚信
		// The finally block unmarries both roles and the client even when an assertion fails, so
		// later proposal tests start with every spouseId at 0.
		try {
			assertEquals("Cora :  向你求婚", lines(m)[0]);
			h.pressWhenIdle(OK, OK); // the proposal, 接收
			assertEquals("恭喜!你已经与 Cora 成婚了", status(m));
			// The marriage must show in three places: the client's state and both server roles.
			assertEquals(cora.role().id, GameData.gameState.spouseId);
			assertEquals(cora.role().id, anna.spouseId);
			assertEquals(anna.id, cora.role().spouseId);
		} finally {
			// divorced again, for the proposal of the outbox
			synchronized (ClientHarness.worldLock()) {
				anna.spouseId = 0;
				cora.role().spouseId = 0;
			}
			GameData.gameState.spouseId = 0;
		}
	}

	@Test
	public void refuseAMarriageProposal() throws Exception {
		synchronized (ClientHarness.worldLock()) {
			cora.role().gold = 200000;
		}
		assertEquals(0, cora.call(new GameServer.Packet(50).utf("Anna"), 50).readByte());
		MessageBoxCanvas m = openInbox(DOWN, DOWN, DOWN); // 收求婚信
		h.pressWhenIdle(OK, DOWN, OK); // the proposal, 拒绝
		// Refusing shows no status and returns to mode 2.
		assertFalse((Boolean) ClientHarness.field(m, "showStatus"));
		assertEquals(2, mode(m));
		assertEquals(0, anna.spouseId);
		assertEquals(0, GameData.gameState.spouseId);
	}

	@Test
	public void sendAMail() throws Exception {
		MessageBoxCanvas m = openTavern();
		h.pressWhenIdle(DOWN, DOWN, OK, OK); // 发件箱, 发邮件
		h.text(1, "Hello");
		h.text(2, "Fair winds");
		h.command("发送");
		assertEquals("收件人不能为空", status(m));
		h.pressWhenIdle(OK, OK); // close, 发邮件 again
		// The name is typed in lower case; Bella still gets the mail, as her inbox check below
		// shows.
		h.text(0, "bella");
		h.text(1, "Hello");
		h.text(2, "Fair winds");
		h.command("发送");
		h.waitForReplySettled();
		assertEquals("信件发送成功", status(m));
		DataInputStream in = bella.call(new GameServer.Packet(51).b(0), 51);
		in.skip(7);
		assertEquals("Anna", in.readUTF());
		assertEquals("Hello", in.readUTF());
	}

	@Test
	public void sendMoney() throws Exception {
		int money = GameData.gameState.gold;
		int gold = anna.gold;
		MessageBoxCanvas m = openTavern();
		h.pressWhenIdle(DOWN, DOWN, OK, DOWN, OK); // 发件箱, 发汇款
		h.text(0, "Bella");
		h.text(1, "1000");
		h.command("发送");
		h.waitForReplySettled();
		assertEquals("发送金币成功", status(m));
		assertEquals(money - 1000, GameData.gameState.gold);
		assertEquals(gold - 1000, anna.gold);
		// Bella's remittances (packet 52): seven bytes, the sender, one UTF that is skipped, then
		// the varint amount.
		DataInputStream in = bella.call(new GameServer.Packet(52).b(0), 52);
		in.skip(7);
		assertEquals("Anna", in.readUTF());
		in.readUTF();
		assertEquals(1000, VarIntCodec.readInt(in));
	}

	@Test
	public void proposeMarriage() throws Exception {
		int money = GameData.gameState.gold;
		MessageBoxCanvas m = openTavern();
		// Mode 82 is the fee confirmation shown before the proposal form.
		h.pressWhenIdle(DOWN, DOWN, OK, DOWN, DOWN, OK); // 发件箱, 求婚
		assertEquals(82, mode(m));
		assertEquals("求婚信需要100000金币手续费", ClientHarness.field(m, "detailText"));
		h.pressWhenIdle(OK); // 确定
		h.text(0, "Anna");
		h.command("发送");
		assertEquals("不能向自己求婚", status(m));
		// OK closes the status, DOWN DOWN OK opens 发件箱, DOWN DOWN OK picks 求婚, and OK confirms the
		// fee.
		h.pressWhenIdle(OK, DOWN, DOWN, OK, DOWN, DOWN, OK, OK); // close, 发件箱, 求婚, 确定
		h.text(0, "Bella");
		h.command("发送");
		h.waitForReplySettled();
		assertEquals("发送求婚信成功", status(m));
		assertEquals(money - 100000, GameData.gameState.gold);
		// Bella's proposals (packet 106): seven bytes, the proposer's name, then the proposer's
		// role id as a varint.
		DataInputStream in = bella.call(new GameServer.Packet(106).b(0), 106);
		in.skip(7);
		assertEquals("Anna", in.readUTF());
		assertEquals(anna.id, VarIntCodec.readInt(in));
	}

	@Test
	public void questInfoOnlyWithATask() throws Exception {
		MessageBoxCanvas m = openTavern();
		h.pressWhenIdle(UP, OK); // 任务情报
		// Earlier tests may already have given Anna a task. If not, the test sets one on the
		// server role and pushes Anna's record to her session, then waits up to 30000 ms for the
		// client to see it.
		if (GameData.gameState.taskStatus == 0) {
			assertEquals("你目前没有任务", status(m));
			synchronized (ClientHarness.worldLock()) {
				anna.taskStatus = 1;
				anna.taskText = "把三箱丝绸送到泉州的码头";
				ClientHarness.sessionOf(anna).push(anna.record());
			}
			ClientHarness.waitFor(() -> GameData.gameState.taskStatus > 0, 30000);
			h.pressWhenIdle(OK, OK); // close the message, 任务情报 again
		}
		assertEquals(4, mode(m));
		// The task text may be split over several lines, so the lines are joined before searching.
		assertTrue(String.join("", lines(m)).contains("把三箱丝绸送到泉州的码头"));
	}

	@Test
	public void leaveBackToTheCityMenu() throws Exception {
		openTavern();
		h.pressWhenIdle(BACK);
		assertTrue(h.panel() instanceof MainMenuScreen);
	}

	// ---- helpers ----

	/** The tavern's top menu, opened from the city menu. */
	static MessageBoxCanvas openTavern() throws Exception {
		// Opens the city menu as Anna through the harness; DOWN, DOWN, OK then enters the tavern.
		return (MessageBoxCanvas) h.openFromCityMenu(12, "9500001", "Anna", DOWN, DOWN, OK);
	}

	/** An inbox list: 收件箱, then the entry the keys pick. */
	static MessageBoxCanvas openInbox(int... keys) throws Exception {
		MessageBoxCanvas m = openTavern();
		// DOWN, OK opens 收件箱; the given keys move to an entry and OK opens its list.
		h.pressWhenIdle(DOWN, OK);
		h.pressWhenIdle(keys);
		h.pressWhenIdle(OK);
		// A shown status means the list did not open; its text becomes the failure message.
		assertFalse(status(m), (Boolean) ClientHarness.field(m, "showStatus"));
		return m;
	}

	static MessageBoxCanvas openMail() throws Exception {
		// With no keys the first inbox entry, 收邮件, is opened.
		return openInbox();
	}

	static int mode(MessageBoxCanvas m) throws Exception {
		return (Integer) ClientHarness.field(m, "mode");
	}

	static String[] lines(MessageBoxCanvas m) throws Exception {
		return (String[]) ClientHarness.field(m, "displayLines");
	}

	/** The status panel's text, or null when none is shown. */
	static String status(MessageBoxCanvas m) throws Exception {
		// Returns the text only while the showStatus flag is set.
		return ClientHarness.messageShown(m, "showStatus", "statusText");
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	/** Another player: a session of its own over HTTP, in the client's envelope. */
	static class Peer {
		/**
		 * The placeholder sid is sent only with the login packet; the constructor replaces it with
		 * the session id from the login reply.
		 */
		String sid = "sid";
		final String name;

		Peer(String user, String name, int gender) throws Exception {
			this.name = name;
			// Login packet with account, password and two more strings; its reply is awaited under
			// opcode 160 and holds a byte, then the session id.
			DataInputStream in = call(new GameServer.Packet(0x0120).utf(user).utf("abc123").utf("v1121.1.5.6").utf("c1"), 160);
			in.readByte();
			sid = in.readUTF();
			// Packet 111 carries gender and name; role() then finds the role by that name, and
			// packet 2 sends its id.
			call(new GameServer.Packet(111).b(0).b(0).b(gender).utf(name), 111);
			call(new GameServer.Packet(2).pi(role().id), 2);
		}

		World.Role role() {
			return World.roleNamed(name);
		}

		void mail(String to, String subject, String body) throws Exception {
			assertEquals(0, call(new GameServer.Packet(55).utf(to).utf(subject).utf(body), 55).readByte());
		}

		/** Sends one packet; returns the body of the reply with opcode op. */
		DataInputStream call(GameServer.Packet p, int op) throws Exception {
			byte[] packet = p.bytes();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);
			// The envelope is the session id, a packet count of 1, the varint packet length, then
			// the packet.
			out.writeUTF(sid);
			out.writeByte(1);
			out.write(VarIntCodec.encodeInt(packet.length));
			out.write(packet);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.server.port() + "/").openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			OutputStream os = c.getOutputStream();
			os.write(buf.toByteArray());
			os.close();
			// The whole response is buffered. Its first byte counts the packets, each a varint
			// length then bytes that start with a short opcode.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(c.getInputStream())));
			for (int n = in.readByte(); n > 0; n--) {
				byte[] reply = new byte[VarIntCodec.readInt(in)];
				in.readFully(reply);
				DataInputStream r = new DataInputStream(new ByteArrayInputStream(reply));
				// The first packet with the wanted opcode is returned, read up to just past the
				// opcode; other packets, such as pushes, are dropped. If none matches, the call
				// fails with an AssertionError.
				if (r.readShort() == op) {
					return r;
				}
			}
			throw new AssertionError("no reply " + op);
		}
	}
}
