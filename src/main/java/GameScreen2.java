/*
 * Drives a port screen where the player sails out, hires or dismisses sailors, buys or clears
 * supplies and works for gold. Key presses from onKey move through a state machine held in state,
 * cursor and itemCount: the six-item main menu, a digit picker whose digits live in counts and are
 * capped by maxCount, and two-button confirm dialogs, while showMessage lays a message over
 * whatever paint would otherwise draw. Each confirmed action marks the display active, builds a
 * packet whose first short is an action code and hands it to PacketDispatcher. onPacket routes
 * replies by the same codes, updates GameData.gameState, mostly returns to the main menu and
 * clears the active flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends Screen {

    /**
     * Owning panel, used here to switch panels, set the busy flag and compute free hold space.
     */
    private GamePanel display;

    // 信息内容
    private String message;

    // 界面状态: 0 主菜单, 2/3/5 数字输入, 6/11/12/13 确认对话
    private int state = 0;

    // 当前菜单的项目个数
    private int itemCount = 0;

    // 当前选中项目
    private byte cursor = 0;

    // 用于数字选择

	private byte[] counts; 				// 选择的数字串
	/**
	 * Upper bound the digit picker accepts; digit edits that would push the number past it are
	 * undone or replaced.
	 */
	private int maxCount; 	// 最大数值
	/**
	 * Supply quantity last computed by sendBuy and written into its packet.
	 */
	private int amount;

    // 上一次打工的时间,两次打工间隔需超过15s
    private long lastTime = System.currentTimeMillis();
     
    // 是否显示信息对话框
    private boolean showMessage = false;

	/**
	 * Loads NPC image 2 for the dialog panels, then starts on the six-item main menu with the
	 * cursor on the first item.
	 */
	public GameScreen2(GamePanel display) {
		this.display = display;
		GameData.loadNpcImage(2);
		// 初始化屏幕状态
		resetState(0, 6);
		refresh();
	}

	public void onKey(int key) {
		// While a message overlay is up, any key only closes it and repaints; the key is not
		// passed on to the menu, picker or dialog.
		if (showMessage) {// 对话框显示的情况,选择任意按键关闭
			showMessage = false;
			message = null;
			refresh();
			return;
		}
		// 转换按键
		switch (GameScreen.toCommandType(key)) {
		case 1: // 上
			switch (state) {
			// 输入状态,改变数值
			case 2:
			case 3:
			case 5: {
				// Raises the digit under the cursor; if the whole number then exceeds maxCount the
				// step is undone, so with maxCount 35 and digits 3,5 at cursor 0 the 4 gives 45
				// and reverts to 3. Wrapping from 9 to 0 only lowers the value, so it needs no
				// check.
				if (counts[cursor] < 9) {
					counts[cursor]++;
					// 超出处理
					if (UiHelper.bytesToInt(counts) > maxCount) {
						counts[cursor]--;
					}
				} else {
					counts[cursor] = 0;
				}
				break;
			}
				// 查看菜单项
			default:
				// Moves up the list and wraps from the first item to the last, itemCount - 1.
				cursor = (byte) ((cursor > 0) ? cursor - 1 : itemCount - 1);
				break;
			}
			break;
		case 2: // 下
			switch (state) {
			// 输入状态,改变数值
			case 2:
			case 3:
			case 5: {
				// Lowers the digit; 0 wraps to 9, and if that passes maxCount the digit stays 0,
				// e.g. maxCount 35 with digits 0,5 at cursor 0 gives 95, so it falls back to 0.
				if (counts[cursor] > 0) {
					counts[cursor]--;
				} else {
					counts[cursor] = 9;
					// 超出处理
					if (UiHelper.bytesToInt(counts) > maxCount) {
						counts[cursor] = 0;
					}
				}
				break;
			}
				// 查看菜单项
			default:
				cursor = (byte) ((cursor < itemCount - 1) ? cursor + 1 : 0);
				break;
			}
			break;
		case 3: // 左
			switch (state) {
			// 输入状态,移动光标,已在最左端时取最大值
			case 2:
			case 3:
			case 5: {
				if (cursor > 0) {
					cursor--;
				} else {
					// Pressing left on the leftmost digit fills the picker with maxCount, the
					// largest allowed value.
					counts = UiHelper.intToBytes(maxCount, itemCount);
				}
				break;
			}

			default:
				break;
			}
			break;
		case 4: // 右
			switch (state) {
			// 输入状态,移动光标,已在最右端时清零
			case 2:
			case 3:
			case 5: {
				if (cursor < itemCount - 1) {
					cursor++;
				} else {
					// Pressing right on the rightmost digit sets every digit to zero.
					counts = UiHelper.intToBytes(0, itemCount);
				}
				break;
			}
			default:
				break;
			}
			break;
		case 5:
			switch (state) {
			// 主菜单
			case 0: {
				handleMenu();
				break;
			}
				// 选择状态,按确定生成功能包
			case 2: {
				// 大于0 才会执行请求
				if (UiHelper.bytesToInt(counts) > 0) {
					sendHire();
				} else {
					// 离开状态
					resetState(0, 6);
				}
				break;
			}
			case 3: {
				// 大于0 才会执行请求
				if (UiHelper.bytesToInt(counts) > 0) {
					sendBuy();
				} else {
					// 离开该状态
					resetState(0, 6);
				}
				break;
			}
			case 5: {
				// 大于0 才会执行请求
				if (UiHelper.bytesToInt(counts) > 0) {
					sendDismiss();
				} else {
					// 离开该状态
					resetState(0, 6);
				}
				break;
			}
			case 6:
				// In confirm dialogs cursor 0 is the confirm button and 1 is cancel, matching the
				// two entries set by resetState with itemCount 2.
				switch (cursor) {
				case 0: {
					sendClearSupply();
					break;
				}
				case 1: {
					resetState(0, 6);
					break;
				}
				}
				break;
			case 11:
				switch (cursor) {
				case 0: {
					sendSail();
					break;
				}
				case 1: {
					resetState(0, 6);
					break;
				}
				}
				break;
			case 12:
				switch (cursor) {
				case 0: {
					// Resets to the menu before startHire so that, if hiring is refused with a
					// message, the screen falls back to state 0; on success startHire switches to
					// the picker itself.
					resetState(0, 6);
					startHire();
					break;
				}
				case 1: {
					resetState(0, 6);
					break;
				}
				}
				break;
			case 13:
				switch (cursor) {
				case 0: {
					// Same order as above: menu first, then startSupply overrides it with the
					// supply picker when supplies fit.
					resetState(0, 6);
					startSupply();
					break;
				}
				case 1: {
					resetState(0, 6);
					break;
				}
				}
				break;
			default:
				break;
			}
			break;
		case 6: { // 返回
			switch (state) {
			case 0: {
				// Back from the main menu leaves this screen for panel 0; from any other state it
				// returns to the main menu.
				display.switchPanel(0);
				break;
			}
			default: {
				resetState(0, 6);
				break;
			}
			}
			break;
		}
		default:
			break;
		}
		// Repaints after every key, whether or not it changed anything.
		refresh();
	}

    public void paint(Graphics g) {
	g.setColor(0xFFFFFF);
		// 显示信息对话框
		if (showMessage) {
			// 画信息板
			UiHelper.drawInfoPanel(g, GameData.npcImage,
					message);
		} else {
			// Without an overlay the view follows state: the menu with the ship status, a confirm
			// dialog with the shared button labels, or the message with the digit picker.
			switch (state) {
			 // 主界面
			 case 0: {
			 // 画上方的分割线
			 UiHelper.drawHeaderBorder(g);
			 // 画主菜单
			 UiHelper.drawOptionList(g, menuItems, cursor);
			 // 画状态
			 this.drawStatus(g);
			 break;
			 }
			case 6:
			case 11:
			case 12:
			case 13: {
				UiHelper.drawInfoPanel(g, GameData.npcImage,
						message);
				UiHelper.drawVerticalList(g, GameData.buttonLabels, cursor);
				break;
			}
			case 2:
			case 3:
			case 5: {
				// 信息板
				UiHelper.drawInfoPanel(g, GameData.npcImage, message);
				// 选数字
				UiHelper.drawNumberPicker(g, counts, cursor);
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Every state change puts cursor back to 0, meaning the first menu item, the confirm button or
	 * the leftmost digit; counts and message are kept as they are.
	 */
	private void resetState(int state, int itemCount) {
		this.state = state;
		this.itemCount = itemCount;
		this.cursor = 0;
	}

	/**
	 * Routes a server reply by its action code; each code matches the short written by one send
	 * method here, plus 5 for a status update carrying supplies and sailors. Unknown codes are
	 * ignored but still repaint.
	 */
	public void onPacket(short action, DataInputStream in) {
		switch (action) {
		case 5: {
			handleStatus(in);
			break;
		}
		case 64: {
			handleVoyageResult(in);
			break;
		}
		case 62: {
			handleBuyResult(in);
			break;
		}
		case 63: {
			handleHireResult(in);
			break;
		}
		case 61: {
			handleSupplyResult(in);
			break;
		}
		case 98: {
			handleClearResult(in);
			break;
		}
		case 79: {
			handleWages(in);
			break;
		}
		}
		refresh();
	}

    private void drawStatus(Graphics g) {
            g.setColor(0xFFFFFF);
            // Clips to the full 176 by 208 drawing area before writing the status text.
            g.setClip(0, 0, 176, 208);
            g.drawString(GameData.ship.text, 22, 11, Graphics.TOP | Graphics.LEFT);
            // 画货
            int gooodscount = 0;
            // Total goods is the sum of cost over all entries in GameData.cargo.
            for(byte i=0;i<GameData.cargo.length;i++){
			// Adds each cargo slot's quantity to the total shown after 货×.
			BuildingSlot temp = GameData.cargo[i];
			gooodscount = temp.quantity+gooodscount;
            }
            g.drawString("货×"+gooodscount,22, 25, Graphics.TOP | Graphics.LEFT);
            // 画人
            g.drawString("人", 126, 11, Graphics.TOP
                            | Graphics.LEFT);
            // 画粮食
            g.drawString("粮", 126, 25, Graphics.TOP
                            | Graphics.LEFT);

            int temp = GameData.gameState.sailors;// 水手数量
            // Right-aligns the number against x 172 by subtracting its drawn width, so a value
            // whose text is 18 pixels wide starts at x 154.
            g.drawString(""+temp,172 - g.getFont().stringWidth(temp+""), 11,Graphics.TOP | Graphics.LEFT);
            temp = GameData.gameState.supplies;// 补给数量
            g.drawString(""+temp,172 - g.getFont().stringWidth(temp+""), 25,Graphics.TOP | Graphics.LEFT);
   }



    // 主菜单
    private String[] menuItems = { "出　　海", // :航行
            "招募水手", // :水手不足的时候无法航行
            "补　　给", // :补给不足1天航程时也无法航行
            "打　　工", // :打工可以获得金钱
            "解雇水手", // :解雇船员
            "清空补给", // :清空当前船上的补给
    };

    // 执行主菜单项
    private void handleMenu() {
            switch (cursor) {
            case 0: { // 出海
                    checkSail();
                    break;
            }
            case 1: { // " 招募水手"
                    startHire();
                    break;
            }
            case 2: { // 补给
                    startSupply();
                    break;
            }
            case 3: { // 打工
                    final long current = System.currentTimeMillis();
                    // Work is allowed only when more than 15000 ms have passed since lastTime;
                    // since lastTime starts at construction, working within 15 seconds of opening
                    // this screen is refused too.
                    if (current - lastTime > 15000) {
                            sendRest();
                    } else {
                            // 如果操作频繁，则给出对话框提示
                            message = "你太累了，需要休息！";
                            showMessage = true;
                    }
                    break;
            }
            case 4: { // 解雇水手,要选择解雇人数
                    if (GameData.gameState.sailors > 0) {
                            // The dismiss picker is capped at and preset to the current crew, so
                            // 120 sailors gives three digits showing 1,2,0.
                            maxCount = GameData.gameState.sailors;
                            itemCount = (byte) Integer.toString(maxCount).length();
                            counts = UiHelper.intToBytes(GameData.gameState.sailors, itemCount);
                            message = "请选择解雇船员数";
                            this.resetState(5, itemCount);
                    } else {
                            // 船上没有水手
                            message = "船上没有水手";
                            showMessage = true;
                    }
                    break;
            }
            case 5: { // 清空补给,
                    if (GameData.gameState.supplies > 0) {
                            message = "你确定清空补给吗？";
                            // Opens the clear-supplies confirm dialog with two buttons.
                            resetState(6, 2);
                    } else {
                            // 你现在没有补给
                            message = "你现在没有补给";
                            showMessage = true;
                    }
                    break;
            }

            default:
                    break;
            }
    }


    


    /**
     * Reads supplies then sailors with VarIntCodec, in that order; setActive(false) sits outside
     * the try so the busy flag clears even when reading fails.
     */
    private void handleStatus(DataInputStream in) {
            try {
                    // 补给数量
                    final int food = VarIntCodec.readInt(in);
                    GameData.gameState.supplies = food;

                    // 水手数量
                    final int seamen = VarIntCodec.readInt(in);
                    GameData.gameState.sailors = seamen;
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 出海
    private void checkSail() {
            // Crew below minCrew is checked first and offers hiring through state 12; only after
            // it does the supply check divide by sailors.
            if (GameData.gameState.sailors < GameData.ship.minCrew) {
                    message = "船长，水手不够，先招够水手再出海吧";
                    this.resetState(12, 2);
            } else if (GameData.ship.shipId != 0
                            && GameData.gameState.supplies * 10
                                            / GameData.gameState.sailors < 1) {
                    // Days of sailing = supplies * 10 / sailors. Below 1 day, supplying is
                    // offered (state 13).
                    message = "补给品不够，咱们先补充给养再出海吧";
                    this.resetState(13, 2);
            } else {
                    // Starts from the number of cannons installed, 0 when cannons is null.
                    byte cannonNum = (byte) (GameData.gameState.cannons == null ? 0
                                    : GameData.gameState.cannons.length); // 可操作火炮数量
                    final int navNum; // 可航行天数
                    // When ship.shipId is 0, the values are fixed at 1 cannon and 90 days.
                    if (GameData.ship.shipId == 0) {
                            cannonNum = 1;
                            navNum = 90;
                    } else {
                            // Sailors beyond the minimum, divided by gunners, give cannons that
                            // can be manned. For example (50 - 20) / 10 = 3, which is then capped
                            // at the length of cannons.
                            final byte shipCap = (byte) ((GameData.gameState.sailors - GameData.ship.minCrew)
                                                    / GameData.ship.gunners); // 船舶能力,能操作几个炮
                            if (shipCap < cannonNum) {
                                    cannonNum = shipCap;
                            }
                            // Whole days of sailing, e.g. 30 supplies and 50 sailors give 300 / 50
                            // = 6.
                            navNum = (GameData.gameState.supplies * 10
                                                    / GameData.gameState.sailors);
                    }
                    message = "可操作" + cannonNum
                                    + "门炮、航行" + navNum + "天";
                    // Shows cannons and days in the sail confirm dialog, state 11.
                    this.resetState(11, 2);
            }
    }

    // 显示需要招募的水手数量菜单
    private void startHire() {
            if (GameData.ship.shipId != 0) {
                    // 可以招募的水手数量
                    maxCount = this.display.computeFreeSpace();
                    if (maxCount < 10) {
                            message = "你船上的空仓太少";
                            showMessage = true;
                    } else {
                            // 初始化counts
                            itemCount = (byte) Integer.toString(maxCount).length();
                            counts = UiHelper.intToBytes(0, itemCount);
                            message = "请选择招聘船员数";
                            this.resetState(2, itemCount);
                    }
            } else {
                    // 你的船上不需要水手
                    message = "你的船上不需要水手";
                    showMessage = true;
            }
    }

    // 显示补给天数选择
    private void startSupply() {
            if (GameData.gameState.sailors > 0) {
                    // 空仓可装下的最大补给天数
                    maxCount = this.display.computeFreeSpace() * 10 / GameData.gameState.sailors;
                    if (maxCount > 0) {
                            itemCount = (byte) Integer.toString(maxCount).length();
                            counts = UiHelper.intToBytes(maxCount, itemCount);
                            message = "请选择补给天数";
                            this.resetState(3, itemCount);
                    } else {
                            message = "船上空仓太少，放不下补给！";
                            showMessage = true;
                    }
            } else {
                    message = "你现在不需要补给";
                    showMessage = true;
            }
    }

    // 获得打工的工资
    private void handleWages(DataInputStream in) {
            try {
                    int salary = VarIntCodec.readInt(in);
                    // The salary is added to gold locally, even when it is 0.
                    GameData.gameState.gold = GameData.gameState.gold
                                    + salary;
                    if (salary == 0) {
                            message = "你的运气不好，老板一分钱都没有给你";
                            showMessage = true;
                    } else {
                            // 辛勤工作一天,赚得金币XXX
                            message = "辛勤工作一天,赚得金币" + salary;
                            showMessage = true;
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 出海请求的应答
    private void handleVoyageResult(DataInputStream in) {
            try {
                    // First byte is the result: 0 is followed by city id and x, y position read
                    // with VarIntCodec and switches the scene to a new RegisterScreen; 49 and any
                    // other code only show a message.
                    switch (in.readByte()) {
                    case 0: {
                            GameData.gameState.cityId = VarIntCodec.readInt(in);
                            GameData.gameState.posX = VarIntCodec.readInt(in);
                            GameData.gameState.posY = VarIntCodec.readInt(in);
                            GameScreen.setScene(new RegisterScreen());
                            break;
                    }
                    case 49:
                            // 你不擅长驾驶这条舰船
                            message = "你不擅长驾驶这条舰船";
                            showMessage = true;
                            break;
                    default:
                            // 再多带些水手和补给吧！
                            message = "再多带些水手和补给吧！";
                            showMessage = true;
                            break;
                    }
                    // Returns to the main menu whatever the result was.
                    resetState(0, 6);
                    refresh();
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    private void sendSail() {
	    // Marks the display busy before sending; the matching reply handler clears it.
	    this.display.setActive(true);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(baos);
	    try {
	            // The sail request carries only its action code, no payload.
	            out.writeShort(64);
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	    PacketDispatcher.send(baos.toByteArray());
    }

    // 点确定后发出打工数据包
    private void sendRest() {
            this.display.setActive(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                    out.writeShort(79);
            } catch (IOException e) {
                    e.printStackTrace();
            }
            PacketDispatcher.send(baos.toByteArray());
            // lastTime is set when the request is sent, not when wages arrive, so the 15 second
            // wait counts from the press.
            lastTime = System.currentTimeMillis(); // 记录打工时间
    }

    // 解雇水手的应答,不显示信息
    private void handleHireResult(DataInputStream in) {
            try {
                    // Reply to the dismiss request, code 63: on 0 it reads new sailors then gold;
                    // other codes change nothing and show no message.
                    final byte answer = in.readByte();
                    if (answer == 0) {
                            GameData.gameState.sailors = VarIntCodec.readInt(in);
                            GameData.gameState.gold = VarIntCodec.readInt(in);
                    }
                    this.resetState(0, 6);
                    refresh();
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 招募水手的应答
    private void handleBuyResult(DataInputStream in) {
            try {
                    // Reply to the hire request, code 62: 0 carries new sailors and gold, 6 means
                    // too little gold, any other code too little hold space.
                    switch (in.readByte()) {
                    case 0:
                            GameData.gameState.sailors = VarIntCodec.readInt(in);
                            GameData.gameState.gold = VarIntCodec.readInt(in);
                            // 你花费了XXX,现在船上水手数为XXXX
                            message = "你花费了" + (UiHelper.bytesToInt(counts) *
                            				GameData.defaultCounts[GameData.gameState.job])
                                            + "，现在船上水手数为" + GameData.gameState.sailors;
                            // The message prices the hire as the picked number still held in
                            // counts times the defaultCounts entry for gameState.job, rather than
                            // reading a cost from the reply.
                            showMessage = true;
                            break;
                    case 6:
                            // 抱歉，你的钱不够！
                            message = "抱歉，你的钱不够！";
                            showMessage = true;
                            break;
                    default:
                            // 抱歉，你的仓位不够！
                            message = "抱歉，你的仓位不够！";
                            showMessage = true;
                            break;
                    }
                    this.resetState(0, 6);
                    refresh();
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 点确定后发出雇佣水手数据包
    private void sendHire() {
            this.display.setActive(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                    out.writeShort(62);
                    // Appends the picked sailor count, encoded by VarIntCodec, after the action
                    // code.
                    out.write(VarIntCodec.encodeInt(UiHelper.bytesToInt(counts)));
            } catch (IOException e) {
                    e.printStackTrace();
            }
            PacketDispatcher.send(baos.toByteArray());
    }

    // 点确定后发出解雇水手数据包
    private void sendDismiss() {
            this.display.setActive(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                    out.writeShort(63);
                    // Appends the number of sailors to dismiss, encoded the same way as for
                    // hiring.
                    out.write(VarIntCodec.encodeInt(UiHelper.bytesToInt(counts)));
            } catch (IOException e) {
                    e.printStackTrace();
            }
            PacketDispatcher.send(baos.toByteArray());
    }

    // 补给请求的应答
    private void handleSupplyResult(DataInputStream in) {
            try {
                    // Reply to the supply request, code 61: 0 carries new supplies and gold; 6 and
                    // other codes give the same two refusals as hiring.
                    switch (in.readByte()) {
                    case 0:
                            GameData.gameState.supplies = VarIntCodec.readInt(in);
                            GameData.gameState.gold = VarIntCodec.readInt(in);
                            // 已装上您的补给,船上已有XXXX仓补给
                            message = "已装上您的补给，船上已有"
                                            + GameData.gameState.supplies + "仓补给";
                            showMessage = true;
                            break;
                    case 6:
                            // 抱歉，你的钱不够！
                            message = "抱歉，你的钱不够！";
                            showMessage = true;
                            break;
                    default:
                            // 抱歉，你的仓位不够！
                            message = "抱歉，你的仓位不够！";
                            showMessage = true;
                            break;
                    }
                    this.resetState(0, 6);
                    refresh();
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 清空补给请求的应答
    private void handleClearResult(DataInputStream in) {
            try {
                    // Only a 0 result sets supplies to 0 locally; the message shows either way.
                    if (in.readByte() == 0) {
                            // 补给已经清空
                            message = "补给已经清空";
                            GameData.gameState.supplies = 0;
                    } else {
                            // 清空补给失败
                            message = "清空补给失败";
                    }
                    showMessage = true;
                    this.resetState(0, 6);
            } catch (Exception e) {
                    e.printStackTrace();
            }
            this.display.setActive(false);
    }

    // 点确定后发出清空补给数据包
    private void sendClearSupply() {
            this.display.setActive(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                    out.writeShort(98);
            } catch (IOException e) {
                    e.printStackTrace();
            }
            PacketDispatcher.send(baos.toByteArray());
    }

    // 点确定后发出补给数据包
    private void sendBuy() {
            this.display.setActive(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                    out.writeShort(61);
                    // 补给数量,按每10名水手一份向上取整
                    if(UiHelper.bytesToInt(counts)*GameData.gameState.sailors%10 == 0){
                    amount = UiHelper.bytesToInt(counts)*GameData.gameState.sailors/10;
                    }else{
                    amount = UiHelper.bytesToInt(counts)*GameData.gameState.sailors/10 + 1;
                    }
                    // Sends the unit count, not the days, encoded by VarIntCodec.
                    out.write(VarIntCodec.encodeInt(amount));
            } catch (IOException e) {
                    e.printStackTrace();
            }
            PacketDispatcher.send(baos.toByteArray());
    }

    
}
