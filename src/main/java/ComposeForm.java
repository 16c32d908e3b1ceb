/*
 * Builds a MIDP form for one of six outgoing actions chosen by mode. When Send is pressed it
 * checks the typed fields and encodes them into a packet handed to PacketDispatcher.send. The
 * constructor creates only the fields its mode needs, so the others stay null and commandAction
 * reads only the fields of its own mode. A failed check puts a message in GameData.statusText
 * instead of sending. Either way the owner screen gets a result code through onKey, and every
 * command returns the display to the MIDlet's canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ComposeForm extends Form implements CommandListener {
	//道具名称
	private StringItem itemLabel;
	//标题
	private TextField subjectField;
	//收件人、昵称
	private TextField recipientField;
	//内容、金币数量、收费
	private TextField contentField;
	private Command sendCommand;
	private Command cancelCommand;
	/**
	 * Screen that gets the outcome code from commandAction through onKey: -56 when a check fails,
	 * -55 after a packet is built in modes 0 to 4, and -57 in mode 5.
	 */
	private Screen owner;
	//0:信件 1:公告 2:金币 3:求婚 4:道具 5:留言
	private static final String[] titles = new String[] { "\u5199\u4fe1",
			"\u5199\u516c\u544a", "\u53d1\u91d1\u5e01", "\u6c42\u5a5a",
			"\u53d1\u9053\u5177", "\u53d1\u8a00" };
	/**
	 * Fixed at construction, it picks both the fields laid out and the packet commandAction
	 * builds; it must be 0 to 5 because it indexes titles.
	 */
	private int mode;

	/**
	 * 构造函数
	 * @param owner 源界面
	 * @param mode 类型
	 * @param defaultText 默认收件人、昵称或道具名称
	 */
	public ComposeForm(Screen owner, int mode, String defaultText) {
		// titles[mode] is read before anything else, so a mode outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException here.
		super(titles[mode]);
		this.owner = owner;
		this.mode = mode;
		// 信件
		if (mode == 0) {
			this.recipientField = new TextField("\u6536\u4ef6\u4eba:",
					defaultText, 8, TextField.ANY);
			// Constraint 0 is TextField.ANY; titles are capped at 8 characters and contents at 30.
			this.subjectField = new TextField("\u6807\u9898:", "", 8, 0);
			this.contentField = new TextField("\u5185\u5bb9:", "", 30,
					TextField.ANY);
			this.append(this.recipientField);
			this.append(this.subjectField);
			this.append(this.contentField);
		} else if (mode == 1) {
			// 公告
			this.subjectField = new TextField("\u6807\u9898:", "", 8, 0);
			this.contentField = new TextField("\u5185\u5bb9:", "", 30,
					TextField.ANY);
			this.append(this.subjectField);
			this.append(this.contentField);
		} else if (mode == 2) {
			// 金币
			this.recipientField = new TextField("\u6536\u4ef6\u4eba:",
					defaultText, 8, TextField.ANY);
			this.contentField = new TextField("\u6570\u91cf:", "", 8,
					TextField.NUMERIC);
			this.append(this.recipientField);
			this.append(this.contentField);
		} else if (mode == 3) {
			// 求婚
			this.recipientField = new TextField("\u6536\u4ef6\u4eba:",
					defaultText, 8, TextField.ANY);
			this.append(this.recipientField);
		} else if (mode == 4) {
			// 道具
			this.itemLabel = new StringItem("\u9053\u5177:", defaultText);
			this.recipientField = new TextField("\u6536\u4ef6\u4eba:", "", 8,
					TextField.ANY);
			this.contentField = new TextField("\u6536\u8d39:", "", 8,
					TextField.NUMERIC);
			this.append(this.itemLabel);
			this.append(this.recipientField);
			this.append(this.contentField);
		} else if (mode == 5) {
			// 留言
			this.recipientField = new TextField("\u6635\u79f0:", defaultText,
					8, TextField.ANY);
			this.contentField = new TextField("\u5185\u5bb9:", "", 30,
					TextField.ANY);
			this.append(this.recipientField);
			this.append(this.contentField);
		}

		this.sendCommand = new Command("\u53d1\u9001", Command.SCREEN, 2);
		this.cancelCommand = new Command("\u53d6\u6d88", Command.SCREEN, 2);
		this.addCommand(this.sendCommand);
		this.addCommand(this.cancelCommand);
		// The form is its own listener, so both commands arrive at commandAction below.
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable screen) {
		if (command == this.sendCommand) {
			// Stays -56 unless every check of the mode passes; each case reports it to the owner
			// whether or not anything was sent.
			int keyCode = -56;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			switch (mode) {
			//信件
			case 0:
				if (this.recipientField.size() == 0) {
					GameData.statusText = "\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u7a7a";
				} else if (this.subjectField.size() == 0) {
					GameData.statusText = "\u4fe1\u4ef6\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a";
				} else if (this.contentField.size() == 0) {
					GameData.statusText = "\u4fe1\u4ef6\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a";
				} else {
					// Set before the packet is written, so the owner still gets -55 if writing
					// throws IOException.
					keyCode = -55;
					try {
						// Each packet is a type short followed by its fields, with newlines
						// flattened to spaces, and is handed to PacketDispatcher.send.
						dos.writeShort(55);
						dos.writeUTF(UiHelper.capitalize(this.recipientField
								.getString().replace('\n', ' ')));
						dos.writeUTF(this.subjectField.getString().replace('\n',
								' '));
						dos.writeUTF(this.contentField.getString().replace('\n',
								' '));
						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.owner.onKey(keyCode);
				break;
			//公告
			case 1:
				if (this.subjectField.size() == 0) {
					GameData.statusText = "\u516c\u544a\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a";
				} else if (this.contentField.size() == 0) {
					GameData.statusText = "\u516c\u544a\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a";
				} else {
					keyCode = -55;
					try {
						dos.writeShort(57);
						dos.writeUTF(this.subjectField.getString().replace('\n',
								' '));
						dos.writeUTF(this.contentField.getString().replace('\n',
								' '));
						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				this.owner.onKey(keyCode);
				break;
			//金币
			case 2:
				// An empty amount is refused as not positive.
				int coinCount = this.contentField.size() == 0 ? -1 : Integer.parseInt(this.contentField.getString());
				if (this.recipientField.size() == 0) {
					GameData.statusText = "\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u7a7a";
				} else if (coinCount < 0) {
					GameData.statusText = "\u53d1\u9001\u7684\u91d1\u5e01\u5fc5\u987b\u662f\u6b63\u6570";
				} else if (coinCount > GameData.gameState.gold) {
					GameData.statusText = "\u53d1\u9001\u7684\u91d1\u5e01\u4e0d\u80fd\u8d85\u8fc7\u4f60\u7684\u8d22\u4ea7";
				} else {
					keyCode = -55;
					try {
						dos.writeShort(58);
						dos.writeUTF(UiHelper.capitalize(this.recipientField
								.getString().replace('\n', ' ')));
						dos.write(VarIntCodec.encodeInt(coinCount));
						// The amount is kept in GameData.pendingGold just before the packet goes
						// out.
						GameData.pendingGold = coinCount;
						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				this.owner.onKey(keyCode);
				break;
			//求婚
			case 3:
				if (this.recipientField.size() == 0) {
					GameData.statusText = "\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u7a7a";
				} else if (GameData.gameState.gold < 100000) {
					GameData.statusText = "\u6c42\u5a5a\u4fe1\u9700\u8981100000\u91d1\u5e01\u624b\u7eed\u8d39\uff0c\u4f60\u73b0\u5728\u4f59\u989d\u4e0d\u8db3";
				} else if (this.recipientField.getString().equals(GameData.gameState.playerName)) {
					GameData.statusText = "\u4e0d\u80fd\u5411\u81ea\u5df1\u6c42\u5a5a";
				} else {
					keyCode = -55;
					try {
						dos.writeShort(50);
						dos.writeUTF(UiHelper.capitalize(this.recipientField
								.getString().replace('\n', ' ')));
						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				this.owner.onKey(keyCode);
				break;
			//道具
			case 4:
				if (this.recipientField.size() == 0) {
					GameData.statusText = "\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u7a7a";
				} else {
					keyCode = -55;
					try {
						dos.writeShort(59);
						dos.writeUTF(UiHelper.capitalize(this.recipientField
								.getString().replace('\n', ' ')));
						// The item sent is GameData.selectedTarget.itemId, not anything typed on
						// this form.
						dos.write(VarIntCodec.encodeInt(GameData.selectedTarget.itemId));
						String itemValue = this.contentField.getString();
						// A blank fee field is encoded as 0.
						if (itemValue == null || itemValue.length() == 0) {
							dos.write(VarIntCodec.encodeInt(0));
						} else {
							dos.write(VarIntCodec
									.encodeInt(Integer.parseInt(itemValue)));
						}

						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				this.owner.onKey(keyCode);
				break;
			//留言、聊天
			case 5:
				// Newlines are flattened before the checks, so the duplicate test compares the
				// same text that would be sent.
				String msg = this.contentField.getString().replace('\n', ' ');
				if (this.contentField.size() == 0) {
					GameData.statusText = "\u4e0d\u80fd\u53d1\u5e03\u7a7a\u4fe1\u606f";
				} else if (System.currentTimeMillis()
						- GameData.startTime < 1500 * 10L) {
					GameData.statusText = "\u4f60\u53d1\u8a00\u9891\u7387\u8fc7\u5feb";
				} else if (msg.equals(GameData.lastChatText)) {
					GameData.statusText = "\u4e0d\u80fd\u91cd\u590d\u53d1\u8a00";
				} else {
					// History and timestamp are updated before the packet is written, so a post
					// whose writing fails still counts for the rate and duplicate checks.
					GameData.lastChatText = msg;
					GameData.startTime = System.currentTimeMillis();

					keyCode = -57;
					try {
						dos.writeShort(100);
						String targetName = UiHelper.capitalize(this.recipientField
								.getString().replace('\n', ' '));
						// The fixed default name that MessageBoard supplies becomes an empty
						// target string in the packet.
						if (targetName == null || targetName.equals("\u6240\u6709\u4eba")) {
							targetName = "";
						}

						dos.writeUTF(targetName);
						dos.writeUTF(msg);
						PacketDispatcher.send(baos.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				this.owner.onKey(keyCode);
			}
		}

		// Reached for Send and Cancel alike, so the form closes after every command, including a
		// Send whose checks failed.
		_MIDlet midlet = _MIDlet.instance;
		_MIDlet.showScreen(midlet.canvas);
	}
}
