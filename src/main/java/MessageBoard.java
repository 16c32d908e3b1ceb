/*
 * Shows incoming chat lines, which onPacket or setMessages load in batches into a queue. onTick
 * moves one queued message at a time into visibleSlots, with the newest at index 0, and paint
 * draws them upward from the bottom edge. After construction both arrays hold 14 slots, and a slot
 * with null lines ends the shown list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MessageBoard extends Screen {
	public static byte slotCount = 14;
	private MessageSlot[] visibleSlots = new MessageSlot[slotCount];
	/**
	 * A queued message moves in only after more than 400 ms have built up in elapsedTime.
	 */
	private long scrollInterval = 400L;
	private long elapsedTime = 0L;
	private MessageSlot[] queuedSlots = new MessageSlot[slotCount];
	private byte queuedCount = 0;
	public static boolean expanded = false;

	public MessageBoard() {
		this.initSlots();
	}

	public void initSlots() {
		for (byte i = 0; i < slotCount; ++i) {
			this.visibleSlots[i] = new MessageSlot();
			this.queuedSlots[i] = new MessageSlot();
		}

	}

	public void onKey(int keyCode) {
		// 35 and 42 are the MIDP '#' and '*' key codes; the -57 that a chat ComposeForm reports is
		// ignored here.
		if (keyCode == 35) {
			_MIDlet.showScreen(new ComposeForm(this, 5, "\u6240\u6709\u4eba"));
		} else if (keyCode == 42) {
			expanded = !expanded;
			this.refresh();
		} else if (keyCode == -55) {
			this.refresh();
		}

	}

	public void paint(Graphics g) {
		byte row = 0; //距离屏幕底部的行数
		byte limit = slotCount; //最多显示条数
		if (expanded) {
			//为展现所有文字渲染背景
			UiHelper.tileImage(g, UiHelper.bgImage, 0, 0, 176, 208);
			g.setClip(0, 8, 176, 208);
		} else {
			// Collapsed view fits three rows: row 1 is drawn at y 192 and row 3 at y 164, the top
			// of the clip.
			limit = 3;
			if (GameData.onSeaMap) {
				g.drawImage(UiHelper.bgImage, 0, 160, 20);
			}
			g.setClip(0, 164, 176, 50);
		}

		// Every slot drawn has at least one line, so 14 slots always lift row to the limit and i
		// stays inside the array.
		for (byte i = 0; row < limit && this.visibleSlots[i].lines != null;
				++i) {
			int count = this.visibleSlots[i].lines.length;
			if (count == 0) {
				break;
			}
			for (byte line = 0; line < count; ++line) {
				++row;
				int color = 0xFFFFFF;
				switch (this.visibleSlots[i].kind) {
				case 0:
					color = 0xF2FF7C;
					break;
				case 1:
					color = 0x5BF300;
					break;
				case 2:
					color = 0x1EFFE9;
					break;
				case 5:
					color = 0xFFA834;
					break;
				}
				g.setColor(color);
				// Lines are taken last-first, so a wrapped message reads top to bottom; rows past
				// the limit fall outside the clip.
				g.drawString(this.visibleSlots[i].lines[count - line - 1], 3,
						206 - 14 * row, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(0, 0, 176, 208);
	}

	public void onTick(long elapsedMs) {
		if (queuedCount > 0) {
			if (this.elapsedTime > this.scrollInterval) {
				this.elapsedTime = 0L;
				// Shifting right drops the oldest visible slot, at index 13.
				System.arraycopy(this.visibleSlots, 0, this.visibleSlots, 1,
						slotCount - 1);
				this.visibleSlots[0] = this.queuedSlots[0];
				this.queuedCount--;
				System.arraycopy(this.queuedSlots, 1, this.queuedSlots, 0,
						this.queuedCount);
				this.refresh();
			} else {
				this.elapsedTime += elapsedMs;
			}
		}
	}

	public void onPacket(short packetType, DataInputStream dis) {
		try {
			// A new batch replaces whatever was still queued; the count is capped at 14.
			queuedCount = dis.readByte();
			this.queuedCount = (byte) Math.min(slotCount, this.queuedCount);
			for (byte i = 0; i < this.queuedCount; ++i) {
				// Fresh slots keep the objects already moved into visibleSlots from being
				// overwritten.
				queuedSlots[i] = new MessageSlot();
				queuedSlots[i].lines = UiHelper
						.wrapText(dis.readUTF(), 170);
				queuedSlots[i].kind = dis.readByte();
			}
		} catch (Exception e) {
			this.queuedCount = 0;
			e.printStackTrace();
		}
	}

	public void setMessages(String[] messages) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(messages.length);
			for (byte i = 0; i < messages.length; ++i) {
				dos.writeUTF(messages[i]);
				// Local messages go through the same queue with kind 5, which paint draws in
				// orange.
				dos.writeByte((byte) 5);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.onPacket((short) 0, new DataInputStream(
				new ByteArrayInputStream(baos.toByteArray())));
	}
}
