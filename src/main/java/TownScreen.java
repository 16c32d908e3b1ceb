/*
 * Runs a popup menu for the sailing screen. Keys move a cursor through menus chosen by
 * screenState, and confirm choices either change state locally or send a request packet (a short
 * command number plus payload) through PacketDispatcher. onPacket sends each reply to a reader
 * that updates the menu, the notice text or player data, then repaints. setActive(true) must run
 * before the menu is used, since it builds the root rows from game.findAction(). cursor, itemCount
 * and playerNames are shared by all states, and playerNames holds either player rows or battle
 * rows. Requests that set game busy are matched by replies that clear it, and onTick auto-picks
 * the first battle row after 30 seconds.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TownScreen extends Screen {
    /**
     * Root rows, indexed the way handleMainMenu reads cursor. setActive uses this array directly
     * in mode 2, copies it with row 3 replaced in mode 1, and copies rows 0, 1, 2 and 4 in mode 0.
     */
    private String[] menuItems = new String[]{"\u73a9\u5bb6\u5217\u8868", "\u4e2a\u4eba\u8d44\u6599", "\u6280\u3000\u3000\u3000\u80fd", "\u4e0a\u3000\u3000\u3000\u5cb8", "\u9000\u3000\u3000\u3000\u51fa"};

    /**
     * Rows for state 1: index 0 lists ships from game.ships locally, and index 1 asks the server
     * for a paged region list.
     */
    private String[] listOptions = new String[]{"\u9644\u8fd1\u73a9\u5bb6", "\u5730\u533a\u73a9\u5bb6"};

    /**
     * Rows for states 110 and 120, read by handlePlayerAction: 0 opens a compose form, 1 requests
     * the profile, 2 attacks.
     */
    private String[] actionOptions = new String[]{"\u6084\u3000\u6084\u3000\u8bdd", "\u67e5\u3000\u3000\u3000\u770b", "\u653b\u3000\u3000\u3000\u51fb"};

    /**
     * Rows for state 3. handleMainMenu overwrites element 1 from game.getDirection() each time the
     * menu opens, so this array is changed in place.
     */
    private String[] skillOptions = new String[]{"\u533b\u3000\u3000\u3000\u7597", "\u6f5c\u3000\u3000\u3000\u884c", "\u4fa6\u3000\u3000\u3000\u67e5"};

    /**
     * Rows for state 4, read by handleTownMenu: 0 enters port locally, 1 sends packet 83.
     */
    private String[] cityOptions = new String[]{"\u8fdb\u3000\u3000\u3000\u6e2f", "\u653b\u3000\u3000\u3000\u57ce"};

    /**
     * Rows for state 42. The chosen index itself is sent as the byte in packet 88.
     */
    private String[] trapOptions = new String[]{"\u786c\u3000\u3000\u3000\u95ef", "\u62c6\u3000\u3000\u3000\u9664"};

    /**
     * Source rows for buildActionMenu. Index 3 is never shown as is: each layout either skips it
     * or overwrites it with the job's special option.
     */
    private String[] battleModes = new String[]{"\u4fdd\u5b88\u4f5c\u6218", "\u5927\u80c6\u4f5c\u6218", "\u52c7\u731b\u4f5c\u6218", "\u9a71\u3000\u3000\u9b54", "\u9003\u3000\u3000\u8dd1", "\u6295\u3000\u3000\u964d"};

    /**
     * Owner screen that supplies ships, shipCount, target ids, direction, and the busy and sailing
     * flags this menu toggles.
     */
    public RegisterScreen game;

    /**
     * When true, paint and onTick hand off to detailView and onKey ignores all keys.
     */
    public boolean inSubView = false;

    // “个人资料”子页面
    private ItemScreen subScreen;

    // 是否在“个人资料”子页面
    public boolean inSubScreen = false;

    /**
     * Battle scene made by readDuelStart on flag 0. It receives packets 94 and 95 and is dropped
     * by showMessageAndReset.
     */
    private BattleScene detailView;

    // 是否激活
    public boolean active = false;

    // 当前菜单项
    private String[] currentMenu;

    // 是否显示消息提示
    private boolean showMessage = false;

    // 要显示的消息
    private String message = "";

    // 是否消息关闭后关闭主界面
    private boolean closeAfterMessage = false;

    // 当前菜单状态
    private int screenState = 0;

    // 菜单项数量
    private int itemCount = 0;

    // 当前选中索引
    private byte cursor = 0;

    // 最近一次选择
    private byte selectedIndex;

    // 当前列表项（玩家名或战斗选项）
    private String[] playerNames;

    // 其他玩家列表
    private GameState[] players;

    // 玩家列表分页当前页
    private byte pageIndex;

    // 玩家列表总页数
    private int pageCount;

    // 模式（由 game.findAction() 决定）
    private byte mode;

    // 战斗类型，决定可用的战斗选项
    public byte attackResult;

    // 个人资料缓存
    private String[] profileLines;

    // 30秒战斗计时开关
    private boolean guardTimerActive = false;

    /**
     * Static start of the 30-second battle timer, set by startGuardTimer and compared against the
     * clock in onTick.
     */
    private static long startTime = System.currentTimeMillis();




    // 构造方法，传入游戏主逻辑
    public TownScreen(RegisterScreen game) {
        this.game = game;
        // The profile sub-page gets this menu as its owner and takes every packet type that
        // onPacket does not handle itself.
        this.subScreen = new ItemScreen(this, 1);
        this.mode = 0;
        // itemCount is still 0 here and currentMenu is null until setActive(true). onKey returns
        // on !active before reading currentMenu, so that is not reached early.
        setMenu(0, itemCount);
    }

    // 键盘输入
    public void onKey(int key) {
        // This runs before the notice check, so the key that dismisses a closing notice also hides
        // the whole menu.
        if (closeAfterMessage) {
            closeAfterMessage = false;
            active = false;
        }
        // A visible notice swallows exactly one key, whatever the key is.
        if (showMessage) {
            showMessage = false;
            refresh();
            return;
        }
        if (!active || inSubView) {
            return;
        }
        // While the profile sub-page is open it gets every key. inSubScreen is cleared elsewhere,
        // for example by readAttackedNotice.
        if (inSubScreen) {
            subScreen.onKey(key);
            refresh();
            return;
        }
        // 资料页按任意键返回主菜单
        if (screenState == 111) {
            setMenu(0, currentMenu.length);
            refresh();
            return;
        }

        // -55 键返回主菜单
        if (key == -55) {
            setMenu(0, currentMenu.length);
            refresh();
            return;
        }

        switch (GameScreen.toCommandType(key)) {
            case 1: // 上
                switch (screenState) {
                    default:
                        // Wraps at the top: with itemCount 4, cursor 0 becomes 3.
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = (byte) (itemCount - 1);
                        }
                        break;
                }
                break;
            case 2: // 下
                switch (screenState) {
                    default:
                        // Wraps at the bottom: with itemCount 4, cursor 3 becomes 0.
                        if (cursor < itemCount - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                }
                break;
            case 3: // 左
                switch (screenState) {
                    case 12:
                        // Paging changes pageIndex right away and asks the server for that page.
                        // The list is rebuilt only when packet 41 arrives in readPlayerList.
                        if (pageIndex > 0) {
                            pageIndex--;
                            GameData.sendByteCommand(pageIndex);
                            game.setBusy(true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4: // 右
                switch (screenState) {
                    case 12:
                        // The upper bound is pageCount - 1. pageCount comes from the total sent
                        // with the last list reply.
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            GameData.sendByteCommand(pageIndex);
                            game.setBusy(true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5: // 确定
                switch (screenState) {
                    case 0:
                        handleMainMenu();
                        break;
                    case 1:
                        handleNearbyMenu();
                        break;
                    case 12:
                        // The row is saved first because setMenu resets cursor. Both the action
                        // menu and readProfile need the chosen player later.
                        selectedIndex = cursor;
                        setMenu(120, 3);
                        break;
                    case 110:
                        // State 110 came from the nearby list, so selectedIndex indexes
                        // game.ships. State 120 below came from the region list and indexes
                        // players.
                        handlePlayerAction(game.ships[selectedIndex]);
                        break;
                    case 11:
                        selectedIndex = cursor;
                        setMenu(110, 3);
                        break;
                    case 120:
                        handlePlayerAction(players[selectedIndex]);
                        break;
                    case 3:
                        handleActionMenu();
                        break;
                    case 4:
                        handleTownMenu();
                        break;
                    case 42:
                        // The trap target is game.getTargetId(2), and the cursor (0 or 1) is the
                        // choice sent.
                        sendAttackPlayer(game.getTargetId((byte) 2), cursor);
                        break;
                    default:
                        break;
                    case 9:
                        handleExitMenu();
                        break;
                    case 5:
                        // State 5 is the battle choice built by buildActionMenu.
                        handleSurrender();
                        break;
                }
                break;
            case 6: // 取消
                switch (screenState) {
                    case 0:
                        // Cancel on the root menu closes the popup and turns off sailing.
                        active = false;
                        game.setSailing(false);
                        break;
                    case 110:
                        // Back from the action menu to the list the player came from, keeping that
                        // list's row count.
                        setMenu(11, game.shipCount);
                        break;
                    case 120:
                        setMenu(12, players.length);
                        break;
                    default:
                        setMenu(0, currentMenu.length);
                        break;
                    // Trap and battle choices ignore cancel, so one of their rows has to be
                    // confirmed.
                    case 42:
                    case 5:
                        break;
                }
                break;
            default:
                break;
        }
        // Every key that gets past the early returns ends in a repaint.
        refresh();
    }

    // 渲染主界面
    public void paint(Graphics g) {
        // Draw priority is detail view, then notice, then nothing when inactive, then sub-page,
        // then the menu state. Because of this order, a notice still shows after a closing reply
        // has made the menu inactive.
        if (inSubView) {
            detailView.paint(g);
            return;
        }
        if (showMessage) {
            UiHelper.drawNotice(g, message);
            return;
        }
        if (!active) {
            return;
        }

        if (inSubScreen) {
            subScreen.paint(g);
            return;
        }
        // 16777215 is 0xFFFFFF, white, used for the menu text.
        g.setColor(16777215);

        switch (screenState) {
            case 0:
                UiHelper.drawMenuScreen(g, currentMenu, cursor);
                break;
            case 1:
                UiHelper.drawMenuScreen(g, listOptions, cursor);
                break;
            case 3:
                UiHelper.drawMenuScreen(g, skillOptions, cursor);
                break;
            case 11:
            case 12:
                UiHelper.drawMenuScreen(g, playerNames, cursor);
                // Arrows show only when there is a page before or after. The nearby list sets
                // pageIndex 0 and pageCount 1, so it shows no arrows and reads "1 / 1".
                if (pageIndex != 0) {
                    UiHelper.drawImageRegion(g, UiHelper.panelImage, 45, 142, 0, 25, 9, 13);
                }
                if (pageIndex != pageCount - 1 && pageCount != 0) {
                    UiHelper.drawImageRegion(g, UiHelper.panelImage, 122, 142, 9, 25, 9, 13);
                }
                // The clip is reset to the full 176 by 208 area before the page counter is drawn.
                g.setClip(0, 0, 176, 208);
                g.drawString((pageIndex + 1) + " / " + pageCount, 75, 144, 20);
                break;
            case 4:
                UiHelper.drawMenuScreen(g, cityOptions, cursor);
                break;
            case 5:
                // In state 5, playerNames holds the battle rows from buildActionMenu, not player
                // names.
                UiHelper.drawMenuScreen(g, playerNames, cursor);
                break;
            case 110:
            case 120:
                UiHelper.drawMenuScreen(g, actionOptions, cursor);
                break;
            case 42:
                UiHelper.drawMenuScreen(g, trapOptions, cursor);
                break;
            case 9:
                g.setColor(16777215);
                // Exit confirmation. handleExitMenu maps button 0 to save and exit and button 1
                // back to the root.
                UiHelper.drawInfoPanel(g, GameData.npcImage, "\u771f\u7684\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f");
                UiHelper.drawVerticalList(g, GameData.buttonLabels, cursor);
                break;
            case 111:
                // Cursor is fixed at 0 because the profile view is read-only.
                UiHelper.drawTwoColumnMenu(g, profileLines, 0);
                break;
            default:
                break;
        }
    }

    // 选择菜单
    private void handleMainMenu() {
        // What cursor means depends on the mode that built currentMenu. In mode 0 the menu has
        // four rows and row 3 is the exit label, so case 3 with mode 0 opens the same exit
        // confirmation as case 4.
        switch (cursor) {
            case 0:
                setMenu(1, 2);
                break;
            case 1:
                inSubScreen = true;
                break;
            case 2:
                // The label follows the current direction, which the packet 85 reply in
                // readToggleResult flips.
                if (game.getDirection() == 0) {
                    skillOptions[1] = "\u6f5c\u3000\u3000\u3000\u884c";
                } else {
                    skillOptions[1] = "\u89e3\u9664\u6f5c\u884c";
                }
                setMenu(3, 3);
                break;
            case 3:
                switch (mode) {
                    case 1:
                        // Mode 1 sends packet 89 for target 1, and readSurrenderReply handles the
                        // reply. Mode 2 sends packet 87 for target 2, and readSearchResult handles
                        // the reply.
                        sendGotoCity((byte) game.getTargetId((byte) 1));
                        return;
                    case 2:
                        sendAttackCity(game.getTargetId((byte) 2));
                        return;
                    case 0:
                        this.setMenu(9, 2);
                        return;
                }
                return;
            case 4:
                this.setMenu(9, 2);
                break;
        }
    }

    // 选择附近玩家或地区玩家
    private void handleNearbyMenu() {
        switch (cursor) {
            case 0:
                // With no ships nearby it shows a notice and falls back to the root menu.
                if (game.shipCount == 0) {
                    message = "\u9644\u8fd1\u65e0\u73a9\u5bb6";
                    showMessage = true;
                    setMenu(0, currentMenu.length);
                } else {
                    pageIndex = 0;
                    // The nearby list is built locally as a single page.
                    pageCount = 1;
                    playerNames = new String[game.shipCount];
                    for (byte i = 0; i < game.shipCount; i++) {
                        playerNames[i] = game.ships[i].playerName;
                    }
                    setMenu(11, game.shipCount);
                }
                break;
            case 1:
                pageIndex = 0;
                // The region list always starts at page 0. The menu stays in state 1 until packet
                // 41 arrives and readPlayerList switches to state 12.
                GameData.sendByteCommand(pageIndex);
                game.setBusy(true);
                break;
            default:
                break;
        }
    }

    // 选择技能
    private void handleActionMenu() {
        switch (cursor) {
            case 0:
                // Packet 86 is answered in readHealResult. Packet 85 carries the current direction
                // and is answered in readToggleResult. Packet 82 is answered in readMessage.
                sendHealRequest();
                break;
            case 1:
                sendSkillRequest((byte) game.getDirection());
                break;
            case 2:
                sendTownInfoRequest();
                break;
            default:
                break;
        }
    }

    // 选择城镇操作
    private void handleTownMenu() {
        switch (cursor) {
            case 0:
                // Entering port needs no request. Choice 1 sends packet 83 for target 1, and
                // readCityAttackReply handles the reply.
                game.enterPort();
                break;
            case 1:
                sendCityRequest((byte) game.getTargetId((byte) 1));
                break;
            default:
                break;
        }
    }

    // 选择战斗选项
    private void handleSurrender() {
        // The server gets the row number plus one, so the first row is 1, the same value onTick
        // sends on timeout. For attackResult 0, the last row is battleModes[5] in both the
        // five-row and six-row layouts. With six rows, cursor 5 sends 6 and also closes the battle
        // here without waiting for a reply.
        sendSurrender((byte) (cursor + 1));
        if (attackResult == 0 && cursor == itemCount - 1) {
            game.setBusy(false);
            message = "对手接受了你的投降!";
            showMessage = true;
            closeAfterMessage = true;
            game.setSailing(false);
        }
    }

    // 对选中玩家执行操作
    private void handlePlayerAction(GameState player) {
        switch (cursor) {
            case 0:
                // Opens a compose form of kind 5, addressed to the chosen player's name.
                _MIDlet.showScreen(new ComposeForm(this, 5, player.playerName));
                break;
            case 1:
                // Sends the player id and waits for the reply with busy set.
                GameData.sendIntCommand(player.playerId);
                game.setBusy(true);
                break;
            case 2:
                // Self-attack is blocked by comparing names with the local player's name.
                // Otherwise packet 84 goes out and readRetreatReply handles the answer.
                if (player.playerName.equals(GameData.gameState.playerName)) {
                    message = "不能攻击自己！";
                    showMessage = true;
                } else {
                    sendAttackRequest(player.playerId);
                }
                break;
            default:
                break;
        }
    }

    // 选择退出方式
    private void handleExitMenu() {
        switch (cursor) {
            case 0:
                game.saveAndExit(true);
                break;
            case 1:
                setMenu(0, currentMenu.length);
                break;
            default:
                break;
        }
    }

    // 设置菜单为指定状态和选项数量
    private void setMenu(int screen, int count) {
        // cursor is reset on every state change, so an index from the previous menu never carries
        // over.
        screenState = screen;
        itemCount = count;
        cursor = 0;
    }

    // 显示消息并重置状态
    public void showMessageAndReset(byte sailing, String msg) {
        // A value of 1 also clears the pending targets in GameData before the notice.
        if (sailing == 1) {
            GameData.clearPendingTargets();
        }
        this.message = msg;
        this.showMessage = true;
        // The notice closes the whole menu when dismissed. Clearing inSubView and detailView stops
        // paint and onTick from handing off to the finished battle scene.
        this.closeAfterMessage = true;
        game.setSailing(false);
        inSubView = false;
        detailView = null;
        // Packet 96 has no payload, and its reply goes to readPing, which reads nothing.
        sendPing();
    }

    //发送攻击玩家请求
    private void sendAttackRequest(int targetId) {
        // Every request is built the same way: a big-endian two-byte command number from
        // DataOutputStream, then the payload, in a memory buffer whose bytes go to
        // PacketDispatcher.send after the try block.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(84);
            // The id goes through VarIntCodec, the same codec readPlayerList uses to read player
            // ids.
            dos.write(VarIntCodec.encodeInt(targetId));
            // Busy stays set until the matching reply handler clears it.
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(bos.toByteArray());
    }

    //发送上岸指令
    private void sendGotoCity(byte targetId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(89);
            dos.writeByte(targetId);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(bos.toByteArray());
    }

    //发送攻城指令
    private void sendCityRequest(byte targetId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(83);
            dos.writeByte(targetId);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        PacketDispatcher.send(bos.toByteArray());
    }

    //发送战斗选项指令
    private void sendSurrender(byte targetId) {
        // The timer is stopped first so onTick cannot send a second, automatic choice after this
        // one.
        guardTimerActive = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(93);
            dos.writeByte(targetId);
            // Clears the countdown text that startGuardTimer put on the game screen.
            game.showMessage("");
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    //发送探索指令
    private void sendAttackCity(int targetId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(87);
            dos.write(VarIntCodec.encodeInt(targetId));
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    //发送机关处理指令
    private void sendAttackPlayer(int targetId, byte split) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(88);
            dos.write(VarIntCodec.encodeInt(targetId));
            // The trap option index (0 or 1) follows the target id.
            dos.writeByte(split);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    //发送医疗指令
    private void sendHealRequest() {
        // Heal and scout requests carry only the command number.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(86);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    //发送潜行指令
    private void sendSkillRequest(byte targetId) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(85);
            dos.writeByte(targetId);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    //发送侦查指令
    private void sendTownInfoRequest() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(82);
            game.setBusy(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    // 只发送指令号 96，不附带数据
    private void sendPing() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Unlike the other requests, this one does not set busy.
            dos.writeShort(96);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(bos.toByteArray());
    }

    // 处理攻击回应
    private void readRetreatReply(DataInputStream dis) {
        try {
            // Result 0 starts a fight as attacker. setMenu(5, 6) sets a provisional count, and
            // buildActionMenu then replaces itemCount with the real five or six rows.
            byte result = dis.readByte();
            if (result == 0) {
                attackResult = 0;
                game.setSailing(true);
                setMenu(5, 6);
                buildActionMenu();
                startGuardTimer();
            } else if (result == 1) {
                message = "对方跑远了,无法攻击到对方";
                showMessage = true;
            } else if (result == 0x25) {
                message = "那是你自己的船";
                showMessage = true;
            } else {
                message = "对方正在战斗中";
                showMessage = true;
            }
            // Busy is cleared whatever the result was.
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理探索结果
    private void readSearchResult(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            switch (result) {
                case 0:
                    // Result 0 shows the server text first. State 42 (trap options) becomes
                    // visible once that notice is dismissed. Result values other than 0, 1 and 2
                    // only clear busy.
                    message = dis.readUTF();
                    showMessage = true;
                    setMenu(42, 2);
                    break;
                case 1:
                    message = "很遗憾,什么都没有发现";
                    showMessage = true;
                    setMenu(0, currentMenu.length);
                    break;
                case 2:
                    message = dis.readUTF();
                    int exp = VarIntCodec.readInt(dis);
                    // The server-given amount is added to exp and shown in the notice.
                    GameData.gameState.exp += exp;
                    message += ", 获得" + exp + "经验值";
                    showMessage = true;
                    setMenu(0, currentMenu.length);
                    break;
            }
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 无需处理
    private void readPing(DataInputStream dis) {

    }

    // 初始化战斗画面
    private void readDuelStart(DataInputStream dis) {
        try {
            // Flag 0 creates the battle scene that later handles packets 94 and 95. Any other flag
            // closes the menu after the notice and ends sailing.
            byte flag = dis.readByte();
            if (flag == 0) {
                detailView = new BattleScene(this);
            } else {
                message = "对方跑远了,无法攻击到对方";
                showMessage = true;
                closeAfterMessage = true;
                game.setSailing(false);
                game.setBusy(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理上岸结果
    private void readSurrenderReply(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            // 0 opens the city options (enter port or attack). Any other value enters the port
            // directly.
            if (result == 0) {
                setMenu(4, 2);
            } else {
                game.enterPort();
            }
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理医疗结果
    private void readHealResult(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            if (result == 0) {
                int exp = VarIntCodec.readInt(dis);
                // The amount is added to hp and shown in the notice.
                GameData.gameState.hp = GameData.gameState.hp
                        + exp;
                message = "通过医疗HP增加" + exp;
                showMessage = true;
            } else {
                message = "医疗失败";
                showMessage = true;
            }
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 根据职业和战斗类型生成战斗选项
    private void buildActionMenu() {
        // Jobs 0 and 1 share spell slot 9. The special label only matters when flag is true.
        String[] temp = null;
        boolean flag = false;
        String specialOption = "";

        // Each job value checks its own spellLevels slot (9, 2 or 18). Any other job value
        // never gets the special option.
        switch (GameData.gameState.job) {
            case 1:
            case 0:
                if (GameData.gameState.spellLevels[9] > 0) {
                    flag = true;
                    specialOption = "\u5a01\u3000\u3000\u5413";
                }
                break;
            case 2:
                if (GameData.gameState.spellLevels[2] > 0) {
                    flag = true;
                    specialOption = "\u552c\u3000\u3000\u9a97";
                }
                break;
            case 3:
                if (GameData.gameState.spellLevels[18] > 0) {
                    flag = true;
                    specialOption = "\u9a71\u3000\u3000\u9b54";
                }
                break;
        }
        // Layouts by attackResult, as battleModes indices (S = special): 0 gives 0,1,2,4,5, or
        // 0,1,2,S,4,5 with the special option and job not 3. 1 gives 0,1,2,4, or 0,1,2,S,4. 2
        // gives 0,1,2. 3 is like 1, but job 3 never gets S.
        switch (attackResult) {
            case 0:
                if (GameData.gameState.job == 3 || !flag) {
                    temp = new String[5];
                    System.arraycopy(battleModes, 0, temp, 0, 3);
                    System.arraycopy(battleModes, 4, temp, 3, 2);
                    break;
                }
                // All six rows are copied, then index 3 is overwritten. For example, job 0 with
                // spellLevels[9] = 2 gives rows 0, 1, 2, special, 4, 5.
                temp = new String[6];
                System.arraycopy(battleModes, 0, temp, 0, 6);
                temp[3] = specialOption;
                break;

            case 1:
                if (flag) {
                    temp = new String[5];
                    System.arraycopy(battleModes, 0, temp, 0, 5);
                    temp[3] = specialOption;
                    break;
                }
                temp = new String[4];
                System.arraycopy(battleModes, 0, temp, 0, 3);
                temp[3] = battleModes[4];
                break;

            case 2:
                temp = new String[3];
                System.arraycopy(battleModes, 0, temp, 0, 3);
                break;

            case 3:
                if (flag && GameData.gameState.job != 3) {
                    temp = new String[5];
                    System.arraycopy(battleModes, 0, temp, 0, 5);
                    temp[3] = specialOption;
                    break;
                }
                temp = new String[4];
                System.arraycopy(battleModes, 0, temp, 0, 3);
                temp[3] = battleModes[4];
                break;
        }

        // itemCount follows the built length so cursor wrapping matches the rows. playerNames is
        // reused to hold the rows that state 5 draws.
        itemCount = (byte) temp.length;
        playerNames = temp;
    }

    //处理信息
    private void readMessage(DataInputStream dis) {
        try {
            // The text comes straight from the server and busy is cleared. The current menu state
            // does not change.
            message = dis.readUTF();
            showMessage = true;
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理潜行切换结果
    private void readToggleResult(DataInputStream dis) {
        try {
            // The reply byte is read and ignored. The local direction flips whatever the value is,
            // and the popup closes.
            dis.readByte();
            if (game.getDirection() == 0) {
                game.setDirection((byte) 1);
            } else {
                game.setDirection((byte) 0);
            }
            setMenu(0, currentMenu.length);
            active = false;
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理攻击通知
    private void readAttackedNotice(DataInputStream dis) {
        try {
            // Read order is name, type byte, level byte, weapon name, and it must match the packet
            // layout.
            String attackerName = dis.readUTF();
            byte attackerType = dis.readByte();
            byte attackerLevel = dis.readByte();
            String weaponName = dis.readUTF();
            message = "受到攻击： ";
            // Types 0 to 3 index jobNames and count as a player attack (attackResult 0). Type 4
            // gives 1 and type 6 gives 3. Any other type leaves attackResult at its previous
            // value.
            if (attackerType < 4) {
                message += attackerName + "  (" + attackerLevel + "级 "
                        + GameData.jobNames[attackerType] + "  " + weaponName + ")";
                attackResult = 0;
            } else {
                message += attackerName + "  (" + attackerLevel + "级)";
                if (attackerType == 4) {
                    attackResult = 1;
                } else if (attackerType == 6) {
                    attackResult = 3;
                }
            }
            // Forces the menu open over any sub-page, shows the notice, and then shows the battle
            // rows underneath once it is dismissed.
            inSubScreen = false;
            active = true;
            showMessage = true;
            game.setSailing(true);
            // Count 0 is provisional. buildActionMenu sets the real itemCount right after.
            setMenu(5, 0);
            buildActionMenu();
            startGuardTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理对城攻击结果
    private void readCityAttackReply(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            if (result == 0) {
                // attackResult 2 yields only the three battleModes rows 0, 1 and 2.
                attackResult = 2;
                game.setSailing(true);
                setMenu(5, 0);
                buildActionMenu();
                startGuardTimer();
            } else {
                message = "该城现在不能攻打";
                showMessage = true;
                setMenu(0, currentMenu.length);
            }
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理个人资料
    private void readProfile(DataInputStream dis) {
        try {
            byte result = dis.readByte();
            switch (result) {
                case 0:
                    profileLines = new String[9];
                    // The name is not in the reply. It comes from game.ships when the request was
                    // made from state 110, and otherwise from players, both indexed by
                    // selectedIndex.
                    if (screenState == 110) {
                        profileLines[0] = "\u6635\u79f0\uff1a"
                                + game.ships[selectedIndex].playerName;
                    } else {
                        profileLines[0] = "\u6635\u79f0\uff1a"
                                + players[selectedIndex].playerName;
                    }
                    // Six bytes follow, each used as an index into a GameData name table or as a
                    // 0/1 flag, then two UTF strings. The reads must stay in this order.
                    profileLines[1] = "\u804c\u4e1a\uff1a"
                            + GameData.jobNames[dis.readByte()];
                    profileLines[2] = "\u79cd\u65cf\uff1a"
                            + GameData.nationalityNames[dis.readByte()];
                    profileLines[3] = "\u6027\u522b\uff1a"
                            + GameData.genderNames[dis.readByte()];
                    profileLines[4] = "\u5a5a\u5426\uff1a"
                            + (dis.readByte() == 0 ? "\u672a\u5a5a" : "\u5df2\u5a5a");
                    profileLines[5] = "\u56fd\u5bb6\uff1a"
                            + GameData.countryNames[dis.readByte()];
                    profileLines[6] = "\u5934\u8854\uff1a"
                            + GameData.classNames[dis.readByte()];
                    profileLines[7] = "\u7ec4\u7ec7\uff1a" + dis.readUTF();
                    profileLines[8] = "\u8230\u8239\uff1a" + dis.readUTF();
                    // State 111 is drawn as a two-column view. Any key returns to the root menu.
                    setMenu(111, 5);
                    break;
                default:
                    message = "对方已经离线";
                    showMessage = true;
                    break;
            }
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理机关处理结果
    private void readItemResult(DataInputStream dis) {
        try {
            byte command = dis.readByte();
            // Command 0 with flag 0 subtracts the cost from hp, then a second flag picks
            // the notice. Command 0 with a nonzero flag sets hp to 1. Other command values
            // only clear busy.
            if (command == 0) {
                byte flag = dis.readByte();
                if (flag == 0) {
                    // Example: hp 100 with cost 30 leaves hp at 70 before the second flag is read.
                    int cost = VarIntCodec.readInt(dis);
                    GameData.gameState.hp = GameData.gameState.hp
                            - cost;
                    flag = dis.readByte();
                    if (flag == 0) {
                        message = dis.readUTF();
                        int exp = VarIntCodec.readInt(dis);
                        GameData.gameState.exp = GameData.gameState.exp
                                + exp;
                        message += ", 获得" + exp + "经验值";
                        showMessage = true;
                        setMenu(0, currentMenu.length);
                    } else {
                        message = "你闯过了机关,但仍不识此物";
                        showMessage = true;
                        setMenu(0, currentMenu.length);

                    }
                } else {
                    GameData.gameState.hp = 1;
                    message = "一缕青烟飘过,你找不到它了...";
                    showMessage = true;
                    setMenu(0, currentMenu.length);
                }
            } else if (command == 1) {
                message = "很遗憾,什么都没有发现.";
                showMessage = true;
                setMenu(0, currentMenu.length);
            }
            // Busy is cleared on every path, including unrecognised command values.
            game.setBusy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理地区玩家列表
    private void readPlayerList(DataInputStream dis) {
        try {
            // Busy is cleared before parsing, so it is released even if reading fails partway.
            game.setBusy(false);
            int total = VarIntCodec.readInt(dis);

            // Ceiling of total / 5: total 12 gives 3 pages, 10 gives 2, and 0 gives 0.
            if (total % 5 != 0) {
                pageCount = (total / 5) + 1;
            } else {
                pageCount = (total / 5);
            }
            // count is the number of rows on this page only, at most what one byte holds.
            byte count = dis.readByte();
            if (count == 0) {
                message = "此地无玩家";
                showMessage = true;
                setMenu(0, currentMenu.length);
            } else {
                players = new GameState[count];
                playerNames = new String[count];
                for (byte i = 0; i < count; i++) {
                    players[i] = new GameState();
                    players[i].playerId = VarIntCodec.readInt(dis);
                    players[i].playerName = dis.readUTF();
                    players[i].level = dis.readByte();
                    // Row text is the name, three spaces, then level.
                    playerNames[i] = players[i].playerName + "   " + players[i].level;
                }
                // The state becomes 12 only after all rows are read, so paging and confirm see a
                // complete list.
                setMenu(12, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each reply packet type to its reader. Types 94 and 95 need detailView to have been
     * created by packet 93 first. Every packet ends with a repaint.
     */
    public void onPacket(short packetType, DataInputStream dis) {
        switch (packetType) {
            case 41:
                readPlayerList(dis);
                break;
            case 42:
                readProfile(dis);
                break;
            case 82:
                readMessage(dis);
                break;
            case 83:
                readCityAttackReply(dis);
                break;
            case 84:
                readRetreatReply(dis);
                break;
            case 85:
                readToggleResult(dis);
                break;
            case 86:
                readHealResult(dis);
                break;
            case 87:
                readSearchResult(dis);
                break;
            case 88:
                readItemResult(dis);
                break;
            case 89:
                readSurrenderReply(dis);
                break;
            case 92:
                readAttackedNotice(dis);
                break;
            case 93:
                readDuelStart(dis);
                break;
            case 94:
            case 95:
                detailView.onPacket(packetType, dis);
                game.setBusy(false);
                break;
            case 96:
                readPing(dis);
                break;
            default:
                // Types not listed here, such as profile sub-page traffic, go to subScreen.
                subScreen.onPacket(packetType, dis); // 其他指令交给子页面处理
        }
        refresh();
    }

    private void startGuardTimer() {
        // startTime is static, so it is shared by every instance of this class.
        startTime = System.currentTimeMillis();
        guardTimerActive = true;
        game.showMessage("30\u79d2\u540e\u6218\u6597\u5f00\u59cb\u4fdd\u5b88\u4f5c\u6218");
    }

    //战斗30秒处理
    public void onTick(long curTime) {
        // While the battle scene is shown, ticks go to it and the 30-second check is skipped.
        if (inSubView) {
            detailView.onTick(curTime);
        } else {
            if (guardTimerActive) {
                //如果超过30秒，自动选择第一个战斗选项
                if (System.currentTimeMillis() - startTime > 30 * 1000) {
                    sendSurrender((byte) 1);
                    setMenu(8, 0);
                    return;
                }
            }
        }
    }

    //设置模式
    public void setActive(boolean flag) {
        if (flag) {
            // findAction decides the mode, and the mode decides which root rows appear and what
            // confirm on row 3 does in handleMainMenu.
            mode = game.findAction();
            showMessage = false;
            if (mode != 0) {
                if (mode == 1) {
                    // Only mode 1 refreshes the shared last-activity time.
                    GameScreen.lastActivityTime = System.currentTimeMillis();
                }
            }
            switch (mode) {
                case 2:
                    itemCount = 5;
                    currentMenu = menuItems;
                    break;
                case 1:
                    itemCount = 5;
                    currentMenu = new String[itemCount];
                    for (byte i = 0; i < 5; i++) {
                        if (i == 3) {
                            // Row 3 shows the game's item name, spaced out by
                            // UiHelper.spreadChars, in place of the fixed label.
                            currentMenu[i] = UiHelper.spreadChars(game.getItemName());
                        } else {
                            currentMenu[i] = menuItems[i];
                        }
                    }
                    break;
                case 0:
                    // Mode 0 has four rows: rows 0 to 2, then the exit label at index 3.
                    itemCount = 4;
                    currentMenu = new String[itemCount];
                    for (byte i = 0; i < 3; i++) {
                        currentMenu[i] = menuItems[i];
                    }
                    currentMenu[3] = menuItems[4];
                    break;
            }
            // Restarts at the root with the cursor at 0. itemCount is taken again from the built
            // menu.
            setMenu(0, currentMenu.length);
        }
        // Passing false only hides the menu. States and lists stay as they were.
        active = flag;
    }
}
