/*
 * Runs a mailbox screen as a mode-based state machine: onKey moves a cursor through menus and
 * paged lists, and selections send request packets through PacketDispatcher. Replies come back
 * through onPacket, which routes each command number to a reader. The reader fills mailItems and
 * displayLines, switches mode with setMode and sets statusText for the overlay. The navigator is
 * set active when a request goes out, and each reader sets it inactive again. The mode field
 * decides what paint draws and how each key is handled, while returnMode and selectedIndex carry
 * the chosen entry from its list into the action menu and on into the result reader.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A Screen whose whole display state lives in mode, cursor and displayLines; key handling and
 * packet reading both end in refresh so paint shows the change.
 */
public class MessageBoxCanvas extends Screen {
    /**
     * Set active when a request packet goes out and inactive once its reply has been read; back
     * from the main menu calls switchPanel(0) on it.
     */
    private GamePanel navigator;
    /**
     * 0 to 3 are menus, 4 the task text, 11 and 21 to 24 paged lists, 82 the proposal
     * confirmation, 110 and 210 detail views, and 211 the action menu for one entry; onKey,
     * loadItems and paint each branch on it.
     */
    private int mode = 0;
    /**
     * Order matters: handleMainSelect maps cursor 0 to 3 to these entries in sequence.
     */
    private String[] mainMenuItems = {
            "留　言　板",
            "收　件　箱",
            "发　件　箱",
            "任务情报"
    };
    private String[] messageMenuItems = {
            "看　留　言",
            "写　留　言"
    };
    /**
     * handleInboxSelect maps positions 0 to 3 to commands 51, 52, 53 and 106 in this order;
     * loadItems drops the last entry while spouseId is positive.
     */
    private String[] inboxMenuItems = {
            "收　邮　件",
            "收　汇　款",
            "收　包　裹",
            "收求婚信"
    };
    /**
     * handleSendSelect maps positions to two ComposeForm kinds and then the proposal fee check;
     * the third entry is hidden while spouseId is positive.
     */
    private String[] sendMenuItems = {
            "发　邮　件",
            "发　汇　款",
            "求　　　婚"
    };
    /**
     * Action menu for command 51 entries; handleItemAction reads cursor 0 to 3 in this order.
     */
    private String[] itemActionItems = {
            "查看",
            "回复",
            "删除",
            "返回"
    };
    /**
     * Shared by lists 22, 23 and 24: cursor 0 sends action 0, cursor 1 sends action 1, cursor 2
     * returns to the list.
     */
    private String[] replyActionItems = {
            "接收",
            "拒绝",
            "返回"
    };
    /**
     * Index into displayLines, reset to 0 by setMode; in mode 4 it moves over the wrapped text
     * without wrapping.
     */
    private int cursor = 0;
    /**
     * Upper bound for cursor; onKey uses it to wrap menus from last to first and back.
     */
    private int itemCount = 0;
    /**
     * Zero-based page, sent as the byte after the command in sendRequest; changed only by the page
     * keys and reset to 0 when a list is opened from a submenu.
     */
    private int pageIndex = 0;
    /**
     * Derived from the total count in each list reply, at five entries per page.
     */
    private int pageCount = 0;
    private String statusText;
    /**
     * Entries of the page on screen, rebuilt by each list reader and shortened by
     * removeCurrentItem.
     */
    private PlayerState[] mailItems;
    /**
     * Whatever paint draws: a menu array, list lines, wrapped text or action options. Menu arrays
     * are assigned by reference, so writing into this field while a menu is shown would change
     * that menu.
     */
    private String[] displayLines;
    /**
     * Text drawn in the info panel above the options in modes 82 and 211.
     */
    private String detailText;
    /**
     * List mode that openItemMenu was called from; back keys, failure replies and
     * removeCurrentItem return to it.
     */
    private int returnMode = 0;
    /**
     * While true, paint draws only statusText, and the next key other than the two special codes
     * clears it and does nothing else.
     */
    private boolean showStatus = false;
    /**
     * Copy of cursor taken in openItemMenu, needed because setMode resets cursor when the action
     * menu opens.
     */
    private int selectedIndex;
    /**
     * Action byte of the last sendTransfer, 0 for the first option and 1 for the second;
     * readItemActionResult uses it to decide whether gold or spouseId change.
     */
    private int transferMode = 0;

    public MessageBoxCanvas(GamePanel panel) {
        this.navigator = panel;
        // Loads the NPC image that paint passes to every drawInfoPanel call.
        GameData.loadNpcImage(2);
        // Starts on the main menu; setMode fills displayLines and itemCount from mainMenuItems.
        this.setMode(0, 0);
    }

    /**
     * Two raw key codes are checked first, then any other key dismisses a visible status, and only
     * then is the key mapped to a command type: 1 moves back, 2 forward, 3 and 4 change page, 5
     * selects and 6 goes back a level.
     */
    public void onKey(int keyCode) {
        if (keyCode == -55) {
            this.navigator.setActive(true);
            this.refresh();
            return;
        }
        // Shows the text held in GameData.statusText rather than a message set on this screen.
        if (keyCode == -56) {
            this.statusText = GameData.statusText;
            this.showStatus = true;
            this.refresh();
            return;
        }
        // Dismissing the status consumes the key, so a select pressed on a status does not also
        // act on the menu below it.
        if (this.showStatus) {
            this.showStatus = false;
            this.refresh();
            return;
        }
        switch (GameScreen.toCommandType(keyCode)) {
            case 1:
                // Wraps from the first item to the last except in mode 4, where the cursor stops
                // at 0. Example: with 4 items, cursor 0 becomes 3.
                if (this.cursor > 0) {
                    this.cursor--;
                } else if (this.mode != 4) {
                    this.cursor = this.itemCount - 1;
                }
                break;
            case 2:
                // With 4 items, cursor 3 wraps to 0, but mode 4 stops at itemCount - 1.
                if (this.cursor < this.itemCount - 1) {
                    this.cursor++;
                } else if (this.mode != 4) {
                    this.cursor = 0;
                }
                break;
            case 3:
                // Only pageIndex changes here; the list request is re-sent for the new page, and
                // its reply rebuilds mailItems and calls setMode, which resets cursor.
                switch (this.mode) {
                    case 21:
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            this.requestInbox();
                        }
                        break;
                    case 22:
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            this.requestSendList();
                        }
                        break;
                    case 23:
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            this.requestReceipts();
                        }
                        break;
                    case 24:
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            this.requestMarriageList();
                        }
                        break;
                    case 11:
                        if (this.pageIndex > 0) {
                            this.pageIndex--;
                            this.sendMessages();
                        }
                }
                break;
            case 4:
                switch (this.mode) {
                    case 21:
                        // Example: pageCount 3 allows pageIndex 0, 1 and 2; on page 2 this key
                        // does nothing.
                        if (this.pageIndex < this.pageCount - 1) {
                            this.pageIndex++;
                            this.requestInbox();
                        }
                        break;
                    case 22:
                        if (this.pageIndex < this.pageCount - 1) {
                            this.pageIndex++;
                            this.requestSendList();
                        }
                        break;
                    case 23:
                        if (this.pageIndex < this.pageCount - 1) {
                            this.pageIndex++;
                            this.requestReceipts();
                        }
                        break;
                    case 24:
                        if (this.pageIndex < this.pageCount - 1) {
                            this.pageIndex++;
                            this.requestMarriageList();
                        }
                        break;
                    case 11:
                        if (this.pageIndex < this.pageCount - 1) {
                            this.pageIndex++;
                            this.sendMessages();
                        }
                }
                break;
            case 5:
                switch (this.mode) {
                    case 0:
                        this.handleMainSelect();
                        break;
                    case 1:
                        this.handleMessageSelect();
                        break;
                    case 2:
                        this.handleInboxSelect();
                        break;
                    case 3:
                        this.handleSendSelect();
                        break;
                    case 11:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        this.openItemMenu(this.mode);
                        break;
                    case 82:
                        // Only cursor 0 opens the proposal compose form; either way the screen
                        // behind it returns to the main menu.
                        if (this.cursor == 0) {
                            _MIDlet.showScreen(new ComposeForm(this, 3, null));
                        }
                        this.setMode(0, 0);
                        break;
                    case 110:
                    // In the detail views, select and back both return to the list that was open.
                    case 210:
                        this.setMode(this.returnMode, 0);
                        break;
                    case 211:
                        this.handleItemAction();
                }
                break;
            case 6:
                // Back climbs one level: lists 21 to 24 go to the inbox submenu, list 11 to the
                // message submenu, and detail and action views to their list. From the main menu,
                // control goes to panel 0.
                switch (this.mode) {
                    case 0:
                        this.navigator.switchPanel(0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 82:
                        this.setMode(0, 0);
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        this.setMode(2, 0);
                        break;
                    case 11:
                        this.setMode(1, 0);
                        break;
                    case 110:
                    case 210:
                    case 211:
                        this.setMode(this.returnMode, 0);
                }
        }
        // Also runs for command types not handled above, so every key repaints.
        this.refresh();
    }

    /**
     * Reads the reply to command 69: one UTF string, wrapped at width 150 and shown in mode 4.
     */
    private void readTextContent(DataInputStream input) {
        try {
            String text = input.readUTF();
            this.displayLines = UiHelper.wrapText(text, 150);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.navigator.setActive(false);
        // itemCount is three fewer than the line count and bounds the cursor in mode 4; for
        // example, 10 wrapped lines allow cursor 0 to 6. Mode 4 is not handled in loadItems, so
        // displayLines keeps the wrapped text.
        this.setMode(4, this.displayLines.length - 3);
        this.refresh();
    }

    /**
     * Reads the reply to command 50: one result byte, and each known code has its own message.
     */
    private void readMarriageResult(DataInputStream input) {
        try {
            switch (input.readByte()) {
                case 0:
                    this.statusText = "发送求婚信成功";
                    // Deducts the same 100000 fee that handleSendSelect checked before entering
                    // mode 82; no other result changes the balance.
                    GameData.gameState.gold -= 100000;
                    break;
                case 6:
                    this.statusText = "求婚失败：金钱不足";
                    break;
                case 7:
                    this.statusText = "求婚失败：没有该用户";
                    break;
                case 38:
                    this.statusText = "求婚失败：不能跟自己结婚";
                    break;
                case 39:
                    this.statusText = "求婚失败：对方已经结婚";
                    break;
                case 40:
                    this.statusText = "求婚失败：同性不能结婚";
                    break;
                default:
                    this.statusText = "发送求婚信失败";
            }

            // Set after the switch, so every result, including unknown codes in default, is shown.
            this.showStatus = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Runs even when reading failed, so the navigator is reset after every reply.
        this.navigator.setActive(false);
    }

    private void sendReplyRequest() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeShort(116);
            out.writeByte(1);
            out.write(VarIntCodec.encodeInt(this.mailItems[this.selectedIndex].mailId));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PacketDispatcher.send(buffer.toByteArray());
        this.navigator.setActive(true);
    }

    /**
     * Sends command 69 with no body; readTextContent handles the reply.
     */
    private void requestMessageList() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeShort(69);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PacketDispatcher.send(buffer.toByteArray());
        this.navigator.setActive(true);
    }

    /**
     * Reads the reply to command 56, which sendDeleteItem sends.
     */
    private void readOperationResult(DataInputStream input) {
        try {
            switch (input.readByte()) {
                case 0:
                    this.statusText = "操作成功";
                    // removeCurrentItem also chooses the next mode, so success needs no setMode
                    // here.
                    this.removeCurrentItem();
                    break;
                default:
                    this.statusText = "操作失败";
                    // On failure the list is shown again with its entries unchanged.
                    this.setMode(this.returnMode, 0);
            }

            this.showStatus = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.navigator.setActive(false);
    }

    /**
     * Command 56 body: a byte 1 followed by the varint mailId of the entry at selectedIndex.
     */
    private void sendDeleteItem() {
        this.navigator.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeShort(56);
            out.writeByte(1);
            out.write(VarIntCodec.encodeInt(this.mailItems[this.selectedIndex].mailId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Cursors 0 to 2 open the submenu whose mode is cursor + 1.
     */
    private void handleMainSelect() {
        switch (this.cursor) {
            case 0:
                this.setMode(1, 0);
                break;
            case 1:
                this.setMode(2, 0);
                break;
            case 2:
                this.setMode(3, 0);
                break;
            case 3:
                // The task view is only requested when taskStatus is positive. Its reply (command
                // 69) arrives as text and opens mode 4.
                if (GameData.gameState.taskStatus > 0) {
                    this.requestMessageList();
                } else {
                    this.statusText = "你目前没有任务";
                    this.showStatus = true;
                }
            default:
        }
    }

    /**
     * The list opens at page 0, and the command 54 reply enters mode 11; cursor 1 opens the
     * compose form instead.
     */
    private void handleMessageSelect() {
        switch (this.cursor) {
            case 0:
                this.pageIndex = 0;
                this.sendMessages();
                break;
            case 1:
                _MIDlet.showScreen(new ComposeForm(this, 1, null));
            default:
        }
    }

    private void handleInboxSelect() {
        // Reset before every choice so each list opens on its first page.
        this.pageIndex = 0;
        switch (this.cursor) {
            case 0:
                this.requestInbox();
                break;
            case 1:
                this.requestSendList();
                break;
            case 2:
                this.requestReceipts();
                break;
            case 3:
                this.requestMarriageList();
            default:
        }
    }

    private void handleSendSelect() {
        switch (this.cursor) {
            case 0:
                _MIDlet.showScreen(new ComposeForm(this, 0, null));
                break;
            case 1:
                _MIDlet.showScreen(new ComposeForm(this, 2, null));
                break;
            case 2:
                // The fee is checked here, before confirmation; readMarriageResult deducts it only
                // after a successful reply.
                if (GameData.gameState.gold < 100000) {
                    this.statusText = "求婚信需要100000金币手续费，你现在余额不足";
                    this.showStatus = true;
                } else {
                    this.detailText = "求婚信需要100000金币手续费";
                    // The options come from GameData.buttonLabels; onKey treats cursor 0 in mode
                    // 82 as confirm.
                    this.displayLines = GameData.buttonLabels;
                    GameData.statusText = "";
                    // Mode 82 is not handled in loadItems, so the count of 2 and the options taken
                    // from GameData.buttonLabels stay as set here.
                    this.setMode(82, 2);
                }
            default:
        }
    }

    /**
     * Requests command 54 for the current pageIndex.
     */
    private void sendMessages() {
        this.sendRequest(54);
    }

    /**
     * Reads the reply to 54: the total as a varint, the page's entry count as a byte, then for
     * each entry four UTF strings and a type byte. No mailId is read, so openItemMenu only shows
     * these entries in detail.
     */
    private void readMessageList(DataInputStream input) {
        try {
            // Cleared first, so it is reset whether or not the list is empty; a read error after
            // this point is only printed.
            this.navigator.setActive(false);
            int total = VarIntCodec.readInt(input);
            if (total > 0) {
                // five entries per page
                if (total % 5 != 0) {
                    // Example: total 12 leaves remainder 2, so 12 / 5 + 1 = 3 pages; total 10
                    // gives exactly 2.
                    this.pageCount = total / 5 + 1;
                } else {
                    this.pageCount = total / 5;
                }

                byte count = input.readByte();
                this.mailItems = new PlayerState[count];
                this.displayLines = new String[count];

                for (int i = 0; i < count; i++) {
                    this.mailItems[i] = new PlayerState();
                    this.mailItems[i].label = input.readUTF();
                    this.mailItems[i].info = input.readUTF();
                    this.mailItems[i].detail = input.readUTF();
                    this.mailItems[i].extra = input.readUTF();
                    this.mailItems[i].mailType = input.readByte();
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }

                // count is passed along, but loadItems recomputes itemCount and displayLines from
                // mailItems anyway.
                this.setMode(11, count);
            } else {
                // With a zero total nothing more is read, and the mode stays on the submenu behind
                // the status.
                this.statusText = "目前没有留言";
                this.showStatus = true;
            }

            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 51 for the current page; readInboxList reads the reply.
     */
    private void requestInbox() {
        this.sendRequest(51);
    }

    /**
     * Reads the reply to 51: total and page count are single bytes, then each entry has a varint
     * mailId, four UTF strings, a flag byte and a type byte.
     */
    private void readInboxList(DataInputStream input) {
        try {
            this.navigator.setActive(false);
            // A byte total counts at most 127 entries, and any negative value takes the empty
            // branch.
            byte total = input.readByte();
            if (total > 0) {
                if (total % 5 != 0) {
                    this.pageCount = total / 5 + 1;
                } else {
                    this.pageCount = total / 5;
                }

                byte count = input.readByte();
                this.mailItems = new PlayerState[count];
                this.displayLines = new String[count];

                for (int i = 0; i < count; i++) {
                    this.mailItems[i] = new PlayerState();
                    this.mailItems[i].mailId = VarIntCodec.readInt(input);
                    this.mailItems[i].label = input.readUTF();
                    this.mailItems[i].info = input.readUTF();
                    this.mailItems[i].detail = input.readUTF();
                    this.mailItems[i].extra = input.readUTF();
                    this.mailItems[i].flag = input.readByte();
                    this.mailItems[i].mailType = input.readByte();
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }

                // Mode 21 gives each entry the four-option action menu.
                this.setMode(21, count);
            } else {
                this.statusText = "目前没有新信件";
                this.showStatus = true;
            }

            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 52, whose reply readReceiptList reads into mode 22.
     */
    private void requestSendList() {
        this.sendRequest(52);
    }

    /**
     * Reads the reply to 52: each entry has a varint mailId, a label, an extra string and a varint
     * amount. The reply carries no type, so mailType is set to 6 here for readItemActionResult.
     */
    private void readReceiptList(DataInputStream input) {
        try {
            this.navigator.setActive(false);
            byte total = input.readByte();
            if (total > 0) {
                if (total % 5 != 0) {
                    this.pageCount = total / 5 + 1;
                } else {
                    this.pageCount = total / 5;
                }

                byte count = input.readByte();
                this.mailItems = new PlayerState[count];
                this.displayLines = new String[count];

                for (int i = 0; i < count; i++) {
                    this.mailItems[i] = new PlayerState();
                    this.mailItems[i].mailId = VarIntCodec.readInt(input);
                    this.mailItems[i].label = input.readUTF();
                    this.mailItems[i].extra = input.readUTF();
                    this.mailItems[i].amount = VarIntCodec.readInt(input);
                    this.mailItems[i].mailType = 6;
                    // amount is shown as the second column, so the list reads "label :
                    // amount金".
                    this.mailItems[i].info = "" + this.mailItems[i].amount + "金";
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }

                // Mode 22 offers the accept and reject options for each entry.
                this.setMode(22, count);
            } else {
                this.statusText = "目前没有汇款单";
                this.showStatus = true;
            }

            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 106; readMarriageList reads the reply into mode 24.
     */
    private void requestMarriageList() {
        this.sendRequest(106);
    }

    /**
     * Reads the reply to 106: each entry has a varint mailId, a label, a varint senderId and an
     * extra string. senderId is kept so an accepted proposal can store it as spouseId; info is
     * fixed text.
     */
    private void readMarriageList(DataInputStream input) {
        try {
            this.navigator.setActive(false);
            byte total = input.readByte();
            if (total > 0) {
                if (total % 5 != 0) {
                    this.pageCount = total / 5 + 1;
                } else {
                    this.pageCount = total / 5;
                }

                byte count = input.readByte();
                this.mailItems = new PlayerState[count];
                this.displayLines = new String[count];

                for (int i = 0; i < count; i++) {
                    this.mailItems[i] = new PlayerState();
                    this.mailItems[i].mailId = VarIntCodec.readInt(input);
                    this.mailItems[i].label = input.readUTF();
                    this.mailItems[i].senderId = VarIntCodec.readInt(input);
                    this.mailItems[i].extra = input.readUTF();
                    this.mailItems[i].mailType = 8;
                    this.mailItems[i].info = " 向你求婚";
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }

                this.setMode(24, count);
            } else {
                this.statusText = "目前没有求婚信";
                this.showStatus = true;
            }

            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 53; readGiftList reads the reply into mode 23.
     */
    private void requestReceipts() {
        this.sendRequest(53);
    }

    /**
     * Reads the reply to 53: each entry has a varint mailId, label, extra and info strings, and a
     * varint amount. The amount is the cost shown by openItemMenu and checked by handleItemAction.
     */
    private void readGiftList(DataInputStream input) {
        try {
            this.navigator.setActive(false);
            byte total = input.readByte();
            if (total > 0) {
                if (total % 5 != 0) {
                    this.pageCount = total / 5 + 1;
                } else {
                    this.pageCount = total / 5;
                }

                byte count = input.readByte();
                this.mailItems = new PlayerState[count];
                this.displayLines = new String[count];

                for (int i = 0; i < count; i++) {
                    this.mailItems[i] = new PlayerState();
                    this.mailItems[i].mailId = VarIntCodec.readInt(input);
                    this.mailItems[i].label = input.readUTF();
                    this.mailItems[i].extra = input.readUTF();
                    this.mailItems[i].info = input.readUTF();
                    this.mailItems[i].amount = VarIntCodec.readInt(input);
                    this.mailItems[i].mailType = 7;
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }

                this.setMode(23, count);
            } else {
                this.statusText = "目前没有包裹";
                this.showStatus = true;
            }

            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the four list requests and by sendMessages: the command as a short, then pageIndex
     * as one byte. Example: command 51 on page 2 gives the bytes 0, 51, 2. The byte cast leaves
     * values below 128 unchanged, which covers 51 to 54 and 106.
     */
    private void sendRequest(int command) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeShort((byte) command);
            out.writeByte(this.pageIndex);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        PacketDispatcher.send(buffer.toByteArray());
        // Marks a request in flight; the matching reader sets it back to false.
        this.navigator.setActive(true);
    }

    /**
     * Does nothing when the page has no entries, so select on an empty list is ignored.
     */
    private void openItemMenu(int listMode) {
        if (this.mailItems != null && this.mailItems.length != 0) {
            this.selectedIndex = this.cursor;
            this.returnMode = listMode;
            // Cleared so that, of these list modes, only mode 23 shows text above the options.
            this.detailText = "";
            switch (this.returnMode) {
                case 11:
                    this.buildItemDetail(this.returnMode);
                    break;
                case 21:
                    this.displayLines = this.itemActionItems;
                    this.setMode(211, this.itemActionItems.length);
                    break;
                case 22:
                case 24:
                    this.displayLines = this.replyActionItems;
                    this.setMode(211, this.replyActionItems.length);
                    break;
                case 23:
                    // Shows the cost before the user picks the first option.
                    this.detailText = "需要金币 " + this.mailItems[this.selectedIndex].amount;
                    this.displayLines = this.replyActionItems;
                    this.setMode(211, this.replyActionItems.length);
            }
        }
    }

    /**
     * Detail layout: label, info, then the detail text wrapped at width 150. Only modes 11
     * and 21 switch to a detail view; other modes leave the mode unchanged.
     */
    private void buildItemDetail(int listMode) {
        // Example: a detail that wraps to 3 lines yields 5 display lines, with label and info
        // first.
        String[] wrapped = UiHelper.wrapText(this.mailItems[this.selectedIndex].detail, 150);
        String[] lines = new String[wrapped.length + 2];
        lines[0] = this.mailItems[this.selectedIndex].label;
        lines[1] = this.mailItems[this.selectedIndex].info;

        for (int i = 0; i < wrapped.length; i++) {
            lines[i + 2] = wrapped[i];
        }

        this.displayLines = null;
        this.displayLines = lines;
        if (listMode == 11) {
            this.setMode(110, 0);
        } else if (listMode == 21) {
            this.setMode(210, 0);
        }
    }

    /**
     * Command 60 body: the varint entry id, then the action byte, the reverse order of the delete
     * packet.
     */
    private void sendTransfer(int action, int itemId) {
        // Stored before sending so readItemActionResult can tell which option the reply answers.
        this.transferMode = action;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeShort(60);
            out.write(VarIntCodec.encodeInt(itemId));
            out.writeByte(action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PacketDispatcher.send(buffer.toByteArray());
        this.navigator.setActive(true);
        this.refresh();
    }

    /**
     * Reads the reply to 57; only result 0 counts as success.
     */
    private void readPostResult(DataInputStream input) {
        try {
            switch (input.readByte()) {
                case 0:
                    this.statusText = "发布留言成功";
                    break;
                default:
                    this.statusText = "发布留言失败";
            }

            this.showStatus = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.navigator.setActive(false);
    }

    /**
     * Reads the reply to 58, a single result byte.
     */
    private void readSendMoneyResult(DataInputStream input) {
        try {
            switch (input.readByte()) {
                case 0:
                    this.statusText = "发送金币成功";
                    // The balance is reduced by GameData.pendingGold only on success. That field
                    // must already hold the amount sent.
                    GameData.gameState.gold -= GameData.pendingGold;
                    break;
                default:
                    this.statusText = "发送金币失败";
            }

            this.showStatus = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.navigator.setActive(false);
    }

    /**
     * Reads the reply to 55; result 35 has its own message, and any other non-zero result falls to
     * the generic failure.
     */
    private void readMailResult(DataInputStream input) {
        try {
            switch (input.readByte()) {
                case 0:
                    this.statusText = "信件发送成功";
                    break;
                case 35:
                    this.statusText = "你的信件过于频繁，发送失败";
                    break;
                default:
                    this.statusText = "信件发送失败";
            }

            this.showStatus = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.navigator.setActive(false);
    }

    /**
     * Reads the reply to command 60 from sendTransfer. It reads selectedIndex and transferMode as
     * they were when the request went out, so these must not change while the reply is pending.
     */
    private void readItemActionResult(DataInputStream input) {
        try {
            byte result = input.readByte();
            // mailType was fixed by the list reader: 6 for the command 52 list, 7 for command 53,
            // 8 for command 106. Inbox and message entries carry a server byte instead, and for
            // those values no branch runs here.
            switch (this.mailItems[this.selectedIndex].mailType) {
                case 6:
                    switch (result) {
                        case 0:
                            // transferMode 0 is accept and 1 is reject, recorded by sendTransfer.
                            // Only an accepted remittance credits amount, but a successful
                            // reject still removes the entry.
                            if (this.transferMode == 0) {
                                GameData.gameState.gold += this.mailItems[this.selectedIndex].amount;
                            }

                            this.removeCurrentItem();
                            break;
                        default:
                            this.statusText = "接收金币失败";
                            this.showStatus = true;
                            this.setMode(this.returnMode, 0);
                    }
                    break;
                case 7:
                    switch (result) {
                        case 0:
                            // For this kind of entry, accepting costs amount, the same amount
                            // handleItemAction checked against the balance before sending.
                            if (this.transferMode == 0) {
                                GameData.gameState.gold -= this.mailItems[this.selectedIndex].amount;
                            }

                            this.removeCurrentItem();
                            break;
                        case 34:
                            this.statusText = "你的背包已满";
                            this.showStatus = true;
                            this.setMode(this.returnMode, 0);
                            break;
                        default:
                            this.statusText = "接收道具失败";
                            this.showStatus = true;
                            this.setMode(this.returnMode, 0);
                    }
                    break;
                case 8:
                    switch (result) {
                        case 0:
                            if (this.transferMode == 0) {
                                this.statusText = "恭喜!你已经与 " +
                                        this.mailItems[this.selectedIndex].label + " 成婚了";
                                // Accepting a proposal stores the entry's senderId in spouseId. A
                                // positive spouseId later hides the proposal menu entries and
                                // blocks further accepts.
                                GameData.gameState.spouseId = this.mailItems[this.selectedIndex].senderId;
                            }

                            this.removeCurrentItem();
                            // A successful reject removes the entry without a message, while an
                            // accept shows the congratulation.
                            this.showStatus = this.transferMode == 0;
                            break;
                        default:
                            this.statusText = "对方已经成婚了！";
                            this.showStatus = true;
                            this.setMode(this.returnMode, 0);
                    }
            }

            // Runs on every branch, including mail types that match no case.
            this.navigator.setActive(false);
            this.refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Carries out the option under cursor in mode 211, with its meaning chosen by returnMode.
     */
    private void handleItemAction() {
        switch (this.returnMode) {
            case 21:
                switch (this.cursor) {
                    case 0:
                        this.buildItemDetail(this.returnMode);
                        break;
                    case 1:
                        try {
                            // The reply form gets the entry's label as its extra argument, and the
                            // list is shown again behind the form.
                            _MIDlet.showScreen(new ComposeForm(this, 0, this.mailItems[this.selectedIndex].label));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        this.setMode(this.returnMode, 0);
                        break;
                    case 2:
                        // Stays in mode 211 until the command 56 reply arrives and
                        // readOperationResult switches mode.
                        this.sendDeleteItem();
                        break;
                    case 3:
                        this.setMode(this.returnMode, 0);
                }
                break;
            case 22:
                switch (this.cursor) {
                    case 0:
                        this.sendTransfer(0, this.mailItems[this.selectedIndex].mailId);
                        break;
                    case 1:
                        this.sendTransfer(1, this.mailItems[this.selectedIndex].mailId);
                        break;
                    case 2:
                        this.setMode(this.returnMode, 0);
                }
                break;
            case 23:
                switch (this.cursor) {
                    case 0:
                        // Example: an amount of 500 with 300 gold shows the shortage and sends
                        // nothing; with 800 gold the accept is sent, and the 500 is deducted only
                        // on success.
                        int cost = this.mailItems[this.selectedIndex].amount;
                        if (cost > GameData.gameState.gold) {
                            this.statusText = "你的钱不够 " + cost;
                            this.showStatus = true;
                            this.setMode(this.returnMode, 0);
                        } else {
                            this.sendTransfer(0, this.mailItems[this.selectedIndex].mailId);
                        }
                        break;
                    case 1:
                        this.sendTransfer(1, this.mailItems[this.selectedIndex].mailId);
                    case 2:
                        this.setMode(this.returnMode, 0);
                }
                break;
            case 24:
                switch (this.cursor) {
                    case 0:
                        // Same spouseId rule as loadItems: with a positive value, accepting a
                        // proposal does nothing.
                        if (GameData.gameState.spouseId > 0) {
                            return;
                        }

                        this.sendTransfer(0, this.mailItems[this.selectedIndex].mailId);
                        break;
                    case 1:
                        this.sendTransfer(1, this.mailItems[this.selectedIndex].mailId);
                        break;
                    case 2:
                        this.setMode(this.returnMode, 0);
                }
        }
    }

    /**
     * Every mode change resets cursor; count is kept only by modes that loadItems does not handle,
     * namely 4, 82, 110, 210 and 211.
     */
    private void setMode(int newMode, int count) {
        this.mode = newMode;
        this.cursor = 0;
        this.itemCount = count;
        this.loadItems();
    }

    /**
     * Fills displayLines and itemCount for the menu and list modes; other modes keep what the
     * caller set.
     */
    private void loadItems() {
        switch (this.mode) {
            case 0:
                this.displayLines = this.mainMenuItems;
                this.itemCount = this.displayLines.length;
                break;
            case 1:
                this.displayLines = this.messageMenuItems;
                this.itemCount = this.displayLines.length;
                break;
            case 2:
                // While spouseId is positive, the last inbox entry (收求婚信) is hidden by copying
                // only the first 3 items.
                if (GameData.gameState.spouseId > 0) {
                    this.displayLines = new String[3];
                    for (byte i = 0; i < this.displayLines.length; i++) {
                        this.displayLines[i] = this.inboxMenuItems[i];
                    }
                } else {
                    this.displayLines = this.inboxMenuItems;
                }

                this.itemCount = this.displayLines.length;
                break;
            case 3:
                // While spouseId is positive, keeps only the first 2 send entries, dropping the
                // proposal entry.
                if (GameData.gameState.spouseId > 0) {
                    this.displayLines = new String[2];
                    for (byte i = 0; i < this.displayLines.length; i++) {
                        this.displayLines[i] = this.sendMenuItems[i];
                    }
                } else {
                    this.displayLines = this.sendMenuItems;
                }

                this.itemCount = this.displayLines.length;
                break;
            case 11:
            case 21:
            case 22:
            case 23:
            case 24:
                // Rebuilt from mailItems, so the shorter array left by removeCurrentItem is
                // reflected; pageIndex and pageCount are left as they were.
                this.itemCount = this.mailItems.length;
                this.displayLines = new String[this.mailItems.length];

                for (byte i = 0; i < this.mailItems.length; i++) {
                    this.displayLines[i] = this.mailItems[i].label + " : " + this.mailItems[i].info;
                }
        }

    }

    public void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, white, in the RGB form that setColor takes.
        g.setColor(16777215);
        // The status overlay replaces the whole view, including the HUD.
        if (this.showStatus) {
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.statusText);
        } else {
            switch (this.mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    UiHelper.drawHeaderBorder(g);
                    UiHelper.drawOptionList(g, this.displayLines, this.cursor);
                    break;
                case 4:
                    UiHelper.drawHeaderBorder(g);
                    UiHelper.drawDetailPanel(g, "任务情报", this.displayLines, this.cursor);
                    break;
                case 11:
                case 21:
                case 22:
                case 23:
                case 24:
                    UiHelper.drawPagedList(g, this.displayLines, this.pageIndex,
                            this.pageCount, this.cursor);
                    break;
                case 82:
                    UiHelper.drawInfoPanel(g, GameData.npcImage, this.detailText);
                    UiHelper.drawVerticalList(g, this.displayLines, this.cursor);
                    break;
                case 110:
                case 210:
                    // The detail views of modes 110 and 210 are drawn by paintMarriageList, which
                    // lists displayLines without a cursor.
                    this.paintMarriageList(g);
                    break;
                case 211:
                    UiHelper.drawInfoPanel(g, GameData.npcImage, this.detailText);
                    UiHelper.drawVerticalList(g, this.displayLines, this.cursor);
                    break;
                default:
            }

            // The HUD is drawn over every mode view, but not over the status overlay.
            GameData.drawHud(g);
        }
    }

    /**
     * Called only after a success reply for the selected entry. Example: with three entries and
     * selectedIndex 1, entries 0 and 2 remain. If entries remain, the list is shown again;
     * otherwise returnMode above 20 goes to the inbox submenu and 11 goes to the message submenu.
     */
    private void removeCurrentItem() {
        PlayerState[] remaining = new PlayerState[this.mailItems.length - 1];
        // A byte counter, which matches the byte entry counts in the list replies.
        byte target = 0;

        for (byte i = 0; i < this.mailItems.length; i++) {
            if (i != this.selectedIndex) {
                remaining[target] = this.mailItems[i];
                target++;
            }
        }

        this.mailItems = remaining;
        if (this.mailItems != null && this.mailItems.length != 0) {
            this.setMode(this.returnMode, 0);
        } else if (this.returnMode > 20) {
            this.setMode(2, 0);
        } else {
            this.setMode(1, 0);
        }

    }

    private void paintMarriageList(Graphics g) {
        UiHelper.drawHeaderBorder(g);
        UiHelper.drawPanelBorder(g);
        // Sets the clip to a 176 by 208 area before drawing the text.
        g.setClip(0, 0, 176, 208);
        int left = 15;

        for (int i = 0; i < this.displayLines.length; i++) {
            int top = 42 + i * 19;
            g.drawString(this.displayLines[i], left, top + 4, 20);
        }

    }

    /**
     * Routes each reply command to its reader; command 60 goes to readItemActionResult for any of
     * the three transfer lists. Commands not listed are ignored but still cause a repaint.
     */
    public void onPacket(short command, DataInputStream input) {
        switch (command) {
            case 50:
                this.readMarriageResult(input);
                break;
            case 51:
                this.readInboxList(input);
                break;
            case 52:
                this.readReceiptList(input);
                break;
            case 53:
                this.readGiftList(input);
                break;
            case 54:
                this.readMessageList(input);
                break;
            case 55:
                this.readMailResult(input);
                break;
            case 56:
                this.readOperationResult(input);
                break;
            case 57:
                this.readPostResult(input);
                break;
            case 58:
                this.readSendMoneyResult(input);
                break;
            case 60:
                this.readItemActionResult(input);
                break;
            case 69:
                this.readTextContent(input);
                break;
            case 106:
                this.readMarriageList(input);
        }

        // Repaints after every packet, even when the reader has already called refresh.
        this.refresh();
    }
}
