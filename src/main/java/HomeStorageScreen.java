/*
 * Runs the residential-area screen, where the player moves items and money between themselves and
 * a home (their own or a spouse's), buys more home slots, and queries, accepts, declines or
 * abandons a city task. The int field mode decides both how onKey reads each command and what
 * paint draws, and setMode resets the cursor and rebuilds the row arrays for the new mode. Each
 * action writes a short opcode request through PacketDispatcher and marks the game active. The
 * reply comes back through onPacket under the same opcode, and its handler updates GameData,
 * changes mode and clears the active flag. Results and errors appear as a message overlay that the
 * next key press dismisses.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class HomeStorageScreen extends Screen {
    private GamePanel game;

    /**
     * Indexed by option id: 0 is the player's home, 1 the spouse's home, and 2 is filled in the
     * constructor with the spaced name of game.cities[0], which selecting turns into a task query.
     */
    private String[] ownerLabels = new String[]{"回　　　家", "配　偶　家", ""};
    /**
     * Sub-menu rows. handleSubChoice treats cursor 0 to 4 in this order, so reordering the labels
     * changes which action runs.
     */
    private String[] menuLabels = new String[]{"取　东　西", "放　东　西", "取　　　钱", "放　　　钱", "购买包位"};

    /**
     * Items listed by the server's reply to opcode 65, one page of up to five. Each is tagged with
     * storage 1.
     */
    private Item[] bagItems;
    /**
     * Copies of the GameData.targets entries with storage 0 or 1, paged five at a time by page.
     */
    private Item[] houseItems;
    /**
     * Screen state: 0 option list, 1 sub-menu, 11 server item list, 12 local item list, 13 and 14
     * money pickers, 15 slot purchase confirm, 70 task text, 71 task yes/no prompt.
     */
    private int mode;
    private int rowCount;
    /**
     * Index of the selected row in list modes, or of the selected digit in the money pickers.
     */
    private byte cursor;
    /**
     * One entry per decimal digit of the amount being chosen. Its length equals rowCount in modes
     * 13 and 14.
     */
    private byte[] amountDigits;
    /**
     * Upper bound for the money picker: the home's money in mode 13, and the player's gold in mode
     * 14. It is capped at 9999999 so the picker never needs more than seven digits.
     */
    private int homeMoney;
    private int page;
    private int pageCount;
    /**
     * Option ids (indexes into ownerLabels) for the rows currently shown in mode 0.
     */
    private byte[] optionIds;
    private String[] rowTexts;
    private int[] rowValues;
    /**
     * Which home is being used (the option id 0 or 1). It is sent in the list, money, deposit and
     * item-move requests.
     */
    private byte owner;
    /**
     * The action byte of the last task request. onTaskReply reads it to know how to interpret the
     * server's answer.
     */
    private byte taskKind = 0;
    private String message;
    private boolean showMessage = false;
    /**
     * Task state read from the last query reply. 0 offers accept or decline, 1 offers abandon, and
     * 2 or 3 end the task flow.
     */
    private byte taskState = 0;
    private String confirmText;

    public HomeStorageScreen(GamePanel game) {
        this.game = game;
        // loadOptions runs before setMode because it computes rowCount for the option list.
        GameData.loadNpcImage(4);
        ownerLabels[2] = UiHelper.spreadChars(game.cities[0].name);
        loadOptions();
        setMode(0, this.rowCount);
        refresh();
    }

    public void onKey(int key) {
        // A visible message swallows the key: it is cleared and nothing else happens for that
        // press.
        if (this.showMessage) {
            this.showMessage = false;
            this.message = null;
            refresh();
            return;
        }

        switch(GameScreen.toCommandType(key)) {
            case 1:
                switch(this.mode) {
                    case 13:
                    case 14:
                        // Digit up wraps from 9 to 0. An increase that would push the amount above
                        // homeMoney is undone, so the picker can never exceed the available sum.
                        if (this.amountDigits[this.cursor] < 9) {
                            ++this.amountDigits[this.cursor];
                            if (UiHelper.bytesToInt(this.amountDigits) > this.homeMoney) {
                                --this.amountDigits[this.cursor];
                            }
                        } else {
                            this.amountDigits[this.cursor] = 0;
                        }
                        break;
                    default:
                        if (this.cursor > 0) {
                            --this.cursor;
                        } else {
                            // Moving up from the first row wraps to the last.
                            this.cursor = (byte)(this.rowCount - 1);
                        }
                }
                break;
            case 2:
                switch(this.mode) {
                    case 13:
                    case 14:
                        if (this.amountDigits[this.cursor] > 0) {
                            --this.amountDigits[this.cursor];
                        } else {
                            // Digit down wraps from 0 to 9. If 9 makes the amount exceed
                            // homeMoney, the digit becomes 0 instead.
                            this.amountDigits[this.cursor] = 9;
                            if (UiHelper.bytesToInt(this.amountDigits) > this.homeMoney) {
                                this.amountDigits[this.cursor] = 0;
                            }
                        }
                        break;
                    default:
                        if (this.cursor < this.rowCount - 1) {
                            ++this.cursor;
                        } else {
                            this.cursor = 0;
                        }
                }
                break;
            case 3:
                switch(this.mode) {
                    case 11:
                        if (this.page > 0) {
                            --this.page;
                            // Server-side pages are fetched again on every page change rather than
                            // cached.
                            this.sendListRequest(this.owner);
                        }
                        break;
                    case 12:
                        if (this.page > 0) {
                            --this.page;
                            // Every page before the last is full, so stepping back always shows
                            // five rows.
                            this.rowCount = 5;
                            this.rebuildRows();
                        }
                        break;
                    case 13:
                    case 14:
                        if (this.cursor > 0) {
                            --this.cursor;
                        } else {
                            // Moving left past the first digit fills the picker with the maximum
                            // amount, homeMoney.
                            this.amountDigits = UiHelper.intToBytes(this.homeMoney, this.rowCount);
                        }
                    default:
                        break;
                }
                break;
            case 4:
                switch(this.mode) {
                    case 11:
                        if (this.page < this.pageCount - 1) {
                            // The page number only advances when the current page is full (five
                            // items). Otherwise the same page is requested again.
                            if (this.bagItems.length == 5) {
                                ++this.page;
                            }
                            this.sendListRequest(this.owner);
                        }
                        break;
                    case 12:
                        if (this.page < this.pageCount - 1) {
                            ++this.page;
                            this.rowCount = 5;
                        }
                        if (this.page == this.pageCount - 1) {
                            // On the last page the row count is the remainder. For example, 12
                            // items give pageCount 3 and two rows on page 2.
                            if (this.houseItems.length % 5 == 0) {
                                this.rowCount = 5;
                            } else {
                                this.rowCount = (byte)(this.houseItems.length % 5);
                            }
                        }
                        this.rebuildRows();
                        break;
                    case 13:
                    case 14:
                        if (this.cursor < this.rowCount - 1) {
                            ++this.cursor;
                        } else {
                            // Moving right past the last digit resets the amount to zero.
                            this.amountDigits = UiHelper.intToBytes(0, this.rowCount);
                        }
                    default:
                        break;
                }
                break;
            case 5:
                switch(this.mode) {
                    case 0:
                        this.handleMainChoice();
                        break;
                    case 1:
                        this.handleSubChoice();
                        break;
                    case 11:
                        // Direction 1 moves the selected server-listed item. mode 12 below uses
                        // direction 0 with the absolute index page*5+cursor into houseItems.
                        this.sendWithdraw((byte)1, this.bagItems[this.cursor].itemId);
                        break;
                    case 12:
                        this.sendWithdraw((byte)0, this.houseItems[this.page * 5 + this.cursor].itemId);
                        break;
                    case 13:
                        this.sendDeposit((byte)1, UiHelper.bytesToInt(this.amountDigits));
                        break;
                    case 14:
                        this.sendDeposit((byte)0, UiHelper.bytesToInt(this.amountDigits));
                        break;
                    case 15:
                        // Row 0 of the confirm buttons buys the slot, and row 1 returns to the
                        // sub-menu.
                        switch(this.cursor) {
                            case 0:
                                this.sendBuySlot();
                                break;
                            case 1:
                                this.setMode(1, this.menuLabels.length);
                        }
                        break;
                    case 70:
                        // The prompt is skipped when the task flow is finished (state 2) or the
                        // last request was kind 3. The prompt opens on row 1, the second button.
                        if (this.taskState != 2 && this.taskKind != 3) {
                            this.setMode(71, 2);
                            this.cursor = 1;
                        } else {
                            this.refreshView();
                        }
                        break;
                    case 71:
                        this.handleTaskChoice();
                }
                break;
            case 6:
                switch(this.mode) {
                    case 0:
                        this.game.switchPanel(0);
                        break;
                    case 1:
                        this.loadOptions();
                        this.setMode(0, this.rowCount);
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        this.setMode(1, this.menuLabels.length);
                        break;
                    case 70:
                        if (this.taskState != 2 && this.taskKind != 3) {
                            this.setMode(71, 2);
                            this.cursor = 1;
                        } else {
                            this.refreshView();
                        }
                        break;
                    case 71:
                        // Backing out of an unanswered offer (state 0) declines it on the server.
                        if (this.taskState == 0) {
                            this.sendTaskRequest((byte)2);
                        }
                        this.refreshView();
                }
        }

        // Every key press ends with a repaint request, including the cases that send a packet.
        this.refresh();
    }

    public void paint(Graphics g) {
        g.setColor(16777215);
        // The message overlay replaces the mode's normal drawing until it is dismissed.
        if (this.showMessage) {
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
        } else {
            switch(this.mode) {
                case 0:
                    UiHelper.drawHeaderBorder(g);
                    UiHelper.drawOptionList(g, this.rowTexts, this.cursor);
                    UiHelper.drawTitleBar(g, "居　民　区");
                    break;
                case 1:
                    UiHelper.drawHeaderBorder(g);
                    UiHelper.drawOptionList(g, this.menuLabels, this.cursor);
                    UiHelper.drawTitleBar(g, "居　民　区");
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    break;
                case 11:
                case 12:
                    UiHelper.drawListWithNumbers(g, this.rowTexts, this.rowValues, this.page, this.pageCount, this.cursor);
                    UiHelper.drawTitleBar(g, "居　民　区");
                    break;
                case 13:
                    UiHelper.drawInfoPanel(g, GameData.npcImage, "取多少钱?");
                    UiHelper.drawNumberPicker(g, this.amountDigits, this.cursor);
                    break;
                case 14:
                    UiHelper.drawInfoPanel(g, GameData.npcImage, "放多少钱?");
                    UiHelper.drawNumberPicker(g, this.amountDigits, this.cursor);
                    break;
                case 15:
                    UiHelper.drawInfoPanel(g, GameData.npcImage, this.confirmText);
                    UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
                    break;
                case 70:
                    UiHelper.drawHeaderBorder(g);
                    UiHelper.drawDetailPanel(g, "任务", this.rowTexts, this.cursor);
                    break;
                case 71:
                    this.paintTaskPrompt(g);
            }

        }
    }

    private void handleMainChoice() {
        // Option ids 0 and 1 pick which home to use, and id 2 sends task query 0.
        switch(this.optionIds[this.cursor]) {
            case 0:
            case 1:
                this.owner = this.optionIds[this.cursor];
                this.setMode(1, this.menuLabels.length);
                break;
            case 2:
                this.sendTaskRequest((byte)0);
        }

    }

    private void handleSubChoice() {
        switch(this.cursor) {
            case 0:
                // The server list always starts from page 0. Its reply sets pageCount and switches
                // to mode 11.
                this.page = 0;
                this.sendListRequest(this.owner);
                break;
            case 1:
                this.rebuildHouseItems();
                if (this.houseItems.length == 0) {
                    this.message = "没有可放的物品";
                    this.showMessage = true;
                    this.setMode(1, this.menuLabels.length);
                } else {
                    // Ceiling division by five. For example, 7 items give pageCount 2, and since
                    // page 0 is not the last it shows five rows.
                    this.pageCount = this.houseItems.length / 5;
                    if (this.houseItems.length % 5 != 0) {
                        ++this.pageCount;
                    }

                    this.page = 0;
                    if (this.page != this.pageCount - 1) {
                        this.rowCount = 5;
                    } else if (this.houseItems.length % 5 == 0) {
                        this.rowCount = 5;
                    } else {
                        this.rowCount = (byte)(this.houseItems.length % 5);
                    }

                    this.setMode(12, this.rowCount);
                }
                break;
            case 2:
                this.sendMoneyRequest(this.owner);
                break;
            case 3:
                // Depositing starts from the player's gold capped at 9999999. For example,
                // 12345678 gold gives homeMoney 9999999 and seven zero digits.
                if (GameData.gameState.gold > 9999999) {
                    this.homeMoney = 9999999;
                } else {
                    this.homeMoney = GameData.gameState.gold;
                }

                this.rowCount = (byte)Integer.toString(this.homeMoney).length();
                this.amountDigits = new byte[this.rowCount];

                for(byte i = 0; i < this.rowCount; ++i) {
                    this.amountDigits[i] = 0;
                }

                this.setMode(14, this.rowCount);
                break;
            case 4:
                int price = this.getSlotPrice();
                // A price of 0 means homeSlots is past the last purchasable tier. Purchases are
                // only allowed from the player's own home (owner 0) and with enough gold.
                if (price == 0) {
                    this.message = "包位已满，不能购买了";
                    this.showMessage = true;
                } else if (this.owner != 0) {
                    this.message = "只能在自己家里增加包位";
                    this.showMessage = true;
                } else if (GameData.gameState.gold < price) {
                    this.message = "你的金钱不够" + price;
                    this.showMessage = true;
                } else {
                    // The two ints are added before the strings are joined, so homeSlots 20 shows
                    // 40 as the new slot count with price 1000.
                    this.confirmText = GameData.gameState.homeSlots + 20 + "包位需要" + price + ", 要买吗？";
                    this.setMode(15, 2);
                }
        }

    }

    /**
     * Price of the next 20-slot tier, chosen by the current homeSlots. Any count other than 20,
     * 40, 60 or 80 returns 0, which callers treat as no more slots.
     */
    private int getSlotPrice() {
        switch(GameData.gameState.homeSlots) {
            case 20:
                return 1000;
            case 40:
                return 10000;
            case 60:
                return 100000;
            case 80:
                return 1000000;
            default:
                return 0;
        }
    }

    /**
     * Returns to the option list, recomputing its rows because spouse or home availability may
     * have changed.
     */
    private void refreshView() {
        this.loadOptions();
        this.setMode(0, this.rowCount);
    }

    private void handleTaskChoice() {
        // The state is checked before sendTaskRequest resets it to 0. In state 0 the first button
        // accepts (1) and the second declines (2). In state 1 only the first button sends action
        // 3.
        if (this.taskState == 0) {
            if (this.cursor == 0) {
                this.sendTaskRequest((byte)1);
            } else {
                this.sendTaskRequest((byte)2);
            }
        } else if (this.taskState == 1 && this.cursor == 0) {
            this.sendTaskRequest((byte)3);
        }

        this.refreshView();
    }

    private void loadOptions() {
        // Starts with all three ids. It removes the spouse home when there is no spouse or the
        // spouse's home is in another port, then removes the player's home when it is in another
        // port. For example, with both removed only id 2 remains.
        this.rowCount = 3;
        this.optionIds = new byte[3];

        for(byte i = 0; i < this.optionIds.length; ++i) {
            this.optionIds[i] = i;
        }

        if (GameData.gameState.spouseId == 0 || GameData.gameState.spouseHomeCity != GameData.gameState.port) {
            --this.rowCount;
            // Moves id 2 down to replace id 1, leaving 0 and 2 in the first two entries.
            this.optionIds[this.rowCount - 1] = this.optionIds[this.rowCount];
        }

        if (GameData.gameState.homeCity != GameData.gameState.port) {
            --this.rowCount;

            // Shifts every remaining id left by one to drop id 0 from the front.
            for(byte ix = 0; ix < this.rowCount; ++ix) {
                this.optionIds[ix] = this.optionIds[ix + 1];
            }
        }

        if (this.rowCount < 3) {
            // Trims optionIds to rowCount so its length matches the rows shown.
            byte[] newOptionIds = new byte[this.rowCount];

            for(byte i = 0; i < this.rowCount; ++i) {
                newOptionIds[i] = this.optionIds[i];
            }

            this.optionIds = null;
            this.optionIds = newOptionIds;
        }

        this.rowTexts = new String[this.rowCount];

        for(byte i = 0; i < this.rowCount; ++i) {
            this.rowTexts[i] = this.ownerLabels[this.optionIds[i]];
        }

    }

    /**
     * Every mode change goes through here, so the cursor always restarts at row 0 and the rows
     * always match the new mode.
     */
    private void setMode(int newMode, int newRowCount) {
        this.mode = newMode;
        this.rowCount = newRowCount;
        this.cursor = 0;
        this.rebuildRows();
    }

    private void rebuildRows() {
        switch(this.mode) {
            case 11:
                // Mode 11 takes its row count from the fetched page and overrides the count the
                // caller passed.
                this.rowCount = this.bagItems.length;
                this.rowTexts = new String[this.rowCount];
                this.rowValues = new int[this.rowCount];

                for(byte i = 0; i < this.bagItems.length; ++i) {
                    this.rowTexts[i] = this.bagItems[i].name;
                    this.rowValues[i] = this.bagItems[i].price;
                }
                break;
            case 12:
                this.rowTexts = new String[this.rowCount];
                this.rowValues = new int[this.rowCount];

                for(byte i = 0; i < this.rowCount; ++i) {
                    // Reads the current page's slice of houseItems. rowCount must already be set
                    // to that page's row count to stay within the array.
                    this.rowTexts[i] = this.houseItems[i + this.page * 5].name;
                    this.rowValues[i] = this.houseItems[i + this.page * 5].price;
                }
        }

    }

    /**
     * Returns a new array one longer, with item placed last. The input array is not changed.
     */
    private Item[] appendItem(Item[] items, Item item) {
        Item[] result = new Item[items.length + 1];

        for(byte i = 0; i < items.length; ++i) {
            result[i] = items[i];
        }

        result[items.length] = item;
        return result;
    }

    private void paintTaskPrompt(Graphics g) {
        if (this.taskState == 0) {
            UiHelper.drawInfoPanel(g, GameData.npcImage, "你要接受任务吗？");
            UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
        } else if (this.taskState == 1) {
            // The abandon cost is shown as level squared times 100. For example, level 5 shows
            // 2500.
            UiHelper.drawInfoPanel(g, GameData.npcImage, "放弃任务扣除" + GameData.gameState.level * GameData.gameState.level * 100 + "金币，要放弃任务吗？");
            UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
        }

    }

    private void sendBuySlot() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeShort(117);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
        // The active flag is set after sending here, while the other request senders set it before
        // sending.
        this.game.setActive(true);
    }

    private void onBuySlotReply(DataInputStream dis) {
        try {
            switch(dis.readByte()) {
                case 0:
                    this.message = "你的包位增加了";
                    // Gold is charged before homeSlots grows, so getSlotPrice still returns the
                    // tier that was just bought.
                    GameData.gameState.gold -= this.getSlotPrice();
                    GameData.gameState.homeSlots += 20;
                    this.showMessage = true;
                    break;
                default:
                    this.message = "你的金钱不够";
                    this.showMessage = true;
            }

            this.setMode(1, this.menuLabels.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    private void sendTaskRequest(byte action) {
        this.game.setActive(true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            // taskKind and taskState are set together with the request so the reply handler sees
            // the action that caused it.
            this.taskKind = action;
            this.taskState = 0;
            dos.writeShort(68);
            dos.write(VarIntCodec.encodeInt(this.game.cities[0].id));
            dos.writeByte(action);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
    }

    private void onTaskReply(DataInputStream dis) {
        try {
            switch(dis.readByte()) {
                case 0:
                    switch(this.taskKind) {
                        case 0:
                        case 3:
                            // Query (0) and kind-3 replies carry a state byte and a text. State 2
                            // or kind 3 clears the stored task.
                            this.taskState = dis.readByte();
                            this.message = dis.readUTF();
                            if (this.taskState == 2 || this.taskKind == 3) {
                                GameData.gameState.taskStatus = 0;
                                GameData.gameState.taskText = "你当前没有任务";
                            }

                            if (this.taskState == 3) {
                                this.showMessage = true;
                            } else {
                                this.rowTexts = UiHelper.wrapText(this.message, 130);
                                // The wrapped task text is shown in mode 70 with three fewer rows
                                // than it has lines.
                                this.setMode(70, this.rowTexts.length - 3);
                            }
                            break;
                        case 1:
                            // Uses the text kept in message from the earlier query reply. That
                            // text survives because the mode 70 and 71 screens never show the
                            // overlay that would null it.
                            GameData.gameState.taskText = this.message;
                            GameData.gameState.taskStatus = 1;
                            this.message = "任务已经接受";
                            this.showMessage = true;
                            break;
                        case 2:
                            this.message = "任务已经拒绝";
                            this.showMessage = true;
                    }
                    break;
                case 6:
                    this.message = "你没有足够的金钱进行次操作";
                    this.showMessage = true;
                    break;
                default:
                    this.message = "没有适合的任务或者你已经有了任务";
                    this.showMessage = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    private void onItemListReply(DataInputStream dis) {
        try {
            if (dis.readByte() == 0) {
                // Reply layout: status byte, page count, item count, then for each item a varint
                // id, a UTF name, a kind byte and a varint price.
                this.pageCount = dis.readByte();
                byte count = dis.readByte();
                this.bagItems = new Item[count];

                for(byte i = 0; i < count; ++i) {
                    this.bagItems[i] = new Item();
                    this.bagItems[i].itemId = VarIntCodec.readInt(dis);
                    this.bagItems[i].name = dis.readUTF();
                    this.bagItems[i].kind = dis.readByte();
                    this.bagItems[i].price = VarIntCodec.readInt(dis);
                    this.bagItems[i].storage = 1;
                }

                // An empty page shows a message and returns to the sub-menu instead of showing an
                // empty list.
                if (count == 0) {
                    this.message = "没有可取的物品";
                    this.showMessage = true;
                    this.setMode(1, this.menuLabels.length);
                } else {
                    this.setMode(11, count);
                }
            } else {
                this.message = "操作失败";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    private void sendListRequest(byte kind) {
        this.game.setActive(true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeShort(65);
            dos.writeByte(kind);
            // Asks for one page of the given home, numbered by the current page field.
            dos.writeByte(this.page);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
    }

    private void onMoneyReply(DataInputStream dis) {
        try {
            if (dis.readByte() == 0) {
                // The amount is capped at 9999999 to match the picker's seven-digit maximum. Zero
                // money cannot be withdrawn, so a message is shown instead.
                this.homeMoney = VarIntCodec.readInt(dis);
                if (this.homeMoney > 9999999) {
                    this.homeMoney = 9999999;
                }

                if (this.homeMoney == 0) {
                    this.message = "家里没钱";
                    this.showMessage = true;
                    this.setMode(1, this.menuLabels.length);
                } else {
                    this.rowCount = (byte)Integer.toString(this.homeMoney).length();
                    // Withdrawing starts with the full home amount already entered.
                    this.amountDigits = UiHelper.intToBytes(this.homeMoney, this.rowCount);
                    this.setMode(13, this.rowCount);
                }
            } else {
                this.message = "操作失败";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    private void sendMoneyRequest(byte kind) {
        this.game.setActive(true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeShort(70);
            dos.writeByte(kind);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
    }

    private void onDepositReply(DataInputStream dis) {
        try {
            if (dis.readByte() == 0) {
                // In mode 13 the withdrawn amount adds to gold. In mode 14 it subtracts from gold.
                // homeMoney is reduced in both cases because it holds the source the money left.
                if (this.mode == 13) {
                    GameData.gameState.gold += UiHelper.bytesToInt(this.amountDigits);
                    this.homeMoney -= UiHelper.bytesToInt(this.amountDigits);
                    this.rowCount = (byte)Integer.toString(this.homeMoney).length();
                    this.amountDigits = UiHelper.intToBytes(0, this.rowCount);
                } else {
                    GameData.gameState.gold -= UiHelper.bytesToInt(this.amountDigits);
                    this.homeMoney -= UiHelper.bytesToInt(this.amountDigits);
                    this.rowCount = (byte)Integer.toString(this.homeMoney).length();
                    this.amountDigits = UiHelper.intToBytes(0, this.rowCount);
                }

                // After success or failure, the screen always returns to the sub-menu.
                this.setMode(1, this.menuLabels.length);
            } else {
                this.message = "操作失败";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    private void sendDeposit(byte direction, int amount) {
        this.game.setActive(true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeShort(66);
            dos.writeByte(this.owner);
            dos.writeByte(direction);
            dos.write(VarIntCodec.encodeInt(amount));
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
    }

    private void onMoveItemReply(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            if (result == 0) {
                if (this.mode == 11) {
                    // On success in mode 11 the moved item joins GameData.targets and leaves
                    // bagItems.
                    GameData.targets = this.appendItem(GameData.targets, this.bagItems[this.cursor]);
                    this.rebuildHouseItems();
                    this.bagItems = GameData.removeUnitById(this.bagItems, this.bagItems[this.cursor].itemId);
                    if (this.bagItems.length == 0) {
                        this.setMode(1, this.menuLabels.length);
                    }

                    this.cursor = 0;
                } else {
                    // Entries with storage 0 also go through GameData.removeTarget before being
                    // dropped from targets by id.
                    if (this.houseItems[this.page * 5 + this.cursor].storage == 0) {
                        GameData.removeTarget(this.houseItems[this.page * 5 + this.cursor]);
                    }

                    GameData.targets = GameData.removeUnitById(GameData.targets, this.houseItems[this.page * 5 + this.cursor].itemId);
                    this.rebuildHouseItems();
                    if (this.houseItems.length == 0) {
                        this.setMode(1, this.menuLabels.length);
                    } else {
                        // Recomputes the paging after removal. For example, removing the sixth of
                        // six items gives pageCount 1, page clamps from 1 to 0, and the page shows
                        // five rows.
                        this.pageCount = this.houseItems.length / 5;
                        if (this.houseItems.length % 5 != 0) {
                            ++this.pageCount;
                        }

                        if (this.page > this.pageCount - 1) {
                            this.page = this.pageCount - 1;
                        }

                        if (this.page != this.pageCount - 1) {
                            this.rowCount = 5;
                        } else if (this.houseItems.length % 5 == 0) {
                            this.rowCount = 5;
                        } else {
                            this.rowCount = this.houseItems.length % 5;
                        }
                    }

                    this.cursor = 0;
                }
            } else if (this.mode == 11) {
                this.message = "背包里已经放不下你的物品了！";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            } else if (result == 15) {
                this.message = "这是任务道具";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            } else {
                this.message = "家里已经放不下你的物品了！";
                this.showMessage = true;
                this.setMode(1, this.menuLabels.length);
            }

            // Rebuilds rows for whatever mode is now active, so the list drops the moved item.
            this.rebuildRows();
            this.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.setActive(false);
    }

    /**
     * Moves one item by its id. direction distinguishes the server-listed page (1) from the local
     * list (0).
     */
    private void sendWithdraw(byte direction, int itemId) {
        this.game.setActive(true);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeShort(67);
            dos.writeByte(this.owner);
            dos.writeByte(direction);
            dos.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(buf.toByteArray());
    }

    /**
     * Routes each reply to the handler for the opcode its request used. 107 applies a general
     * server update, and unknown opcodes are ignored. A repaint always follows.
     */
    public void onPacket(short protocol, DataInputStream dis) {
        switch(protocol) {
            case 65:
                this.onItemListReply(dis);
                break;
            case 66:
                this.onDepositReply(dis);
                break;
            case 67:
                this.onMoveItemReply(dis);
                break;
            case 68:
                this.onTaskReply(dis);
                break;
            case 70:
                // Opcode 70 falls through to the shared break, so no other branch runs after it.
                this.onMoneyReply(dis);
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            default:
                break;
            case 107:
                GameData.applyServerUpdate(dis);
                this.game.setActive(false);
                break;
            case 117:
                this.onBuySlotReply(dis);
        }

        this.refresh();
    }

    /**
     * Two passes: first count the GameData.targets entries with storage 0 or 1, then fill a new
     * array of that size with new Item objects holding their fields. The screen's list is
     * therefore a separate array from GameData.targets.
     */
    private void rebuildHouseItems() {
        int count = 0;

        int i;
        for(i = 0; i < GameData.targets.length; ++i) {
            if (GameData.targets[i].storage == 0 || GameData.targets[i].storage == 1) {
                ++count;
            }
        }

        this.houseItems = new Item[count];
        i = 0;

        for(byte j = 0; j < GameData.targets.length; ++j) {
            if (GameData.targets[j].storage == 0 || GameData.targets[j].storage == 1) {
                this.houseItems[i] = new Item();
                this.houseItems[i].itemId = GameData.targets[j].itemId;
                this.houseItems[i].name = GameData.targets[j].name;
                this.houseItems[i].kind = GameData.targets[j].kind;
                this.houseItems[i].storage = GameData.targets[j].storage;
                this.houseItems[i].price = GameData.targets[j].price;
                ++i;
            }
        }

    }
}
