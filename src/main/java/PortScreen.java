/*
 * Runs a port screen as a keypad-driven state machine. Its menus cover market trading, personal
 * goods, ships and city investment. onKey turns each key into a command from
 * GameScreen.toCommandType, then moves the cursor, edits a digit picker, changes page, confirms or
 * goes back. Each case changes screenState through setState, which resets the cursor and has
 * buildLabels fill currentLabels, currentValues and title for paint. Server work goes through send
 * methods: each writes a short packet type and its fields to PacketDispatcher.send. The reply
 * comes back through onPacket to a matching handler, which updates GameData and the lists, picks
 * the next state or message, and calls refresh.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Mobile client screen for port trading and city actions.
public class PortScreen extends Screen {
    // Screen states of the menu state machine.
    private static final int STATE_MAIN_MENU = 0;
    /**
     * Only distinctness matters here. These values appear only as switch labels, in comparisons
     * with lastState, and passed back to setState. None is ordered or computed, so a new state
     * just needs a value that is not already taken.
     */
    private static final int STATE_TRADE_MENU = 1;
    private static final int STATE_GOODS_MENU = 2;
    private static final int STATE_SHIP_MENU = 3;
    private static final int STATE_INVEST_MENU = 4;
    private static final int STATE_SHOP_MENU = 11;
    private static final int STATE_SHOP_SELL_MENU = 12;
    private static final int STATE_CARGO_LIST = 21;
    private static final int STATE_CARGO_SELL_LIST = 22;
    private static final int STATE_CARGO_VOID_LIST = 23;
    private static final int STATE_PORT_GOODS = 24;
    private static final int STATE_FLEET_MENU = 31;
    private static final int STATE_FLEET_SELL_LIST = 312;
    private static final int STATE_HIRE_CREW = 32;
    private static final int STATE_VOID_SHIP = 33;
    private static final int STATE_INVEST_LIST = 35;
    private static final int STATE_RENT_GOODS = 36;
    private static final int STATE_INVESTOR_LIST = 41;
    private static final int STATE_QUANTITY_NUMBER = 42;
    private static final int STATE_SHOP_BUY_COUNT = 112;
    private static final int STATE_SHOP_BUY_PAY = 113;
    private static final int STATE_SHOP_BUY_RATE = 114;
    private static final int STATE_SHOP_BUY_AGREE = 115;
    private static final int STATE_SHOP_SELL_COUNT = 121;
    private static final int STATE_SHOP_SELL_AGREE = 122;
    private static final int STATE_CARGO_CATEGORY = 211;
    private static final int STATE_ITEM_LIST = 212;
    private static final int STATE_CARGO_SELL_PRICE = 220;
    private static final int STATE_CARGO_SELL_AGREE = 221;
    private static final int STATE_CARGO_VOID_AMOUNT = 230;
    private static final int STATE_CARGO_VOID_AGREE = 231;
    private static final int STATE_PORT_GOODS_INFO = 240;
    private static final int STATE_PORT_GOODS_BUY_COUNT = 241;
    private static final int STATE_SHIP_DETAIL = 300;
    private static final int STATE_FLEET_CONSIGN_LIST = 311;
    private static final int STATE_CONSIGN_ITEM_INFO = 2110;
    private static final int STATE_CONSIGN_ITEM_LIST = 2111;
    private static final int STATE_CONSIGN_ITEM_AGREE = 2112;
    private static final int STATE_HIRE_CREW_INFO = 2120;
    private static final int STATE_HIRE_CREW_PAY = 2121;
    private static final int STATE_HIRE_CREW_RATE = 2122;
    private static final int STATE_HIRE_CREW_AGREE = 2123;
    private static final int STATE_INVEST_INFO = 350;
    private static final int STATE_RENT_INFO = 360;
    private static final int STATE_RENT_AGREE = 361;
    private static final int STATE_FLEET_SELL_INFO = 3110;
    private static final int STATE_FLEET_SELL_PRICE = 3111;
    private static final int STATE_FLEET_BUY_COUNT = 320;
    private static final int STATE_FLEET_BUY_AGREE = 321;
    private static final int STATE_FLEET_VOID_FROM_SHIP = 330;
    private static final int STATE_FLEET_VOID_COUNT = 331;
    private static final int STATE_FLEET_SWITCH_INFO = 3120;
    private static final int STATE_FLEET_SWITCH_AGREE = 3121;
    private static final int STATE_FLEET_SWITCH_RATE = 3122;
    private static final int STATE_FLEET_SWITCH_CONFIRM = 3123;
    private static final int STATE_INVESTOR_INFO = 410;
    private static final int STATE_INVESTOR_PROFILE = 411;
    private static final int STATE_SEND_COIN_AGREE = 420;

    // Mutable screen fields used by the game flow.
    private GamePanel game;
    /**
     * Ship records from reply 22, shown in STATE_FLEET_CONSIGN_LIST. After a successful reply 27
     * the chosen record is dropped with removeRecord, so the list shrinks locally without a new
     * request.
     */
    private ItemRecord[] hireOffers;
    /**
     * Ship records from reply 18. STATE_HIRE_CREW and STATE_VOID_SHIP both read this array, and
     * sellMode decides which of them the reply opens. A reply with no rows leaves the previous
     * array in place.
     */
    private ItemRecord[] shopItems;
    /**
     * Ship records from reply 114, listed in STATE_INVEST_LIST. The chosen shipId is sent in
     * packet 31 or used in a detail query.
     */
    private ItemRecord[] investItems;
    /**
     * Ship records from reply 113, listed in STATE_RENT_GOODS. Each value is also the base for the
     * fee check, value / 10, before packet 32 is sent.
     */
    private ItemRecord[] rentItems;
    /**
     * Items from reply 23 for the category in pendingSlot. Entries are removed by id once reply 35
     * succeeds.
     */
    private Item[] crewList;
    /**
     * Local list built by buildCargoList from GameData.targets entries whose storage is 0 or 1.
     * The whole list is held here and shown five per page, with page * 5 as the offset.
     */
    private Item[] cargo;
    /**
     * One server page of stored items from reply 21. Indexes into it are page-relative because it
     * never holds more than that page.
     */
    private Item[] portGoods;
    /**
     * Ship details parsed from reply 33 and drawn, together with picture, in STATE_SHIP_DETAIL.
     */
    private ItemRecord shopInfo;
    /**
     * Set to 0 by sendRentRequest and to 1 by sendRentPriceRequest. Both send packet 18, so
     * onOwnShipList reads this to know whether the reply opens STATE_HIRE_CREW or STATE_VOID_SHIP.
     */
    private byte sellMode;
    /**
     * While true, paint draws only message over the NPC image. The next key press clears it and is
     * used for nothing else.
     */
    private boolean hasMessage = false;
    private String message;
    /**
     * Rows for the current state, rebuilt by buildLabels. Its length is also passed to setState
     * when going back from the investor info state.
     */
    private String[] currentLabels;
    /**
     * Eight profile lines built from reply 118 and drawn in STATE_INVESTOR_PROFILE.
     */
    private String[] detailLines;
    /**
     * Numbers drawn beside currentLabels in the paged list states, one per row and in the same
     * order.
     */
    private int[] currentValues;
    /**
     * Prompt text for the info-panel and number-picker states. buildLabels sets it, often with a
     * computed amount joined in.
     */
    private String title;
    /**
     * Image decoded from the byte block at the start of reply 33.
     */
    public Image picture = null;
    /**
     * Four entries. Their order matches the cursor cases 0 to 3 in openMainMenu.
     */
    private String[] mainMenuLabels = { "\u5e02\u3000\u3000\u3000\u573a", "\u5546\u3000\u3000\u3000\u5e97",
            "\u8239\u3000\u3000\u3000\u5382", "\u6295\u3000\u3000\u3000\u8d44" };
    /**
     * Shared label pool. The trade menu shows entries 0 and 1 only, the goods menu shows 0, 1, 2
     * and 5, and the ship menu shows all six.
     */
    private String[] tradeMenuLabels = { "\u4e70\u3000\u3000\u3000\u8fdb", "\u5356\u3000\u3000\u3000\u51fa",
            "\u5bc4\u3000\u3000\u3000\u5356", "\u5bc4\u3000\u3000\u3000\u5b58", "\u6362\u3000\u3000\u3000\u8239",
            "\u53d6\u3000\u3000\u3000\u56de" };
    /**
     * Referred to by fixed index in buildLabels, for example 0 and 1 for the two answer rows and 3
     * as the suffix after each rate. Reordering or inserting entries changes what every state
     * shows.
     */
    private String[] actionLabels = { "\u63a5\u53d7", "\u62d2\u7edd", "\u8fd8\u4ef7", "\u6298", "\u5bc4\u3000\u5356\u3000\u54c1",
            "\u975e\u5bc4\u5356\u54c1", "\u706b\u3000\u3000\u3000\u70ae", "\u6212\u3000\u3000\u3000\u6307",
            "\u62ab\u3000\u3000\u3000\u98ce", "\u62a4\u3000\u8eab\u3000\u7b26", "\u5b9d\u3000\u3000\u3000\u77f3",
            "\u5176\u3000\u3000\u3000\u4ed6", "\u8d2d\u4e70", "\u67e5\u770b", "\u7ea7", "\u6295\u3000\u8d44\u3000\u4eba",
            "\u6295\u3000\u3000\u3000\u8d44", "\u786e\u5b9a", "\u53d6\u6d88", "\u7269\u4ef7:", "\u5546\u4e1a:", "\u7279\u4ea7",
            "\u5356\u51fa", "\u5bc4\u5356", "\u53d6\u56de", "\u6362\u8239" };
    /**
     * Also referred to by fixed index across the class. Several entries are joined with numbers,
     * and some have their first character dropped with substring(1) before use, so an edit must
     * keep each index and its leading character in place.
     */
    private String[] messages = { "\u5bf9\u4e0d\u8d77,\u6700\u591a\u53ea\u80fd\u5e265\u79cd\u5546\u54c1", "\u6bcf\u4ef6",
            "\uff0c\u4e70\u591a\u5c11\uff1f", "\u4ef6", "\uff0c\u6536\u4f60 ", "\uff0c\u53ef\u4ee5\u5417\uff1f", "\u8fd8\u4ef7\u8981\u5148\u6536",
            "\u5b9a\u91d1\uff0c\u53ef\u4ee5\u5417\uff1f", "\u8bf7\u9009\u62e9\u6298\u6263\u6570",
            "\u8c22\u8c22\u6367\u573a\uff0c\u4e0b\u6b21\u518d\u6765\u6211\u4e00\u5b9a\u7ed9\u4f60\u4e2a\u597d\u4ef7\u94b1",
            "\u770b\u6765\u4f60\u6ca1\u4ec0\u4e48\u8bda\u5fc3\u505a\u751f\u610f\uff0c\u5b9a\u91d1\u6211\u6ca1\u6536\u4e86\uff0c\u4e0b\u6b21\u518d\u6765\u5427", "\uff0c\u5356\u591a\u5c11\uff1f",
            "\uff0c\u4ed8\u4f60", "\u8bf7\u9009\u62e9\u60f3\u8981\u7684\u4ef7\u683c", "\u60a8\u5c31\u653e\u5fc3\u5427", "\u53d6\u56de\u8981\u4ed8\u624b\u7eed\u8d39",
            "\u591a\u8c22\uff0c\u5e0c\u671b\u4e0b\u6b21\u8fd8\u53ef\u4ee5\u5e2e\u5230\u60a8", "\u62b1\u6b49\uff0c\u60a8\u94b1\u4e0d\u591f\uff0c\u4e1c\u897f\u4eca\u5929\u60a8\u62ff\u4e0d\u8d70",
            "\u60a8\u7684\u8239\u5df2\u5bc4\u5b58", "\u8239\u4e0a\u7684\u8d27\u7269\u65b0\u8239\u653e\u4e0d\u4e0b\uff0c\u5148\u5356\u6389\u4e00\u4e9b\u5427",
            "\u6c34\u624b\u957f\uff1a\u66f4\u6362\u4e86\u65b0\u8239\uff0c\u65e7\u8239\u5b58\u5728\u8239\u575e\u5907\u7528",
            "\u8bf7\u9009\u62e9\u64cd\u4f5c", "\u4f60\u7684\u94b1\u4e0d\u591f\uff01", "\u8bf7\u9009\u62e9\u6295\u8d44\u91d1\u989d",
            "\u62b1\u6b49\uff0c\u6ca1\u6709\u8be5\u7c7b\u5546\u54c1\uff01", "\u5c0f\u5212\u8247\u4e0d\u80fd\u5bc4\u5b58\uff01",
            "\u62b1\u6b49\uff0c\u8fd9\u8d27\u5df2\u7ecf\u552e\u7a7a\u4e86\uff01", "\u4f60\u6ca1\u4ec0\u4e48\u53ef\u5356\u7684\uff01",
            "\u4efb\u52a1\u9053\u5177\u4e0d\u80fd\u51fa\u552e", "\u6ca1\u6709\u53ef\u53d6\u56de\u7684\u8239",
            "\u8239\u4e0a\u8fd8\u6709\u8d27\u7269\u6216\u6c34\u624b,\u8bf7\u5148\u628a\u8239\u6e05\u7a7a", "\u62b1\u6b49\uff0c\u73b0\u5728\u4e0d\u80fd\u5bc4\u5356",
            "\u6ca1\u6709\u53ef\u6362\u7684\u8239", "\u4f60\u6ca1\u6709\u53ef\u53d6\u7684\u4e1c\u897f", "\u4f60\u8fd8\u4e0d\u61c2\u4ea4\u6d89\u672f\uff0c\u4e0d\u80fd\u8fd8\u4ef7", "\u8239\u575e\u91cc\u5df2\u7ecf\u5b58\u4e0d\u4e0b\u4f60\u7684\u8239\u4e86\uff01",
            "\u80cc\u5305\u91cc\u5df2\u7ecf\u653e\u4e0d\u4e0b\u4f60\u7684\u7269\u54c1\u4e86\uff01", "\u4f60\u8981\u4e3a\u672c\u57ce\u6295\u8d44", "\uff0c\u786e\u5b9a\u5417\uff1f", "\u4f60\u8239\u4e0a\u7684\u7a7a\u4ed3\u592a\u5c11" };

    // Current list, paging, input, and dialog state.
    private int screenState = 0;
    /**
     * State saved by onShipDetail just before the detail view opens. Any key in the detail view
     * returns here.
     */
    private int lastState = 0;
    /**
     * In list states, the number of selectable rows, which bounds and wraps the cursor. In
     * number-picker states, the number of digits in quantityDigits.
     */
    private int itemCount = 0;
    /**
     * Row index in list states and digit position in picker states. setState resets it to 0 on
     * every state change.
     */
    private byte cursor = 0;
    /**
     * The index is relative to whatever array the choosing state showed. For the cargo lists it is
     * already absolute (page * 5 + cursor). For game.items and game.ships it is the row on the
     * current page, and page * 5 is added where it is used.
     */
    private byte selectedIndex;
    /**
     * Category row picked in STATE_CARGO_CATEGORY. sendInvest sends it with page, so paging
     * through the list resends the same category.
     */
    private byte pendingSlot;
    /**
     * Digits of the number picker, turned into a value with UiHelper.bytesToInt. Its length equals
     * itemCount while a picker state is shown.
     */
    private byte[] quantityDigits;
    /**
     * Upper bound for the picker. A digit step that would make the value exceed it is undone.
     */
    private int maxAmount;
    /**
     * Three discount figures from computeRates, shown as rows only. Confirming sends cursor + 1 as
     * the discount byte, not the figure itself.
     */
    private byte[] rates;
    /**
     * Investor records from reply 45, stored in GameState objects. Only playerId, playerName and
     * accountName are filled.
     */
    private GameState[] investors;
    /**
     * Index into investors for the info, view and message actions.
     */
    private int selectedInvestor;
    /**
     * Zero-based page. For server lists it is sent as a byte in the request; for cargo, game.items
     * and game.ships it offsets indexes by page * 5.
     */
    private int page;
    /**
     * Taken from the server reply, or computed locally as the item count divided by 5 and rounded
     * up.
     */
    private int pageCount;

    /**
     * Loads NPC image 1 for the info panels, opens the main menu with four rows and asks for a
     * repaint.
     */
    public PortScreen(GamePanel game) {
        this.game = game;
        GameData.loadNpcImage(1);
        setState(STATE_MAIN_MENU, 4);
        refresh();
    }

    /**
     * Handles one key press. A pending message or the ship detail view consumes the key first.
     * Otherwise the command type and the current state choose the action, and refresh repaints at
     * the end.
     */
    public void onKey(int keyCode) {
        // Dismissing the message is all this key does; it is not also applied to the state below.
        if (hasMessage) {
            hasMessage = false;
            message = null;
            refresh();
            return;
        }
        // Any key leaves the ship detail view.
        if (screenState == STATE_SHIP_DETAIL) {
            // lastState can only equal STATE_SHIP_DETAIL when a second detail reply arrived while
            // the view was already open. In that case the code goes to the main menu instead of
            // back into the detail view.
            if (screenState == lastState) {
                setState(STATE_MAIN_MENU, 4);
            } else {
                // Returns with a count of 2 and the cursor at 0. buildLabels then rebuilds the
                // labels for that state from the data already held.
                setState(lastState, 2);
            }
            refresh();
            return;
        }
        // Commands 1 and 2 step the cursor or the current digit, 3 and 4 change page or digit
        // position, 5 confirms and 6 goes back. Any other value does nothing but repaint.
        switch (GameScreen.toCommandType(keyCode)) {
            case 1:
                switch (screenState) {
                    case STATE_QUANTITY_NUMBER:
                    case STATE_SHOP_BUY_COUNT:
                    case STATE_SHOP_SELL_COUNT:
                    case STATE_CARGO_VOID_AGREE:
                    case STATE_FLEET_VOID_COUNT:
                        // A digit below 9 goes up by one, but the step is undone if the whole
                        // value would then pass maxAmount. A 9 wraps to 0, which only lowers the
                        // value, so it needs no check.
                        if (quantityDigits[cursor] < 9) {
                            quantityDigits[cursor]++;
                            if (UiHelper.bytesToInt(quantityDigits) > maxAmount) {
                                quantityDigits[cursor]--;
                            }
                        } else {
                            quantityDigits[cursor] = 0;
                        }
                        break;
                    default:
                        // Wraps from the first row to the last, so the list is circular.
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = (byte) (itemCount - 1);
                        }
                        break;
                }
                break;
            case 2:
                switch (screenState) {
                    case STATE_QUANTITY_NUMBER:
                    case STATE_SHOP_BUY_COUNT:
                    case STATE_SHOP_SELL_COUNT:
                    case STATE_CARGO_VOID_AGREE:
                    case STATE_FLEET_VOID_COUNT:
                        // Stepping down from 0 wraps to 9 unless that passes maxAmount, in which
                        // case the digit stays at 0.
                        if (quantityDigits[cursor] > 0) {
                            quantityDigits[cursor]--;
                        } else {
                            quantityDigits[cursor] = 9;
                            if (UiHelper.bytesToInt(quantityDigits) > maxAmount) {
                                quantityDigits[cursor] = 0;
                            }
                        }
                        break;
                    default:
                        // Wraps from the last row back to the first.
                        if (cursor < itemCount - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                }
                break;
            // Command 3: for server-backed lists, page goes down and the same request is resent
            // for that page, and the reply rebuilds the view. Cargo, game.items and game.ships are
            // held whole, so only the labels are rebuilt.
            case 3:
                switch (screenState) {
                    case STATE_CARGO_SELL_LIST:
                    case STATE_CARGO_VOID_LIST:
                        // Every cargo page before the last is full, so going back always gives
                        // five rows.
                        if (page > 0) {
                            page--;
                            itemCount = 5;
                        }
                        buildLabels();
                        break;
                    case STATE_PORT_GOODS:
                        if (page > 0) {
                            page--;
                            sendListRequest();
                        }
                        break;
                    case STATE_HIRE_CREW:
                        if (page > 0) {
                            page--;
                            sendRentRequest();
                        }
                        break;
                    case STATE_VOID_SHIP:
                        if (page > 0) {
                            page--;
                            sendRentPriceRequest();
                        }
                        break;
                    case STATE_INVEST_LIST:
                        if (page > 0) {
                            page--;
                            sendInvestRequest();
                        }
                        break;
                    case STATE_RENT_GOODS:
                        if (page > 0) {
                            page--;
                            sendRentItemRequest();
                        }
                        break;
                    case STATE_INVESTOR_LIST:
                        if (page > 0) {
                            page--;
                            sendInvestorList();
                        }
                        break;
                    // Moves the digit cursor one position. At the first position it instead fills
                    // all digits from maxAmount, which jumps straight to the largest value.
                    case STATE_QUANTITY_NUMBER:
                    case STATE_SHOP_BUY_COUNT:
                    case STATE_SHOP_SELL_COUNT:
                    case STATE_CARGO_VOID_AGREE:
                    case STATE_FLEET_VOID_COUNT:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            quantityDigits = UiHelper.intToBytes(maxAmount, itemCount);
                        }
                        break;
                    // buildLabels recomputes itemCount for the new page, so no count is set here.
                    case STATE_ITEM_LIST:
                        if (page > 0) {
                            page--;
                            buildLabels();
                        }
                        break;
                    case STATE_FLEET_CONSIGN_LIST:
                        if (page > 0) {
                            page--;
                            sendShipTrade();
                        }
                        break;
                    case STATE_FLEET_SELL_LIST:
                        if (page > 0) {
                            page--;
                            buildLabels();
                        }
                        break;
                    case STATE_CONSIGN_ITEM_LIST:
                        if (page > 0) {
                            page--;
                            sendInvest();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Command 4: the forward counterpart of command 3. Each list only advances while page
            // is below pageCount - 1.
            case 4:
                switch (screenState) {
                    case STATE_CARGO_SELL_LIST:
                    case STATE_CARGO_VOID_LIST:
                        // After moving forward, a last page gets the remainder rows. For example,
                        // 12 items give 3 pages and page 2 shows 12 % 5 = 2 rows. A count that
                        // divides evenly keeps 5.
                        if (page < pageCount - 1) {
                            page++;
                            itemCount = 5;
                            cursor = 0;
                        }
                        if (page == pageCount - 1) {
                            if (cargo.length % 5 == 0) {
                                itemCount = 5;
                            } else {
                                itemCount = cargo.length % 5;
                            }
                        }
                        buildLabels();
                        break;
                    case STATE_PORT_GOODS:
                        if (page < pageCount - 1) {
                            // The page only advances when the current server page holds a full
                            // five entries. A shorter page resends the request for the same page
                            // number.
                            if (portGoods.length == 5) {
                                page++;
                                sendListRequest();
                            } else {
                                sendListRequest();
                            }
                        }
                        break;
                    case STATE_HIRE_CREW:
                        if (page < pageCount - 1) {
                            if (shopItems.length == 5) {
                                page++;
                                sendRentRequest();
                            } else {
                                sendRentRequest();
                            }
                        }
                        break;
                    case STATE_VOID_SHIP:
                        if (page < pageCount - 1) {
                            if (shopItems.length == 5) {
                                page++;
                                sendRentPriceRequest();
                            } else {
                                sendRentPriceRequest();
                            }
                        }
                        break;
                    case STATE_INVEST_LIST:
                        if (page < pageCount - 1) {
                            page++;
                            sendInvestRequest();
                        }
                        break;
                    case STATE_RENT_GOODS:
                        if (page < pageCount - 1) {
                            page++;
                            sendRentItemRequest();
                        }
                        break;
                    case STATE_INVESTOR_LIST:
                        if (page < pageCount - 1) {
                            page++;
                            sendInvestorList();
                        }
                        break;
                    case STATE_QUANTITY_NUMBER:
                    case STATE_SHOP_BUY_COUNT:
                    case STATE_SHOP_SELL_COUNT:
                    case STATE_CARGO_VOID_AGREE:
                    case STATE_FLEET_VOID_COUNT:
                        // At the last digit position, every digit is reset to 0.
                        if (cursor < itemCount - 1) {
                            cursor++;
                        } else {
                            quantityDigits = UiHelper.intToBytes(0, itemCount);
                        }
                        break;
                    case STATE_ITEM_LIST:
                        if (page < pageCount - 1) {
                            page++;
                            // Uses setState, which resets the cursor. buildLabels then recomputes
                            // the row count for this slice of game.items.
                            setState(screenState, itemCount);
                        }
                        break;
                    case STATE_FLEET_CONSIGN_LIST:
                        if (page < pageCount - 1) {
                            if (hireOffers.length == 5) {
                                page++;
                                sendShipTrade();
                            } else {
                                sendShipTrade();
                            }
                        }
                        break;
                    case STATE_FLEET_SELL_LIST:
                        if (page < pageCount - 1) {
                            page++;
                            setState(screenState, itemCount);
                        }
                        break;
                    case STATE_CONSIGN_ITEM_LIST:
                        if (page < pageCount - 1) {
                            if (crewList.length == 5) {
                                page++;
                                sendInvest();
                            } else {
                                sendInvest();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Command 5 confirms the row or value under the cursor in the current state.
            case 5:
                switch (screenState) {
                    case STATE_MAIN_MENU:
                        openMainMenu();
                        break;
                    case STATE_TRADE_MENU:
                        openTradeMenu();
                        break;
                    case STATE_GOODS_MENU:
                        openGoodsMenu();
                        break;
                    case STATE_SHIP_MENU:
                        openShipMenu();
                        break;
                    case STATE_INVEST_MENU:
                        openInvestMenu();
                        break;
                    // Buying is allowed unless GameData.cargo already holds five kinds. In that
                    // case it is only allowed for a kind matching an existing entry's type and
                    // tier; otherwise messages[0] is shown.
                    case STATE_SHOP_MENU: {
                        page = 0;
                        selectedIndex = cursor;
                        int found = 0;
                        if (GameData.cargo.length == 5) {
                            for (byte index = 0; index < GameData.cargo.length; index++) {
                                if (GameData.cargo[index].type == game.marketGoods[cursor].type
                                        && GameData.cargo[index].tier == game.marketGoods[cursor].tier) {
                                    found = 1;
                                    break;
                                }
                            }
                        } else {
                            found = 1;
                        }
                        if (found != 0) {
                            // The picker has as many digits as the free space has. For example,
                            // 350 gives three digits, and the picker starts at 000 and cannot go
                            // past 350.
                            maxAmount = game.computeFreeSpace();
                            itemCount = Integer.toString(maxAmount).length();
                            quantityDigits = UiHelper.intToBytes(0, itemCount);
                            setState(STATE_SHOP_BUY_COUNT, itemCount);
                            break;
                        }
                        message = messages[0];
                        hasMessage = true;
                        break;
                    }
                    case STATE_SHOP_SELL_MENU:
                        page = 0;
                        selectedIndex = cursor;
                        // quantity holds the amount of this goods kind on board; onBuyResult adds
                        // bought quantities to it. The picker starts at the full amount and cannot
                        // go above it.
                        itemCount = Integer.toString(GameData.cargo[selectedIndex].quantity).length();
                        quantityDigits = UiHelper.intToBytes(GameData.cargo[selectedIndex].quantity, itemCount);
                        maxAmount = GameData.cargo[selectedIndex].quantity;
                        setState(STATE_SHOP_SELL_COUNT, itemCount);
                        break;
                    // Row 0 opens the category list. Row 1 shows the cached game.items, fetching
                    // it first with packet 17 when it is still null.
                    case STATE_CARGO_LIST:
                        switch (cursor) {
                            case 0:
                                page = 0;
                                setState(STATE_CARGO_CATEGORY, 6);
                                break;
                            case 1: {
                                page = 0;
                                if (game.items == null) {
                                    requestGoods();
                                    break;
                                }
                                // Page count is the length divided by 5, rounded up: 12 items give
                                // 3 pages and 10 items give 2.
                                int length = game.items.length;
                                if (length % 5 != 0) {
                                    pageCount = length / 5 + 1;
                                } else {
                                    pageCount = length / 5;
                                }
                                setState(STATE_ITEM_LIST, 0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Stored as an absolute cargo index so the sell and consign steps can index
                    // cargo directly.
                    case STATE_CARGO_SELL_LIST:
                        selectedIndex = (byte) (page * 5 + cursor);
                        setState(STATE_CARGO_SELL_PRICE, 2);
                        break;
                    case STATE_CARGO_VOID_LIST:
                        selectedIndex = (byte) (page * 5 + cursor);
                        setState(STATE_CARGO_VOID_AMOUNT, 2);
                        break;
                    // portGoods holds only the current server page, so the row index is already
                    // its index.
                    case STATE_PORT_GOODS:
                        selectedIndex = cursor;
                        setState(STATE_PORT_GOODS_INFO, 2);
                        break;
                    case STATE_FLEET_MENU:
                        switch (cursor) {
                            case 0:
                                page = 0;
                                sendShipTrade();
                                break;
                            case 1: {
                                page = 0;
                                // The ship list is fetched once into game.ships. While it is null,
                                // request 16 is sent, and its reply opens the list.
                                if (game.ships == null) {
                                    sendShipRequest();
                                    break;
                                }
                                int length = game.ships.length;
                                if (length % 5 != 0) {
                                    pageCount = length / 5 + 1;
                                } else {
                                    pageCount = length / 5;
                                }
                                setState(STATE_FLEET_SELL_LIST, 0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case STATE_HIRE_CREW:
                        selectedIndex = cursor;
                        setState(STATE_FLEET_BUY_COUNT, 2);
                        break;
                    case STATE_VOID_SHIP:
                        selectedIndex = cursor;
                        setState(STATE_FLEET_VOID_FROM_SHIP, 2);
                        break;
                    case STATE_INVEST_LIST:
                        selectedIndex = cursor;
                        setState(STATE_INVEST_INFO, 2);
                        break;
                    case STATE_RENT_GOODS:
                        selectedIndex = cursor;
                        setState(STATE_RENT_INFO, 2);
                        break;
                    case STATE_INVESTOR_LIST:
                        // Investors with a playerId of 0 cannot be opened. The playerId is what
                        // is sent as the id when viewing.
                        if (investors[cursor].playerId != 0) {
                            selectedInvestor = cursor;
                            setState(STATE_INVESTOR_INFO, 2);
                        }
                        break;
                    // A value of 0 is ignored, so the picker stays open until a nonzero amount is
                    // chosen.
                    case STATE_QUANTITY_NUMBER:
                        if (UiHelper.bytesToInt(quantityDigits) != 0) {
                            setState(STATE_SEND_COIN_AGREE, 2);
                        }
                        break;
                    // A count of 0 goes back to the market list. Otherwise the accept, reject and
                    // bargain rows open.
                    case STATE_SHOP_BUY_COUNT:
                        if (UiHelper.bytesToInt(quantityDigits) == 0) {
                            setState(STATE_SHOP_MENU, game.marketGoods.length);
                        } else {
                            setState(STATE_SHOP_BUY_PAY, 3);
                        }
                        break;
                    // Row 0 buys at the quoted price with discount 0. Row 1 goes back. Row 2
                    // starts a bargain, which depends on spellLevels[4].
                    case STATE_SHOP_BUY_PAY:
                        switch (cursor) {
                            case 0:
                                sendTransferRequest(game.marketGoods[selectedIndex].type, UiHelper.bytesToInt(quantityDigits), (byte) 0);
                                break;
                            case 1:
                                setState(STATE_SHOP_MENU, game.marketGoods.length);
                                break;
                            case 2:
                                // Offering a lower price is only possible when spellLevels[4] is
                                // nonzero. Otherwise messages[34] is shown and the flow returns to
                                // the list.
                                if (GameData.gameState.spellLevels[4] == 0) {
                                    message = messages[34];
                                    hasMessage = true;
                                    setState(STATE_SHOP_MENU, game.marketGoods.length);
                                } else {
                                    setState(STATE_SHOP_BUY_RATE, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 fills rates and shows the three discount rows. Row 1 goes back to the
                    // price offer.
                    case STATE_SHOP_BUY_RATE:
                        switch (cursor) {
                            case 0:
                                computeRates();
                                setState(STATE_SHOP_BUY_AGREE, 3);
                                break;
                            case 1:
                                setState(STATE_SHOP_BUY_PAY, 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    // The discount byte is cursor + 1, so 1 to 3 name the chosen rate row, while 0
                    // is kept for buying without a bargain.
                    case STATE_SHOP_BUY_AGREE:
                        sendTransferRequest(game.marketGoods[selectedIndex].type, UiHelper.bytesToInt(quantityDigits), (byte) (cursor + 1));
                        break;
                    case STATE_SHOP_SELL_COUNT:
                        if (UiHelper.bytesToInt(quantityDigits) == 0) {
                            setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                        } else {
                            setState(STATE_SHOP_SELL_AGREE, 2);
                        }
                        break;
                    // Row 0 sends packet 25 for the chosen kind and amount. Any other row goes
                    // back to the sell list.
                    case STATE_SHOP_SELL_AGREE:
                        if (cursor == 0) {
                            sendSellRequest(GameData.cargo[selectedIndex].type, UiHelper.bytesToInt(quantityDigits));
                        } else {
                            setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                        }
                        break;
                    // The category row is remembered in pendingSlot, and packet 23 asks for its
                    // first page. page was already reset to 0 when the category list opened.
                    case STATE_CARGO_CATEGORY:
                        pendingSlot = cursor;
                        sendInvest();
                        break;
                    // This is the row on the page. The later steps add page * 5 to reach the entry
                    // in game.items.
                    case STATE_ITEM_LIST:
                        selectedIndex = cursor;
                        setState(STATE_HIRE_CREW_INFO, 2);
                        break;
                    // Row 0 asks for confirmation to sell. Row 1 sends packet 74, whose reply text
                    // is shown as a message.
                    case STATE_CARGO_SELL_PRICE:
                        switch (cursor) {
                            case 0:
                                setState(STATE_CARGO_SELL_AGREE, 2);
                                break;
                            case 1:
                                sendBalance(cargo[selectedIndex].itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 sends packet 36 for the chosen item. Row 1 recomputes the page layout
                    // and returns to the list, because setState needs the row count of the current
                    // page.
                    case STATE_CARGO_SELL_AGREE:
                        switch (cursor) {
                            case 0:
                                sendItemSell(cargo[selectedIndex].itemId);
                                break;
                            case 1:
                                updatePaging();
                                setState(STATE_CARGO_SELL_LIST, itemCount);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 opens a seven-digit picker, all zeros, capped at 9999999. The chosen
                    // value is sent as the consign price.
                    case STATE_CARGO_VOID_AMOUNT:
                        switch (cursor) {
                            case 0:
                                maxAmount = 9999999;
                                itemCount = 7;
                                quantityDigits = new byte[itemCount];
                                for (byte index = 0; index < itemCount; index++) {
                                    quantityDigits[index] = 0;
                                }
                                setState(STATE_CARGO_VOID_AGREE, 7);
                                break;
                            case 1:
                                sendBalance(cargo[selectedIndex].itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    // A zero price is ignored. Any larger value is sent with the item id in packet
                    // 37.
                    case STATE_CARGO_VOID_AGREE:
                        if (UiHelper.bytesToInt(quantityDigits) > 0) {
                            sendConsignItem(cargo[selectedIndex].itemId, UiHelper.bytesToInt(quantityDigits));
                        }
                        break;
                    case STATE_PORT_GOODS_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_PORT_GOODS_BUY_COUNT, 2);
                                break;
                            case 1:
                                sendItemQuery(portGoods[selectedIndex].itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Retrieving costs price / 10 in whole units, checked against gold before
                    // sending. For example, a price of 1234 needs at least 123 gold. A shortfall
                    // shows messages[17] and returns to the list.
                    case STATE_PORT_GOODS_BUY_COUNT:
                        switch (cursor) {
                            case 0:
                                if (GameData.gameState.gold < portGoods[selectedIndex].price / 10) {
                                    message = messages[17];
                                    hasMessage = true;
                                    if (portGoods.length > 0) {
                                        setState(STATE_PORT_GOODS, portGoods.length);
                                    } else {
                                        setState(STATE_GOODS_MENU, 4);
                                    }
                                } else {
                                    sendItemRetrieve(portGoods[selectedIndex].itemId);
                                }
                                break;
                            case 1:
                                setState(STATE_PORT_GOODS_INFO, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_FLEET_CONSIGN_LIST:
                        selectedIndex = cursor;
                        setState(STATE_FLEET_SELL_INFO, 2);
                        break;
                    case STATE_FLEET_SELL_LIST:
                        selectedIndex = cursor;
                        setState(STATE_FLEET_SWITCH_INFO, 2);
                        break;
                    case STATE_FLEET_BUY_COUNT:
                        switch (cursor) {
                            case 0:
                                // Selling the ship in use (shipId equal to the player's) first
                                // needs checkShipClear. On failure that method has already set the
                                // message.
                                if (shopItems[selectedIndex].shipId == GameData.ship.shipId && !checkShipClear()) {
                                    setState(STATE_HIRE_CREW, shopItems.length);
                                    break;
                                }
                                setState(STATE_FLEET_BUY_AGREE, 2);
                                break;
                            case 1:
                                shopQuery(shopItems[selectedIndex].shipId, (byte) 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 sends packet 28 for the chosen ship. Row 1 goes back to the ship list.
                    case STATE_FLEET_BUY_AGREE:
                        switch (cursor) {
                            case 0:
                                sendRentCancel(shopItems[selectedIndex].shipId);
                                break;
                            case 1:
                                setState(STATE_HIRE_CREW, shopItems.length);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Same pattern as the sell branch above, but row 0 opens a seven-digit price
                    // picker. Confirming a nonzero price then sends packet 29.
                    case STATE_FLEET_VOID_FROM_SHIP:
                        switch (cursor) {
                            case 0:
                                if (shopItems[selectedIndex].shipId == GameData.ship.shipId && !checkShipClear()) {
                                    setState(STATE_VOID_SHIP, shopItems.length);
                                    break;
                                }
                                maxAmount = 9999999;
                                itemCount = 7;
                                quantityDigits = new byte[itemCount];
                                for (byte index = 0; index < itemCount; index++) {
                                    quantityDigits[index] = 0;
                                }
                                setState(STATE_FLEET_VOID_COUNT, 7);
                                break;
                            case 1:
                                shopQuery(shopItems[selectedIndex].shipId, (byte) 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_FLEET_VOID_COUNT:
                        if (UiHelper.bytesToInt(quantityDigits) > 0) {
                            sendPurchase(shopItems[selectedIndex].shipId, UiHelper.bytesToInt(quantityDigits));
                        }
                        break;
                    // Row 0 sends packet 31 with the chosen ship's id. Row 1 asks for its details
                    // with mode 1.
                    case STATE_INVEST_INFO:
                        switch (cursor) {
                            case 0:
                                sendInvestAmount(investItems[selectedIndex].shipId);
                                break;
                            case 1:
                                shopQuery(investItems[selectedIndex].shipId, (byte) 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 moves on to the fee confirmation. Row 1 asks for the ship's details
                    // with mode 0.
                    case STATE_RENT_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_RENT_AGREE, 2);
                                break;
                            case 1:
                                shopQuery(rentItems[selectedIndex].shipId, (byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_RENT_AGREE:
                        switch (cursor) {
                            case 0:
                                // Same fee rule as item retrieval: value / 10, checked against
                                // gold before sending.
                                if (GameData.gameState.gold < rentItems[selectedIndex].value / 10) {
                                    message = messages[17];
                                    hasMessage = true;
                                    setState(STATE_RENT_GOODS, rentItems.length);
                                } else {
                                    sendRentAdd(rentItems[selectedIndex].shipId);
                                }
                                break;
                            case 1:
                                setState(STATE_RENT_GOODS, rentItems.length);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_INVESTOR_INFO:
                        onInvestorAction();
                        break;
                    case STATE_INVESTOR_PROFILE:
                        setState(STATE_INVESTOR_LIST, 0);
                        break;
                    // Row 0 hands the picked amount to GameData.sendByteIntCommand and marks the
                    // game busy until a reply handler clears it. Row 1 returns to the invest menu.
                    case STATE_SEND_COIN_AGREE:
                        switch (cursor) {
                            case 0:
                                GameData.sendByteIntCommand((byte) 0, UiHelper.bytesToInt(quantityDigits));
                                game.setActive(true);
                                break;
                            case 1:
                                setState(STATE_INVEST_MENU, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 asks for confirmation. Row 1 sends packet 39, whose reply text is
                    // shown as a message.
                    case STATE_CONSIGN_ITEM_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_CONSIGN_ITEM_AGREE, 2);
                                break;
                            case 1:
                                sendItemQuery(crewList[selectedIndex].itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_CONSIGN_ITEM_LIST:
                        selectedIndex = cursor;
                        setState(STATE_CONSIGN_ITEM_INFO, 2);
                        break;
                    case STATE_CONSIGN_ITEM_AGREE:
                        switch (cursor) {
                            case 0:
                                sendRemoveCrew(crewList[selectedIndex].itemId);
                                break;
                            case 1:
                                setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Works on the full cached game.items, so the page offset is added to the row
                    // saved in selectedIndex.
                    case STATE_HIRE_CREW_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_HIRE_CREW_PAY, 3);
                                break;
                            case 1:
                                sendItemQuery(game.items[selectedIndex + page * 5].itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Same three-way choice as the market purchase, sent as packet 34 with
                    // discount 0 when accepted directly.
                    case STATE_HIRE_CREW_PAY:
                        switch (cursor) {
                            case 0:
                                sendHire(game.items[selectedIndex + page * 5].itemId, (byte) 0);
                                break;
                            case 1:
                                setState(STATE_ITEM_LIST, 0);
                                break;
                            case 2:
                                if (GameData.gameState.spellLevels[4] == 0) {
                                    message = messages[34];
                                    hasMessage = true;
                                    setState(STATE_ITEM_LIST, 0);
                                } else {
                                    setState(STATE_HIRE_CREW_RATE, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_HIRE_CREW_RATE:
                        switch (cursor) {
                            case 0:
                                computeRates();
                                setState(STATE_HIRE_CREW_AGREE, 3);
                                break;
                            case 1:
                                setState(STATE_ITEM_LIST, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_HIRE_CREW_AGREE:
                        sendHire(game.items[selectedIndex + page * 5].itemId, (byte) (cursor + 1));
                        break;
                    // Row 0 opens the price offer. Row 1 asks for details with mode 0.
                    case STATE_FLEET_SELL_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_FLEET_SELL_PRICE, 2);
                                break;
                            case 1:
                                shopQuery(hireOffers[selectedIndex].shipId, (byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Row 0 sends packet 27 for the chosen record. Reply 27 then removes it from
                    // hireOffers.
                    case STATE_FLEET_SELL_PRICE:
                        switch (cursor) {
                            case 0:
                                sendShipRemove(hireOffers[selectedIndex].shipId);
                                break;
                            case 1:
                                setState(STATE_FLEET_SELL_INFO, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Indexes the cached game.ships with the page offset, as the item list does.
                    case STATE_FLEET_SWITCH_INFO:
                        switch (cursor) {
                            case 0:
                                setState(STATE_FLEET_SWITCH_AGREE, 3);
                                break;
                            case 1:
                                shopQuery(game.ships[selectedIndex + page * 5].shipId, (byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Accept sends packet 26 with discount 0. Reject returns to the list. Bargain
                    // depends on spellLevels[4], as in the market.
                    case STATE_FLEET_SWITCH_AGREE:
                        switch (cursor) {
                            case 0:
                                sendFleetSell(game.ships[selectedIndex + page * 5].shipId, (byte) 0);
                                break;
                            case 1:
                                setState(STATE_FLEET_SELL_LIST, 0);
                                break;
                            case 2:
                                if (GameData.gameState.spellLevels[4] == 0) {
                                    message = messages[34];
                                    hasMessage = true;
                                    setState(STATE_FLEET_SELL_LIST, 0);
                                } else {
                                    setState(STATE_FLEET_SWITCH_RATE, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case STATE_FLEET_SWITCH_RATE:
                        switch (cursor) {
                            case 0:
                                computeRates();
                                setState(STATE_FLEET_SWITCH_CONFIRM, 3);
                                break;
                            case 1:
                                setState(STATE_FLEET_SELL_LIST, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    // As in the market, the discount byte is the chosen rate row plus one.
                    case STATE_FLEET_SWITCH_CONFIRM:
                        sendFleetSell(game.ships[selectedIndex + page * 5].shipId, (byte) (cursor + 1));
                        break;
                    default:
                        break;
                }
                break;
            // Command 6 goes back one level. Each state is mapped to the state it was entered
            // from, or from the main menu leaves the screen through game.switchPanel(0).
            case 6:
                switch (screenState) {
                    case STATE_MAIN_MENU:
                        game.switchPanel(0);
                        break;
                    case STATE_TRADE_MENU:
                    case STATE_GOODS_MENU:
                    case STATE_SHIP_MENU:
                    case STATE_INVEST_MENU:
                        setState(STATE_MAIN_MENU, 4);
                        break;
                    case STATE_SHOP_MENU:
                    case STATE_SHOP_SELL_MENU:
                        setState(STATE_TRADE_MENU, 2);
                        break;
                    case STATE_CARGO_LIST:
                    case STATE_CARGO_SELL_LIST:
                    case STATE_CARGO_VOID_LIST:
                    case STATE_PORT_GOODS:
                        setState(STATE_GOODS_MENU, 4);
                        break;
                    case STATE_FLEET_MENU:
                    case STATE_HIRE_CREW:
                    case STATE_VOID_SHIP:
                    case STATE_INVEST_LIST:
                    case STATE_RENT_GOODS:
                        setState(STATE_SHIP_MENU, 6);
                        break;
                    case STATE_INVESTOR_LIST:
                    case STATE_QUANTITY_NUMBER:
                    case STATE_SEND_COIN_AGREE:
                        setState(STATE_INVEST_MENU, 2);
                        break;
                    case STATE_SHOP_BUY_COUNT:
                    case STATE_SHOP_BUY_PAY:
                        setState(STATE_SHOP_MENU, game.marketGoods.length);
                        break;
                    case STATE_SHOP_BUY_RATE:
                        setState(STATE_SHOP_BUY_PAY, 3);
                        break;
                    case STATE_SHOP_BUY_AGREE:
                        setState(STATE_SHOP_BUY_RATE, 2);
                        break;
                    case STATE_SHOP_SELL_COUNT:
                        setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                        break;
                    case STATE_SHOP_SELL_AGREE:
                        setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                        break;
                    case STATE_CARGO_CATEGORY:
                    case STATE_ITEM_LIST:
                        setState(STATE_CARGO_LIST, 2);
                        break;
                    // updatePaging restores the row count of the current cargo page, because
                    // itemCount still holds the prompt's 2 at this point.
                    case STATE_CARGO_SELL_PRICE:
                        updatePaging();
                        setState(STATE_CARGO_SELL_LIST, itemCount);
                        break;
                    case STATE_CARGO_SELL_AGREE:
                        setState(STATE_CARGO_SELL_PRICE, 2);
                        break;
                    case STATE_CARGO_VOID_AMOUNT:
                        updatePaging();
                        setState(STATE_CARGO_VOID_LIST, itemCount);
                        break;
                    case STATE_CARGO_VOID_AGREE:
                        setState(STATE_CARGO_VOID_AMOUNT, 2);
                        break;
                    case STATE_PORT_GOODS_INFO:
                        setState(STATE_PORT_GOODS, portGoods.length);
                        break;
                    case STATE_PORT_GOODS_BUY_COUNT:
                        setState(STATE_PORT_GOODS_INFO, 2);
                        break;
                    case STATE_FLEET_CONSIGN_LIST:
                    case STATE_FLEET_SELL_LIST:
                        setState(STATE_FLEET_MENU, 2);
                        break;
                    case STATE_FLEET_BUY_COUNT:
                        setState(STATE_HIRE_CREW, shopItems.length);
                        break;
                    case STATE_FLEET_BUY_AGREE:
                        setState(STATE_FLEET_BUY_COUNT, 2);
                        break;
                    case STATE_FLEET_VOID_FROM_SHIP:
                        setState(STATE_VOID_SHIP, shopItems.length);
                        break;
                    case STATE_FLEET_VOID_COUNT:
                        setState(STATE_FLEET_VOID_FROM_SHIP, 2);
                        break;
                    case STATE_INVEST_INFO:
                        setState(STATE_INVEST_LIST, investItems.length);
                        break;
                    case STATE_RENT_INFO:
                        setState(STATE_RENT_GOODS, rentItems.length);
                        break;
                    case STATE_RENT_AGREE:
                        setState(STATE_RENT_INFO, 2);
                        break;
                    // currentLabels still holds this state's two action rows, but buildLabels
                    // replaces the count with investors.length for the list.
                    case STATE_INVESTOR_INFO:
                        setState(STATE_INVESTOR_LIST, currentLabels.length);
                        break;
                    case STATE_INVESTOR_PROFILE:
                        setState(STATE_INVESTOR_LIST, 0);
                        break;
                    case STATE_CONSIGN_ITEM_INFO:
                        setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
                        break;
                    case STATE_CONSIGN_ITEM_LIST:
                        setState(STATE_CARGO_CATEGORY, 6);
                        break;
                    case STATE_CONSIGN_ITEM_AGREE:
                        setState(STATE_CONSIGN_ITEM_INFO, 2);
                        break;
                    case STATE_HIRE_CREW_INFO:
                        setState(STATE_ITEM_LIST, 0);
                        break;
                    case STATE_HIRE_CREW_PAY:
                        setState(STATE_HIRE_CREW_INFO, 2);
                        break;
                    case STATE_HIRE_CREW_RATE:
                        setState(STATE_HIRE_CREW_PAY, 3);
                        break;
                    case STATE_HIRE_CREW_AGREE:
                        setState(STATE_HIRE_CREW_RATE, 2);
                        break;
                    case STATE_FLEET_SELL_INFO:
                        setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
                        break;
                    case STATE_FLEET_SELL_PRICE:
                        setState(STATE_FLEET_SELL_INFO, 2);
                        break;
                    case STATE_FLEET_SWITCH_INFO:
                        setState(STATE_FLEET_SELL_LIST, 0);
                        break;
                    case STATE_FLEET_SWITCH_AGREE:
                        setState(STATE_FLEET_SWITCH_INFO, 2);
                        break;
                    case STATE_FLEET_SWITCH_RATE:
                        setState(STATE_FLEET_SWITCH_AGREE, 3);
                        break;
                    case STATE_FLEET_SWITCH_CONFIRM:
                        setState(STATE_FLEET_SWITCH_AGREE, 3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Repaints after any command, including unhandled ones.
        refresh();
    }

    /**
     * A pending message replaces the whole view. Otherwise each state draws either a menu with a
     * header, a paged list with a header, a prompt with rows or digits, the ship detail, or the
     * investor profile.
     */
    public void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        if (hasMessage) {
            UiHelper.drawInfoPanel(graphics, GameData.npcImage, message);
            return;
        }
        // The header kind passed to drawHeader follows the menu branch. 0 is used for main and
        // investment, 1 for the market, 2 for goods and 3 for ships.
        switch (screenState) {
            case STATE_MAIN_MENU:
            case STATE_INVEST_MENU:
                UiHelper.drawHeaderBorder(graphics);
                UiHelper.drawOptionList(graphics, currentLabels, cursor);
                drawHeader(graphics, 0);
                break;
            case STATE_TRADE_MENU:
                UiHelper.drawHeaderBorder(graphics);
                UiHelper.drawOptionList(graphics, currentLabels, cursor);
                drawHeader(graphics, 1);
                break;
            case STATE_GOODS_MENU:
            case STATE_CARGO_LIST:
            case STATE_CARGO_CATEGORY:
                UiHelper.drawHeaderBorder(graphics);
                UiHelper.drawOptionList(graphics, currentLabels, cursor);
                drawHeader(graphics, 2);
                break;
            case STATE_SHIP_MENU:
            case STATE_FLEET_MENU:
                UiHelper.drawHeaderBorder(graphics);
                UiHelper.drawOptionList(graphics, currentLabels, cursor);
                drawHeader(graphics, 3);
                break;
            case STATE_SHOP_MENU:
            case STATE_SHOP_SELL_MENU:
                UiHelper.drawListWithNumbers(graphics, currentLabels, currentValues, page, pageCount, cursor);
                drawHeader(graphics, 1);
                break;
            case STATE_CARGO_SELL_LIST:
            case STATE_CARGO_VOID_LIST:
            case STATE_PORT_GOODS:
            case STATE_ITEM_LIST:
            case STATE_CONSIGN_ITEM_LIST:
                UiHelper.drawListWithNumbers(graphics, currentLabels, currentValues, page, pageCount, cursor);
                drawHeader(graphics, 2);
                break;
            case STATE_HIRE_CREW:
            case STATE_VOID_SHIP:
            case STATE_INVEST_LIST:
            case STATE_RENT_GOODS:
            case STATE_FLEET_CONSIGN_LIST:
            case STATE_FLEET_SELL_LIST:
                UiHelper.drawListWithNumbers(graphics, currentLabels, currentValues, page, pageCount, cursor);
                drawHeader(graphics, 3);
                break;
            case STATE_INVESTOR_LIST:
                UiHelper.drawPagedList(graphics, currentLabels, page, pageCount, cursor);
                drawHeader(graphics, 0);
                break;
            // Picker states draw the prompt in title above the digits, with the cursor marking the
            // digit being edited.
            case STATE_QUANTITY_NUMBER:
            case STATE_SHOP_BUY_COUNT:
            case STATE_SHOP_SELL_COUNT:
            case STATE_CARGO_VOID_AGREE:
            case STATE_FLEET_VOID_COUNT:
                UiHelper.drawInfoPanel(graphics, GameData.npcImage, title);
                UiHelper.drawNumberPicker(graphics, quantityDigits, cursor);
                break;
            case STATE_SHOP_BUY_PAY:
            case STATE_SHOP_BUY_RATE:
            case STATE_SHOP_BUY_AGREE:
            case STATE_SHOP_SELL_AGREE:
            case STATE_CARGO_SELL_PRICE:
            case STATE_CARGO_SELL_AGREE:
            case STATE_CARGO_VOID_AMOUNT:
            case STATE_PORT_GOODS_INFO:
            case STATE_PORT_GOODS_BUY_COUNT:
            case STATE_FLEET_BUY_COUNT:
            case STATE_FLEET_BUY_AGREE:
            case STATE_FLEET_VOID_FROM_SHIP:
            case STATE_INVEST_INFO:
            case STATE_RENT_INFO:
            case STATE_RENT_AGREE:
            case STATE_INVESTOR_INFO:
            case STATE_SEND_COIN_AGREE:
            case STATE_CONSIGN_ITEM_INFO:
            case STATE_CONSIGN_ITEM_AGREE:
            case STATE_HIRE_CREW_INFO:
            case STATE_HIRE_CREW_PAY:
            case STATE_HIRE_CREW_RATE:
            case STATE_HIRE_CREW_AGREE:
            case STATE_FLEET_SELL_INFO:
            case STATE_FLEET_SELL_PRICE:
            case STATE_FLEET_SWITCH_INFO:
            case STATE_FLEET_SWITCH_AGREE:
            case STATE_FLEET_SWITCH_RATE:
            case STATE_FLEET_SWITCH_CONFIRM:
                UiHelper.drawInfoPanel(graphics, GameData.npcImage, title);
                UiHelper.drawVerticalList(graphics, currentLabels, cursor);
                break;
            case STATE_SHIP_DETAIL:
                UiHelper.drawShipInfo(graphics, shopInfo, picture);
                break;
            case STATE_INVESTOR_PROFILE:
                UiHelper.drawHeaderBorder(graphics);
                UiHelper.drawDetailPanel(graphics, investors[selectedInvestor].playerName, detailLines, cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the status header: the gold amount beside an icon, two right-aligned percentages, and
     * one line chosen by kind.
     */
    private void drawHeader(Graphics graphics, int kind) {
        graphics.setColor(0xFFFFFF);
        UiHelper.drawImageRegion(graphics, UiHelper.panelImage, 5, 23, 0, 10, 15, 15);
        // Resets the clip to a 176 by 208 area before text is drawn, so no earlier clip cuts the
        // header text.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(Integer.toString(GameData.gameState.gold), 22, 25,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u4ef7", 126, 11, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u7a0e", 126, 25, Graphics.LEFT | Graphics.TOP);
        // The x position is 172 minus the text width, so the text ends at x 172. For example, a
        // string 20 pixels wide starts at x 152.
        graphics.drawString(game.bonusPercent + "%",
                172 - graphics.getFont().stringWidth(game.bonusPercent + "%"), 11,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString(game.taxRate + "%",
                172 - graphics.getFont().stringWidth(game.taxRate + "%"), 25,
                Graphics.LEFT | Graphics.TOP);
        switch (kind) {
            case 0:
                // The commerce fund is shown in units of 10000 using integer division; for example,
                // 1234567 shows as 123.
                graphics.drawString("\u5546" + game.commerceLevel + "/" + game.commerceFund / 10000 + "\u4e07", 22, 11,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                graphics.drawString("\u7279\u4ea7" + game.specialty, 22, 11,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                // Shows 0 when cargo is null or empty, so the goods header can be drawn before
                // buildCargoList has run.
                int count = 0;
                if (cargo != null && cargo.length > 0) {
                    count = cargo.length;
                }
                graphics.drawString("\u9053\u5177\u00d7" + count, 22, 11,
                        Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                graphics.drawString(GameData.ship.text, 22, 11, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * screenState and itemCount must be set before buildLabels, which reads both. Some buildLabels
     * cases then replace the count with a value derived from their data.
     */
    private void setState(int state, int count) {
        screenState = state;
        itemCount = count;
        cursor = 0;
        buildLabels();
    }

    /**
     * The checks run in order and only the first failing one sets its message. The ship counts as
     * clear only when supplies and sailors are both 0 and no goods are held in GameData.cargo.
     */
    private boolean checkShipClear() {
        boolean result = false;
        if (GameData.gameState.supplies > 0) {
            message = "\u8239\u4e0a\u8fd8\u6709\u8865\u7ed9\uff0c\u8bf7\u5148\u6e05\u7a7a\u8865\u7ed9";
            hasMessage = true;
        } else {
            if (GameData.gameState.sailors > 0) {
                message = "\u8239\u4e0a\u8fd8\u6709\u8239\u5458\uff0c\u8bf7\u5148\u89e3\u96c7\u8239\u5458";
                hasMessage = true;
            } else {
                if (GameData.cargo != null && GameData.cargo.length > 0) {
                    message = "\u8239\u4e0a\u8fd8\u6709\u8d27\u7269\uff0c\u8bf7\u5148\u5356\u51fa\u8d27\u7269";
                    hasMessage = true;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * spellLevels[4] selects one of five bands: up to 5, 6 to 10, 11 to 15, 16 to 20, and 21 or
     * more. The bands cover every integer, so all three entries are always set. Each value is
     * shown followed by actionLabels[3].
     */
    private void computeRates() {
        // Example: a spellLevels[4] of 12 falls in the third band and gives 85, 8 and 75. These
        // figures are only shown; the reply depends on the row index sent.
        rates = new byte[3];
        if (GameData.gameState.spellLevels[4] <= 5) {
            rates[0] = 95;
            rates[1] = 9;
            rates[2] = 85;
        } else {
            if (GameData.gameState.spellLevels[4] >= 6 && GameData.gameState.spellLevels[4] <= 10) {
                rates[0] = 9;
                rates[1] = 85;
                rates[2] = 8;
            } else {
                if (GameData.gameState.spellLevels[4] >= 11 && GameData.gameState.spellLevels[4] <= 15) {
                    rates[0] = 85;
                    rates[1] = 8;
                    rates[2] = 75;
                } else {
                    if (GameData.gameState.spellLevels[4] >= 16 && GameData.gameState.spellLevels[4] <= 20) {
                        rates[0] = 8;
                        rates[1] = 75;
                        rates[2] = 7;
                    } else {
                        if (GameData.gameState.spellLevels[4] >= 21) {
                            rates[0] = 75;
                            rates[1] = 7;
                            rates[2] = 65;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the rows, values and prompt for screenState from data already held. Callers must set
     * selectedIndex, page and quantityDigits before calling setState, because several prompts
     * compute amounts from them.
     */
    private void buildLabels() {
        switch (screenState) {
            case STATE_MAIN_MENU:
                currentLabels = mainMenuLabels;
                break;
            case STATE_TRADE_MENU:
                // With no goods on board there is nothing to sell, so the trade menu shows only
                // the buy row and its count drops to 1.
                if (GameData.cargo.length == 0) {
                    currentLabels = new String[1];
                    currentLabels[0] = tradeMenuLabels[0];
                    itemCount = 1;
                } else {
                    currentLabels = new String[2];
                    currentLabels[0] = tradeMenuLabels[0];
                    currentLabels[1] = tradeMenuLabels[1];
                    itemCount = 2;
                }
                break;
            case STATE_GOODS_MENU:
                currentLabels = new String[4];
                currentLabels[0] = tradeMenuLabels[0];
                currentLabels[1] = tradeMenuLabels[1];
                currentLabels[2] = tradeMenuLabels[2];
                currentLabels[3] = tradeMenuLabels[5];
                itemCount = 4;
                break;
            case STATE_SHIP_MENU:
                currentLabels = new String[6];
                currentLabels[0] = tradeMenuLabels[0];
                currentLabels[1] = tradeMenuLabels[1];
                currentLabels[2] = tradeMenuLabels[2];
                currentLabels[3] = tradeMenuLabels[3];
                currentLabels[4] = tradeMenuLabels[4];
                currentLabels[5] = tradeMenuLabels[5];
                itemCount = 6;
                break;
            // No count is set here; callers pass 2 to setState.
            case STATE_INVEST_MENU:
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[15];
                currentLabels[1] = actionLabels[16];
                break;
            case STATE_SHOP_MENU:
                currentLabels = new String[game.marketGoods.length];
                currentValues = new int[game.marketGoods.length];
                currentLabels = new String[game.marketGoods.length];
                for (byte index = 0; index < game.marketGoods.length; index++) {
                    // Each row reads as the label followed by the tier in parentheses, with the
                    // price as its number.
                    currentLabels[index] = game.marketGoods[index].label + "(" + game.marketGoods[index].tier + ")";
                    currentValues[index] = game.marketGoods[index].price;
                }
                break;
            case STATE_SHOP_SELL_MENU:
                currentLabels = new String[GameData.cargo.length];
                currentValues = new int[GameData.cargo.length];
                for (byte index = 0; index < GameData.cargo.length; index++) {
                    currentLabels[index] = GameData.cargo[index].label + "(" + GameData.cargo[index].tier + ")";
                    currentValues[index] = GameData.cargo[index].price;
                }
                break;
            case STATE_CARGO_LIST:
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[4];
                currentLabels[1] = actionLabels[5];
                break;
            case STATE_CARGO_SELL_LIST:
                // Uses the itemCount already set by updatePaging or the paging keys. For example,
                // page 1 with 3 rows shows cargo[5] to cargo[7].
                currentLabels = new String[itemCount];
                currentValues = new int[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    currentLabels[index] = cargo[index + page * 5].name;
                    currentValues[index] = cargo[index + page * 5].price;
                }
                break;
            case STATE_CARGO_VOID_LIST:
                currentLabels = new String[itemCount];
                currentValues = new int[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    currentLabels[index] = cargo[index + page * 5].name;
                    currentValues[index] = cargo[index + page * 5].price;
                }
                break;
            case STATE_PORT_GOODS:
                currentLabels = new String[portGoods.length];
                currentValues = new int[portGoods.length];
                for (byte index = 0; index < portGoods.length; index++) {
                    currentLabels[index] = portGoods[index].name;
                    currentValues[index] = portGoods[index].price;
                }
                break;
            case STATE_FLEET_MENU:
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[4];
                currentLabels[1] = actionLabels[5];
                itemCount = 2;
                break;
            case STATE_HIRE_CREW:
                currentLabels = new String[shopItems.length];
                currentValues = new int[shopItems.length];
                for (byte index = 0; index < shopItems.length; index++) {
                    currentLabels[index] = shopItems[index].text;
                    currentValues[index] = shopItems[index].value;
                }
                break;
            case STATE_VOID_SHIP:
                currentLabels = new String[shopItems.length];
                currentValues = new int[shopItems.length];
                for (byte index = 0; index < shopItems.length; index++) {
                    currentLabels[index] = shopItems[index].text;
                    currentValues[index] = shopItems[index].value;
                }
                break;
            case STATE_INVEST_LIST:
                currentLabels = new String[investItems.length];
                currentValues = new int[investItems.length];
                for (byte index = 0; index < investItems.length; index++) {
                    currentLabels[index] = investItems[index].text;
                    currentValues[index] = investItems[index].value;
                }
                break;
            case STATE_RENT_GOODS:
                currentLabels = new String[rentItems.length];
                currentValues = new int[rentItems.length];
                for (byte index = 0; index < rentItems.length; index++) {
                    currentLabels[index] = rentItems[index].text;
                    currentValues[index] = rentItems[index].value;
                }
                break;
            // The count is taken from investors, whatever count the caller passed.
            case STATE_INVESTOR_LIST:
                itemCount = investors.length;
                currentLabels = new String[investors.length];
                for (byte index = 0; index < investors.length; index++) {
                    currentLabels[index] = investors[index].accountName;
                }
                break;
            case STATE_QUANTITY_NUMBER:
                title = messages[23];
                break;
            case STATE_SHOP_BUY_COUNT:
                // substring(1) drops the first character of the stored message before it is used
                // as the prompt.
                title = messages[2].substring(1);
                break;
            case STATE_SHOP_BUY_PAY:
                // The quoted amount is game.applyRate applied to the bonus-adjusted unit price and
                // the picked quantity, with true passed to both calls on this buying path.
                title = messages[4].substring(1)
                        + game.applyRate(game.adjustByBonus(game.marketGoods[selectedIndex].price, true),
                        UiHelper.bytesToInt(quantityDigits), true);
                currentLabels = new String[3];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                currentLabels[2] = actionLabels[2];
                break;
            case STATE_SHOP_BUY_RATE:
                // The deposit is the quantity times the unit price, halved with integer division.
                // For example, 3 units at 15 give 45 / 2 = 22.
                title = messages[6]
                        + (UiHelper.bytesToInt(quantityDigits) * game.marketGoods[selectedIndex].price / 2);
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_SHOP_BUY_AGREE:
                title = messages[8];
                currentLabels = new String[3];
                currentLabels[0] = Integer.toString(rates[0]) + actionLabels[3];
                currentLabels[1] = Integer.toString(rates[1]) + actionLabels[3];
                currentLabels[2] = Integer.toString(rates[2]) + actionLabels[3];
                break;
            case STATE_SHOP_SELL_COUNT:
                title = messages[11].substring(1);
                break;
            case STATE_SHOP_SELL_AGREE:
                // The prompt joins the amount, messages[3], the goods label, messages[12] and the
                // payment. That payment is computed with false passed to both rate calls, unlike
                // the buying path.
                title = UiHelper.bytesToInt(quantityDigits) + messages[3]
                        + GameData.cargo[selectedIndex].label + messages[12]
                        + game.applyRate(game.adjustByBonus(GameData.cargo[selectedIndex].price, false),
                        UiHelper.bytesToInt(quantityDigits), false);
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_CARGO_CATEGORY:
                currentLabels = new String[6];
                currentLabels[0] = actionLabels[6];
                currentLabels[1] = actionLabels[7];
                currentLabels[2] = actionLabels[8];
                currentLabels[3] = actionLabels[9];
                currentLabels[4] = actionLabels[10];
                currentLabels[5] = actionLabels[11];
                itemCount = 6;
                break;
            // Rows on this page are the entries left after page * 5, capped at 5. For example, 12
            // items give 5 rows on page 0 and 2 rows on page 2. Below 5, the % 5 leaves the number
            // unchanged.
            case STATE_ITEM_LIST:
                itemCount = game.items.length;
                itemCount -= page * 5;
                if (itemCount >= 5) {
                    itemCount = 5;
                } else {
                    itemCount %= 5;
                }
                currentLabels = new String[itemCount];
                currentValues = new int[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    currentLabels[index] = game.items[index + page * 5].name;
                    currentValues[index] = game.items[index + page * 5].price;
                }
                break;
            case STATE_CARGO_SELL_PRICE:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[22];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_CARGO_SELL_AGREE:
                // The quoted payment is half of the bonus-adjusted price for a single unit, with
                // integer division.
                title = cargo[selectedIndex].name + messages[12]
                        + game.applyRate(game.adjustByBonus(cargo[selectedIndex].price, false) / 2, 1, false)
                        + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_CARGO_VOID_AMOUNT:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[23];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_CARGO_VOID_AGREE:
                title = messages[13];
                break;
            case STATE_PORT_GOODS_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[24];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_PORT_GOODS_BUY_COUNT:
                // The fee shown is price / 10 in integer division, the same figure checked against
                // gold when confirming.
                title = messages[15] + Integer.toString(portGoods[selectedIndex].price / 10) + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_FLEET_CONSIGN_LIST:
                currentLabels = new String[hireOffers.length];
                currentValues = new int[hireOffers.length];
                for (byte index = 0; index < hireOffers.length; index++) {
                    currentLabels[index] = hireOffers[index].text;
                    currentValues[index] = hireOffers[index].value;
                }
                break;
            case STATE_FLEET_SELL_LIST:
                // Same page slicing as the item list, over the cached game.ships.
                itemCount = game.ships.length;
                itemCount -= page * 5;
                if (itemCount >= 5) {
                    itemCount = 5;
                } else {
                    itemCount %= 5;
                }
                currentLabels = new String[itemCount];
                currentValues = new int[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    currentLabels[index] = game.ships[index + page * 5].text;
                    currentValues[index] = game.ships[index + page * 5].value;
                }
                break;
            case STATE_FLEET_BUY_COUNT:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[22];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_FLEET_BUY_AGREE:
                title = shopItems[selectedIndex].text + messages[12]
                        + game.applyRate(game.adjustByBonus(shopItems[selectedIndex].value / 2, false), 1, false)
                        + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_FLEET_VOID_FROM_SHIP:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[23];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_FLEET_VOID_COUNT:
                title = messages[13];
                break;
            case STATE_INVEST_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[25];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_RENT_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[24];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_RENT_AGREE:
                // The fee is value / 10, matching the gold check made when confirming.
                title = messages[15] + (rentItems[selectedIndex].value / 10) + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_INVESTOR_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = "\u67e5\u770b";
                currentLabels[1] = "\u53d1\u91d1\u5e01";
                break;
            case STATE_SEND_COIN_AGREE:
                // The prompt joins messages[37], the picked amount and messages[38].
                title = messages[37] + UiHelper.bytesToInt(quantityDigits) + messages[38];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[17];
                currentLabels[1] = actionLabels[18];
                break;
            case STATE_CONSIGN_ITEM_INFO:
            case STATE_HIRE_CREW_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[12];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_CONSIGN_ITEM_LIST:
                currentLabels = new String[crewList.length];
                currentValues = new int[crewList.length];
                currentLabels = new String[crewList.length];
                for (byte index = 0; index < crewList.length; index++) {
                    currentLabels[index] = crewList[index].name;
                    currentValues[index] = crewList[index].price;
                }
                break;
            case STATE_CONSIGN_ITEM_AGREE:
                title = messages[4].substring(1)
                        + game.applyRate(game.adjustByBonus(crewList[selectedIndex].price, true), 1, true)
                        + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_HIRE_CREW_PAY:
                // The price is quoted for one unit, taken from the cached game.items entry at the
                // page offset.
                title = messages[4].substring(1)
                        + game.applyRate(game.adjustByBonus(game.items[selectedIndex + page * 5].price, true), 1, true)
                        + messages[5];
                currentLabels = new String[3];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                currentLabels[2] = actionLabels[2];
                break;
            case STATE_HIRE_CREW_RATE:
                title = messages[6] + game.items[selectedIndex + page * 5].price / 2 + messages[7];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_HIRE_CREW_AGREE:
                title = messages[8];
                currentLabels = new String[3];
                currentLabels[0] = Integer.toString(rates[0]) + actionLabels[3];
                currentLabels[1] = Integer.toString(rates[1]) + actionLabels[3];
                currentLabels[2] = Integer.toString(rates[2]) + actionLabels[3];
                break;
            case STATE_FLEET_SELL_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[12];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_FLEET_SELL_PRICE:
                title = messages[4].substring(1)
                        + game.applyRate(game.adjustByBonus(hireOffers[selectedIndex].value, true), 1, true)
                        + messages[5];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_FLEET_SWITCH_INFO:
                title = messages[21];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[12];
                currentLabels[1] = actionLabels[13];
                break;
            case STATE_FLEET_SWITCH_AGREE:
                title = messages[4].substring(1)
                        + game.applyRate(game.adjustByBonus(game.ships[selectedIndex + page * 5].value, true), 1, true)
                        + messages[5];
                currentLabels = new String[3];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                currentLabels[2] = actionLabels[2];
                break;
            case STATE_FLEET_SWITCH_RATE:
                // The deposit shown is half of value in integer division.
                title = messages[6] + Integer.toString(game.ships[selectedIndex + page * 5].value / 2)
                        + messages[7];
                currentLabels = new String[2];
                currentLabels[0] = actionLabels[0];
                currentLabels[1] = actionLabels[1];
                break;
            case STATE_FLEET_SWITCH_CONFIRM:
                title = messages[8];
                currentLabels = new String[3];
                currentLabels[0] = Integer.toString(rates[0]) + actionLabels[3];
                currentLabels[1] = Integer.toString(rates[1]) + actionLabels[3];
                currentLabels[2] = Integer.toString(rates[2]) + actionLabels[3];
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds cargo in two passes: the first counts matches so the array is sized exactly, and
     * the second fills it. Each entry is a new Item with copied fields, so changing cargo does not
     * change GameData.targets. Storage 2, which is set after consigning, is left out.
     */
    private void buildCargoList() {
        int count = 0;
        for (byte index = 0; index < GameData.targets.length; index++) {
            if (GameData.targets[index].storage == 0 || GameData.targets[index].storage == 1) {
                count++;
            }
        }
        cargo = new Item[count];
        int next = 0;
        for (byte index = 0; index < GameData.targets.length; index++) {
            if (GameData.targets[index].storage == 0 || GameData.targets[index].storage == 1) {
                cargo[next] = new Item();
                cargo[next].itemId = GameData.targets[index].itemId;
                cargo[next].name = GameData.targets[index].name;
                cargo[next].kind = GameData.targets[index].kind;
                cargo[next].storage = GameData.targets[index].storage;
                cargo[next].price = GameData.targets[index].price;
                next++;
            }
        }
    }

    // Recomputes the page count and the size of the current cargo page.
    private void updatePaging() {
        // Example: 12 items on page 2 give pageCount 3 and 2 rows. If removals shrink the list to
        // 10 while page is 2, page drops to 1 with 5 rows.
        pageCount = cargo.length / 5;
        if (cargo.length % 5 != 0) {
            pageCount++;
        }
        if (page < pageCount - 1) {
            itemCount = 5;
        } else if (page > pageCount - 1) {
            page = pageCount - 1;
            itemCount = 5;
        } else if (cargo.length % 5 == 0) {
            itemCount = 5;
        } else {
            itemCount = cargo.length % 5;
        }
    }

    /**
     * Row 0 opens the market list with its page count computed from game.marketGoods. Row 1 opens
     * the sell list built from GameData.cargo.
     */
    private void openTradeMenu() {
        switch (cursor) {
            case 0:
                page = 0;
                int length = game.marketGoods.length;
                if (length % 5 != 0) {
                    pageCount = length / 5 + 1;
                } else {
                    pageCount = length / 5;
                }
                setState(STATE_SHOP_MENU, game.marketGoods.length);
                break;
            case 1:
                page = 0;
                setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                break;
            default:
                break;
        }
    }

    /**
     * Rows 1 and 2 rebuild cargo from GameData.targets and show messages[27] when nothing
     * qualifies. Row 3 asks the server for the first page of stored goods with packet 21.
     */
    private void openGoodsMenu() {
        switch (cursor) {
            case 0:
                page = 0;
                setState(STATE_CARGO_LIST, 2);
                break;
            case 1:
                page = 0;
                buildCargoList();
                if (cargo.length == 0) {
                    message = messages[27];
                    hasMessage = true;
                } else {
                    updatePaging();
                    setState(STATE_CARGO_SELL_LIST, itemCount);
                }
                break;
            case 2:
                page = 0;
                buildCargoList();
                if (cargo.length == 0) {
                    message = messages[27];
                    hasMessage = true;
                } else {
                    updatePaging();
                    setState(STATE_CARGO_VOID_LIST, itemCount);
                }
                break;
            case 3:
                page = 0;
                sendListRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Rows 1 and 2 both send packet 18 and differ only in sellMode. Rows 3 and 4 need
     * checkShipClear to pass first, and row 3 also needs a nonzero shipId. Row 5 requests stored
     * ships with packet 113.
     */
    private void openShipMenu() {
        switch (cursor) {
            case 0:
                page = 0;
                setState(STATE_FLEET_MENU, 2);
                break;
            case 1:
                page = 0;
                sendRentRequest();
                break;
            case 2:
                page = 0;
                sendRentPriceRequest();
                break;
            case 3:
                page = 0;
                // A player shipId of 0 gets messages[25], and no request is sent.
                if (GameData.ship.shipId == 0) {
                    message = messages[25];
                    hasMessage = true;
                    setState(STATE_SHIP_MENU, 6);
                } else {
                    if (checkShipClear()) {
                        sendFleetRequest();
                    }
                }
                break;
            case 4:
                if (checkShipClear()) {
                    page = 0;
                    sendInvestRequest();
                }
                break;
            case 5:
                page = 0;
                sendRentItemRequest();
                break;
            default:
                break;
        }
    }

    private void openInvestMenu() {
        switch (cursor) {
            case 0:
                page = 0;
                sendInvestorList();
                break;
            case 1:
                // The minimum investment is commerceFund / 19 + 1; for example, a commerceFund of
                // 190000 needs 10001. A minimum of more than 7 digits cannot fit the picker, so
                // investing is refused.
                int cost = game.commerceFund / 19 + 1;
                if (Integer.toString(cost).length() > 7) {
                    message = "\u76ee\u524d\u8be5\u57ce\u5e02\u65e0\u6cd5\u6295\u8d44";
                    hasMessage = true;
                } else {
                    if (GameData.gameState.gold < cost) {
                        message = "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1\u6295\u8d44";
                        hasMessage = true;
                    } else {
                        // The picker gets one digit per digit of gold, at most seven, starts at
                        // the minimum cost and is capped at the current gold. For example, 56000
                        // gold gives five digits.
                        itemCount = Integer.toString(GameData.gameState.gold).length();
                        if (itemCount > 7) {
                            itemCount = 7;
                        }
                        quantityDigits = UiHelper.intToBytes(cost, itemCount);
                        maxAmount = GameData.gameState.gold;
                        setState(STATE_QUANTITY_NUMBER, itemCount);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses reply 118. A leading 0 means a profile follows, read in a fixed order: job, race,
     * gender, marital flag, country and title as single bytes (the indexed ones into GameData name
     * tables), then the organisation as text. Any other leading byte shows the refusal message.
     */
    private void onViewInvestor(DataInputStream stream) {
        try {
            switch (stream.readByte()) {
                case 0:
                    detailLines = new String[8];
                    detailLines[0] = "\u6635\u79f0\uff1a " + investors[selectedInvestor].playerName;
                    detailLines[1] = "\u804c\u4e1a\uff1a " + GameData.jobNames[stream.readByte()];
                    detailLines[2] = "\u79cd\u65cf\uff1a " + GameData.nationalityNames[stream.readByte()];
                    detailLines[3] = "\u6027\u522b\uff1a " + GameData.genderNames[stream.readByte()];
                    detailLines[4] = "\u5a5a\u5426\uff1a " + (stream.readByte() == 0 ? "\u672a\u5a5a" : "\u5df2\u5a5a");
                    detailLines[5] = "\u56fd\u5bb6\uff1a " + GameData.countryNames[stream.readByte()];
                    detailLines[6] = "\u5934\u8854\uff1a " + GameData.classNames[stream.readByte()];
                    detailLines[7] = "\u7ec4\u7ec7\uff1a " + stream.readUTF();
                    setState(STATE_INVESTOR_PROFILE, 5);
                    break;
                default:
                    message = "\u65e0\u6cd5\u67e5\u770b\u5bf9\u65b9\u8d44\u6599";
                    hasMessage = true;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the busy flag that onInvestorAction set, because sendInvestorView does not set it
        // itself.
        game.setActive(false);
    }

    /**
     * Row 0 marks the game busy and requests the chosen investor's profile by playerId. Row 1
     * opens a ComposeForm with mode 2 addressed to the investor's playerName, and moves this
     * screen back to the investor list.
     */
    private void onInvestorAction() {
        switch (cursor) {
            case 0:
                game.setActive(true);
                sendInvestorView(investors[selectedInvestor].playerId);
                break;
            case 1:
                _MIDlet.showScreen(new ComposeForm(this, 2, investors[selectedInvestor].playerName));
                setState(STATE_INVESTOR_LIST, currentLabels.length);
                break;
            default:
                break;
        }
    }

    private void openMainMenu() {
        switch (cursor) {
            case 0:
                setState(STATE_TRADE_MENU, 2);
                break;
            case 1:
                // cargo is rebuilt before the goods menu opens, so the goods header count is
                // current.
                buildCargoList();
                setState(STATE_GOODS_MENU, 4);
                break;
            case 2:
                setState(STATE_SHIP_MENU, 6);
                break;
            case 3:
                setState(STATE_INVEST_MENU, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Parses reply 24. A 0 result is followed by an accepted byte and the new gold, plus the unit
     * price when accepted. An accepted purchase adds the picked quantity to GameData.cargo, either
     * by merging with an entry of the same type and tier or by appending a new one. Any other
     * accepted byte shows messages[10] and returns to the main menu.
     */
    private void onBuyResult(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                byte accepted = stream.readByte();
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                if (accepted == 0) {
                    int price = VarIntCodec.readInt(stream);
                    int found = 0;
                    byte index;
                    // The loop stops at the matching entry, so index names the slot to update when
                    // found is set.
                    for (index = 0; index < GameData.cargo.length; index++) {
                        if (GameData.cargo[index].type == game.marketGoods[selectedIndex].type
                                && GameData.cargo[index].tier == game.marketGoods[selectedIndex].tier) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        GameData.cargo[index].quantity = GameData.cargo[index].quantity + UiHelper.bytesToInt(quantityDigits);
                        GameData.cargo[index].price = price;
                    } else {
                        // GameData.cargo is replaced by an array one longer. The new entry takes
                        // type, label and tier from the building that was bought from.
                        BuildingSlot[] goods = new BuildingSlot[GameData.cargo.length + 1];
                        byte next;
                        for (next = 0; next < GameData.cargo.length; next++) {
                            goods[next] = new BuildingSlot();
                            goods[next].type = GameData.cargo[next].type;
                            goods[next].label = GameData.cargo[next].label;
                            goods[next].quantity = GameData.cargo[next].quantity;
                            goods[next].tier = GameData.cargo[next].tier;
                            goods[next].price = GameData.cargo[next].price;
                        }
                        // After the copy loop, next equals the old length, which is the one free
                        // slot at the end.
                        goods[next] = new BuildingSlot();
                        goods[next].type = game.marketGoods[selectedIndex].type;
                        goods[next].label = game.marketGoods[selectedIndex].label;
                        goods[next].quantity = UiHelper.bytesToInt(quantityDigits);
                        goods[next].tier = game.marketGoods[selectedIndex].tier;
                        goods[next].price = price;
                        GameData.cargo = null;
                        GameData.cargo = goods;
                    }
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_SHOP_MENU, game.marketGoods.length);
                } else {
                    message = messages[10];
                    hasMessage = true;
                    setState(STATE_MAIN_MENU, 4);
                }
            } else if (result == 6) {
                message = messages[22];
                hasMessage = true;
                setState(STATE_SHOP_MENU, game.marketGoods.length);
            } else {
                message = messages[39];
                hasMessage = true;
                setState(STATE_SHOP_MENU, game.marketGoods.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * On success the amount held in GameData.pendingGold is taken off the local balance. Any other
     * result byte shows the failure text.
     */
    private void onSendCoinResult(DataInputStream stream) {
        try {
            switch (stream.readByte()) {
                case 0:
                    message = "\u53d1\u9001\u91d1\u5e01\u6210\u529f";
                    GameData.gameState.gold -= GameData.pendingGold;
                    break;
                default:
                    message = "\u53d1\u9001\u91d1\u5e01\u5931\u8d25";
                    break;
            }
            hasMessage = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet layout: short 24, one byte of type, a 5-byte count, and one discount byte. writeByte
     * keeps only the low 8 bits of type.
     */
    private void sendTransferRequest(int type, int count, byte discount) {
        // Marks the game busy before sending. The reply handler clears it.
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(24);
            output.writeByte(type);
            output.write(VarIntCodec.encodeInt(count));
            output.writeByte(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 25. On a 0 result it reads the new gold and reduces the sold entry. Selling the
     * whole held quantity removes the entry by copying every other slot into an array one shorter.
     * The view returns to the sell list, or to the trade menu when nothing is left.
     */
    private void onSellResult(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                if (UiHelper.bytesToInt(quantityDigits) == GameData.cargo[selectedIndex].quantity) {
                    BuildingSlot[] goods = new BuildingSlot[GameData.cargo.length - 1];
                    byte next = 0;
                    for (byte index = 0; index < GameData.cargo.length; index++) {
                        if (index != selectedIndex) {
                            goods[next] = GameData.cargo[index];
                            next++;
                        }
                    }
                    GameData.cargo = null;
                    GameData.cargo = goods;
                } else {
                    GameData.cargo[selectedIndex].quantity = GameData.cargo[selectedIndex].quantity - UiHelper.bytesToInt(quantityDigits);
                }
                message = messages[9];
                hasMessage = true;
                if (GameData.cargo != null && GameData.cargo.length > 0) {
                    setState(STATE_SHOP_SELL_MENU, GameData.cargo.length);
                } else {
                    setState(STATE_TRADE_MENU, 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 25: short type, one byte of goods type, then the encoded count.
     */
    private void sendSellRequest(int type, int count) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(25);
            output.writeByte(type);
            output.write(VarIntCodec.encodeInt(count));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 17: a count byte, then per item an id, a kind byte, a name and a price. Every
     * item is marked with storage 1. The result is kept in game.items, so reopening the list later
     * needs no request.
     */
    private void onItemListReceived(DataInputStream stream) {
        try {
            byte count = stream.readByte();
            if (count % 5 != 0) {
                pageCount = count / 5 + 1;
            } else {
                pageCount = count / 5;
            }
            game.items = new Item[count];
            for (byte index = 0; index < count; index++) {
                game.items[index] = new Item();
                game.items[index].itemId = VarIntCodec.readInt(stream);
                game.items[index].kind = stream.readByte();
                game.items[index].name = stream.readUTF();
                game.items[index].price = VarIntCodec.readInt(stream);
                game.items[index].storage = 1;
            }
            setState(STATE_ITEM_LIST, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 17 is only the type short. The reply fills game.items.
     */
    private void requestGoods() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 23: page count and row count bytes, then per item an id, a name, a kind byte
     * and a price. The name comes before the kind here, the reverse of reply 17. An empty page
     * shows messages[24] and goes back to the categories.
     */
    private void onConsignItemList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            if (itemCount == 0) {
                message = messages[24];
                hasMessage = true;
                setState(STATE_CARGO_CATEGORY, 6);
            } else {
                crewList = new Item[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    crewList[index] = new Item();
                    crewList[index].itemId = VarIntCodec.readInt(stream);
                    crewList[index].name = stream.readUTF();
                    crewList[index].kind = stream.readByte();
                    crewList[index].price = VarIntCodec.readInt(stream);
                    crewList[index].storage = 1;
                }
                setState(STATE_CONSIGN_ITEM_LIST, itemCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 23: short type, the category in pendingSlot, then the page byte.
     */
    private void sendInvest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(23);
            output.writeByte(pendingSlot);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 35. On success a flag byte picks the path. For a flag other than 1, a new id
     * follows, and the matching GameData.targets entry gets storage 1 and a price read only inside
     * that match. For flag 1, an id and a price follow and a new target is appended. The new gold
     * comes last in both paths.
     */
    private void onConsignItemBought(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                if (stream.readByte() != 1) {
                    crewList[selectedIndex].itemId = VarIntCodec.readInt(stream);
                    for (byte index = 0; index < GameData.targets.length; index++) {
                        if (GameData.targets[index].itemId == crewList[selectedIndex].itemId) {
                            GameData.targets[index].storage = 1;
                            GameData.targets[index].price = VarIntCodec.readInt(stream);
                            break;
                        }
                    }
                    // The entry is removed by its updated id, which was written into crewList just
                    // above.
                    crewList = GameData.removeUnitById(crewList, crewList[selectedIndex].itemId);
                } else {
                    crewList[selectedIndex].itemId = VarIntCodec.readInt(stream);
                    crewList[selectedIndex].price = VarIntCodec.readInt(stream);
                    addTarget(crewList[selectedIndex], crewList[selectedIndex].itemId);
                    crewList = GameData.removeUnitById(crewList, crewList[selectedIndex].itemId);
                }
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                // With entries left, the list stays open with messages[9]. Otherwise the view goes
                // back to the categories.
                if (crewList.length > 0) {
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
                } else {
                    setState(STATE_CARGO_CATEGORY, 6);
                }
            } else if (result == 6) {
                message = messages[22];
                hasMessage = true;
                setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
            } else if (result == 34) {
                message = messages[36];
                hasMessage = true;
                setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
            } else {
                message = messages[26];
                hasMessage = true;
                setState(STATE_CONSIGN_ITEM_LIST, crewList.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 35: short type and the encoded item id.
     */
    private void sendRemoveCrew(int itemId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(35);
            output.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 34. On success the new gold and a flag follow. A flag of 0 carries the new id,
     * and the game.items entry is appended to GameData.targets under that id. A nonzero flag shows
     * messages[10]. Result 34 shows messages[36]; other failures show messages[22].
     */
    private void onItemBought(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                if (stream.readByte() == 0) {
                    int newId = VarIntCodec.readInt(stream);
                    addTarget(game.items[selectedIndex + page * 5], newId);
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_ITEM_LIST, 0);
                } else {
                    message = messages[10];
                    hasMessage = true;
                    setState(STATE_ITEM_LIST, 0);
                }
            } else if (result == 34) {
                message = messages[36];
                hasMessage = true;
                setState(STATE_ITEM_LIST, 0);
            } else {
                message = messages[22];
                hasMessage = true;
                setState(STATE_ITEM_LIST, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 34: short type, the encoded item id, then the discount byte, where 0 is a direct
     * purchase and 1 to 3 a rate row.
     */
    private void sendHire(int itemId, byte discount) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(34);
            output.write(VarIntCodec.encodeInt(itemId));
            output.writeByte(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 36. On success the new gold is stored, and the item is removed from
     * GameData.targets and then from cargo by id. An entry with storage 0 first goes through
     * GameData.removeTarget.
     */
    private void onItemSold(DataInputStream stream) {
        try {
            switch (stream.readByte()) {
                case 0:
                    GameData.gameState.gold = VarIntCodec.readInt(stream);
                    if (cargo[selectedIndex].storage == 0) {
                        GameData.removeTarget(cargo[selectedIndex]);
                    }
                    GameData.targets = GameData.removeUnitById(GameData.targets, cargo[selectedIndex].itemId);
                    // cargo[selectedIndex] is read before cargo is replaced, because after this
                    // line the index refers to a different, shorter array.
                    cargo = GameData.removeUnitById(cargo, cargo[selectedIndex].itemId);
                    if (cargo.length > 0) {
                        updatePaging();
                        setState(STATE_CARGO_SELL_LIST, itemCount);
                        break;
                    }
                    setState(STATE_GOODS_MENU, 4);
                    break;
                default:
                    // On failure cargo is rebuilt from GameData.targets, so the list matches the
                    // held items before messages[28] is shown.
                    buildCargoList();
                    updatePaging();
                    setState(STATE_CARGO_SELL_LIST, itemCount);
                    message = messages[28];
                    hasMessage = true;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 36: short type and the encoded item id.
     */
    private void sendItemSell(int itemId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(36);
            output.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 37. On success the item's target gets storage 2, so later cargo rebuilds leave
     * it out, and it is removed from cargo. Both outcomes return to the consign list, or to the
     * goods menu when it is empty.
     */
    private void onItemConsigned(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                if (cargo[selectedIndex].storage == 0) {
                    GameData.removeTarget(cargo[selectedIndex]);
                }
                for (byte index = 0; index < GameData.targets.length; index++) {
                    if (GameData.targets[index].itemId == cargo[selectedIndex].itemId) {
                        GameData.targets[index].storage = 2;
                        break;
                    }
                }
                cargo = GameData.removeUnitById(cargo, cargo[selectedIndex].itemId);
                message = messages[14];
                hasMessage = true;
                if (cargo.length > 0) {
                    updatePaging();
                    setState(STATE_CARGO_VOID_LIST, itemCount);
                } else {
                    setState(STATE_GOODS_MENU, 4);
                }
            } else {
                message = messages[28];
                hasMessage = true;
                if (cargo.length > 0) {
                    updatePaging();
                    setState(STATE_CARGO_VOID_LIST, itemCount);
                } else {
                    setState(STATE_GOODS_MENU, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 37: short type, the encoded item id, then the encoded price from the picker.
     */
    private void sendConsignItem(int itemId, int price) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(37);
            output.write(VarIntCodec.encodeInt(itemId));
            output.write(VarIntCodec.encodeInt(price));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 38. On success the new gold and the item id follow. That target is set back to
     * storage 1 and the row is removed from portGoods. messages[16] is shown only when rows
     * remain; otherwise the goods menu opens without a message.
     */
    private void onItemRetrieved(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                int itemId = VarIntCodec.readInt(stream);
                for (byte index = 0; index < GameData.targets.length; index++) {
                    if (GameData.targets[index].itemId == itemId) {
                        GameData.targets[index].storage = 1;
                        break;
                    }
                }
                portGoods = GameData.removeUnitById(portGoods, portGoods[selectedIndex].itemId);
                if (portGoods.length > 0) {
                    message = messages[16];
                    hasMessage = true;
                    if (portGoods.length > 0) {
                        setState(STATE_PORT_GOODS, portGoods.length);
                    } else {
                        setState(STATE_GOODS_MENU, 4);
                    }
                } else {
                    setState(STATE_GOODS_MENU, 4);
                }
            } else {
                message = messages[17];
                hasMessage = true;
                if (portGoods.length > 0) {
                    setState(STATE_PORT_GOODS, portGoods.length);
                } else {
                    setState(STATE_GOODS_MENU, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 38: short type and the encoded item id.
     */
    private void sendItemRetrieve(int itemId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(38);
            output.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 21: page count and row count bytes, then per item an id, a name and a price,
     * with no kind field. An empty page shows messages[33] and falls back to the goods menu, since
     * portGoods is then empty.
     */
    private void onRetrieveList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            portGoods = new Item[itemCount];
            for (byte index = 0; index < itemCount; index++) {
                portGoods[index] = new Item();
                portGoods[index].itemId = VarIntCodec.readInt(stream);
                portGoods[index].name = stream.readUTF();
                portGoods[index].price = VarIntCodec.readInt(stream);
                portGoods[index].storage = 1;
            }
            if (itemCount == 0) {
                message = messages[33];
                hasMessage = true;
                if (portGoods.length > 0) {
                    setState(STATE_PORT_GOODS, portGoods.length);
                } else {
                    setState(STATE_GOODS_MENU, 4);
                }
            } else {
                setState(STATE_PORT_GOODS, itemCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 21: short type and the page byte.
     */
    private void sendListRequest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(21);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Reply 39 carries only a text, which is shown as the message.
     */
    private void onItemInfo(DataInputStream stream) {
        try {
            message = stream.readUTF();
            hasMessage = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 39: short type and the encoded item id. It is used for detail queries from several
     * item states.
     */
    private void sendItemQuery(int itemId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(39);
            output.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * The leading encoded number in reply 74 is read only to move past it to the text.
     */
    private void onBalanceInfo(DataInputStream stream) {
        try {
            VarIntCodec.readInt(stream);
            message = stream.readUTF();
            hasMessage = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 74: short type and the encoded item id.
     */
    private void sendBalance(int itemId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(74);
            output.write(VarIntCodec.encodeInt(itemId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 16: a count byte, then per ship an id, a text and a value. The result is cached
     * in game.ships so later visits open the list without a request.
     */
    private void onShipList(DataInputStream stream) {
        try {
            byte count = stream.readByte();
            if (count % 5 != 0) {
                pageCount = count / 5 + 1;
            } else {
                pageCount = count / 5;
            }
            game.ships = new ItemRecord[count];
            for (byte index = 0; index < count; index++) {
                game.ships[index] = new ItemRecord();
                game.ships[index].shipId = VarIntCodec.readInt(stream);
                game.ships[index].text = stream.readUTF();
                game.ships[index].value = VarIntCodec.readInt(stream);
            }
            setState(STATE_FLEET_SELL_LIST, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 16 is only the type short. The reply fills game.ships.
     */
    private void sendShipRequest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(16);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 22 into hireOffers: page and row count bytes, then id, text and value per
     * record. An empty page shows messages[24] and returns to the fleet menu.
     */
    private void onConsignShipList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            hireOffers = new ItemRecord[itemCount];
            for (byte index = 0; index < itemCount; index++) {
                hireOffers[index] = new ItemRecord();
                hireOffers[index].shipId = VarIntCodec.readInt(stream);
                hireOffers[index].text = stream.readUTF();
                hireOffers[index].value = VarIntCodec.readInt(stream);
            }
            if (itemCount == 0) {
                message = messages[24];
                hasMessage = true;
                setState(STATE_FLEET_MENU, 2);
            } else {
                setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 22: short type and the page byte.
     */
    private void sendShipTrade() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(22);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 27. On success the new gold is stored and the chosen record is removed. Result
     * 6 shows messages[22], 34 shows messages[35], and others show messages[26].
     */
    private void onConsignShipBought(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                hireOffers = removeRecord(hireOffers, hireOffers[selectedIndex].shipId);
                if (hireOffers.length > 0) {
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
                } else {
                    setState(STATE_SHIP_MENU, 6);
                }
            } else if (result == 6) {
                message = messages[22];
                hasMessage = true;
                setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
            } else if (result == 34) {
                message = messages[35];
                hasMessage = true;
                setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
            } else {
                message = messages[26];
                hasMessage = true;
                setState(STATE_FLEET_CONSIGN_LIST, hireOffers.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 27: short type and the encoded id of the chosen hireOffers record.
     */
    private void sendShipRemove(int shipId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(27);
            output.write(VarIntCodec.encodeInt(shipId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 26. On a 0 result an accepted byte and the new gold follow; both accepted
     * values return to the list, with messages[9] or messages[10]. Result 34 shows messages[35];
     * other failures show messages[22].
     */
    private void onShipBought(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                byte accepted = stream.readByte();
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                if (accepted == 0) {
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_FLEET_SELL_LIST, 0);
                } else {
                    message = messages[10];
                    hasMessage = true;
                    setState(STATE_FLEET_SELL_LIST, 0);
                }
            } else if (result == 34) {
                message = messages[35];
                hasMessage = true;
                setState(STATE_FLEET_SELL_LIST, 0);
            } else {
                message = messages[22];
                hasMessage = true;
                setState(STATE_FLEET_SELL_LIST, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 26: short type, the encoded ship id, then the discount byte.
     */
    private void sendFleetSell(int shipId, byte discount) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(26);
            output.write(VarIntCodec.encodeInt(shipId));
            output.writeByte(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * sellMode must be set before sending, because onOwnShipList reads it when the reply arrives.
     */
    private void sendRentRequest() {
        sellMode = 0;
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(18);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 18 into shopItems: page and row count bytes, then id, text and value per
     * record. sellMode picks which list opens. An empty reply shows messages[27] and returns to
     * the ship menu.
     */
    private void onOwnShipList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            if (itemCount > 0) {
                shopItems = new ItemRecord[itemCount];
                for (byte index = 0; index < itemCount; index++) {
                    shopItems[index] = new ItemRecord();
                    shopItems[index].shipId = VarIntCodec.readInt(stream);
                    shopItems[index].text = stream.readUTF();
                    shopItems[index].value = VarIntCodec.readInt(stream);
                }
                if (sellMode == 0) {
                    setState(STATE_HIRE_CREW, itemCount);
                } else {
                    setState(STATE_VOID_SHIP, itemCount);
                }
            } else {
                message = messages[27];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Same packet 18 as sendRentRequest; only sellMode differs.
     */
    private void sendRentPriceRequest() {
        sellMode = 1;
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(18);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 28. When the removed ship is the one in use, GameData.clearPendingTargets runs
     * before the record is dropped. A failure shows messages[30] and stays on the list.
     */
    private void onShipSold(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                if (shopItems[selectedIndex].shipId == GameData.ship.shipId) {
                    GameData.clearPendingTargets();
                }
                shopItems = removeRecord(shopItems, shopItems[selectedIndex].shipId);
                if (shopItems.length > 0) {
                    message = messages[9];
                    hasMessage = true;
                    setState(STATE_HIRE_CREW, shopItems.length);
                } else {
                    setState(STATE_SHIP_MENU, 6);
                }
            } else {
                message = messages[30];
                hasMessage = true;
                setState(STATE_HIRE_CREW, shopItems.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 28: short type and the encoded ship id.
     */
    private void sendRentCancel(int shipId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(28);
            output.write(VarIntCodec.encodeInt(shipId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 29. It clears pending targets for the current ship in the same way as reply 28,
     * and shows messages[14] while records remain. A failure shows messages[31].
     */
    private void onShipConsigned(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                if (shopItems[selectedIndex].shipId == GameData.ship.shipId) {
                    GameData.clearPendingTargets();
                }
                shopItems = removeRecord(shopItems, shopItems[selectedIndex].shipId);
                if (shopItems.length > 0) {
                    message = messages[14];
                    hasMessage = true;
                    setState(STATE_VOID_SHIP, shopItems.length);
                } else {
                    setState(STATE_SHIP_MENU, 6);
                }
            } else {
                message = messages[31];
                hasMessage = true;
                setState(STATE_VOID_SHIP, shopItems.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 29: short type, the encoded ship id, then the encoded price from the picker.
     */
    private void sendPurchase(int shipId, int price) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(29);
            output.write(VarIntCodec.encodeInt(shipId));
            output.write(VarIntCodec.encodeInt(price));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 30. Result 0 clears pending targets and shows messages[18]. Result 11 shows
     * messages[25]. Others show messages[30]. Every case returns to the ship menu.
     */
    private void onShipStored(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                GameData.clearPendingTargets();
                message = messages[18];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else if (result == 11) {
                message = messages[25];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else {
                message = messages[30];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 30 is only the type short.
     */
    private void sendFleetRequest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(30);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 114 into investItems with the same record layout as reply 18. An empty page
     * shows messages[32] and returns to the ship menu.
     */
    private void onSwitchShipList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            investItems = new ItemRecord[itemCount];
            for (byte index = 0; index < itemCount; index++) {
                investItems[index] = new ItemRecord();
                investItems[index].shipId = VarIntCodec.readInt(stream);
                investItems[index].text = stream.readUTF();
                investItems[index].value = VarIntCodec.readInt(stream);
            }
            if (itemCount == 0) {
                message = messages[32];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else {
                setState(STATE_INVEST_LIST, itemCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 114: short type and the page byte.
     */
    private void sendInvestRequest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(114);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    private void onShipSwitched(DataInputStream stream) {
        try {
            byte result = stream.readByte();
            if (result == 0) {
                // Switching ships resets the player's ship and clears supplies. Result 12 shows
                // messages[30]. Other failures show messages[19] and return to the list.
                GameData.clearPendingTargets();
                GameData.gameState.supplies = 0;
                message = messages[20];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else if (result == 12) {
                message = messages[30];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else {
                message = messages[19];
                hasMessage = true;
                setState(STATE_INVEST_LIST, investItems.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 31: short type and the encoded ship id chosen in STATE_INVEST_INFO.
     */
    private void sendInvestAmount(int shipId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(31);
            output.write(VarIntCodec.encodeInt(shipId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 113 into rentItems with the same record layout as reply 18. An empty page shows
     * messages[29] and returns to the ship menu.
     */
    private void onStoredShipList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            itemCount = stream.readByte();
            rentItems = new ItemRecord[itemCount];
            for (byte index = 0; index < itemCount; index++) {
                rentItems[index] = new ItemRecord();
                rentItems[index].shipId = VarIntCodec.readInt(stream);
                rentItems[index].text = stream.readUTF();
                rentItems[index].value = VarIntCodec.readInt(stream);
            }
            if (itemCount == 0) {
                message = messages[29];
                hasMessage = true;
                setState(STATE_SHIP_MENU, 6);
            } else {
                setState(STATE_RENT_GOODS, itemCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 113: short type and the page byte.
     */
    private void sendRentItemRequest() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(113);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Parses reply 32. On success the new gold is stored and the record removed. While records
     * remain, the list shows messages[16] and packet 113 is sent again for the same page to refill
     * it. A failure shows messages[17].
     */
    private void onShipRetrieved(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                GameData.gameState.gold = VarIntCodec.readInt(stream);
                rentItems = removeRecord(rentItems, rentItems[selectedIndex].shipId);
                if (rentItems.length > 0) {
                    message = messages[16];
                    hasMessage = true;
                    setState(STATE_RENT_GOODS, rentItems.length);
                    sendRentItemRequest();
                } else {
                    setState(STATE_SHIP_MENU, 6);
                }
            } else {
                message = messages[17];
                hasMessage = true;
                setState(STATE_RENT_GOODS, rentItems.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Packet 32: short type and the encoded ship id.
     */
    private void sendRentAdd(int shipId) {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(32);
            output.write(VarIntCodec.encodeInt(shipId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    private void onShipDetail(DataInputStream stream) {
        try {
            // The image is sent as a 5-byte length followed by that many bytes. readBytes must
            // consume exactly that many, because the ship fields read next follow straight after.
            byte[] data = readBytes(stream, VarIntCodec.readInt(stream));
            picture = UiHelper.loadImageFromBytes(data);
            // After the image come the ship's text, speed, gun slots and gunners as bytes, then
            // capacity and minimum crew as encoded numbers, and a label. The reads must stay in
            // this order.
            shopInfo = new ItemRecord();
            shopInfo.text = stream.readUTF();
            shopInfo.speed = stream.readByte();
            shopInfo.gunSlots = stream.readByte();
            shopInfo.gunners = stream.readByte();
            shopInfo.capacity = VarIntCodec.readInt(stream);
            shopInfo.minCrew = VarIntCodec.readInt(stream);
            shopInfo.label = stream.readUTF();
            // The current state is saved so any key can return to it from the detail view.
            lastState = screenState;
            setState(STATE_SHIP_DETAIL, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    // Reads exactly length bytes, growing the buffer only as data arrives.
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        // A negative length throws, and onShipDetail's catch handles it; a length of 0 returns an
        // empty array without reading.
        if (length < 0) {
            throw new IOException("negative length");
        }
        // Each read fills at most 4096 bytes, so a large stated length does not allocate a buffer
        // of that size up front. For example, 10000 bytes take at least three reads.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read can return fewer bytes than asked for, so the loop continues until remaining
            // reaches 0.
            int read = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Packet: short 33, the mode byte, then a 5-byte id. The reply opens the ship detail view.
     */
    private void shopQuery(int shipId, byte mode) {
        // Mode 1 is used from the lists in shopItems and investItems, and mode 0 from rentItems,
        // hireOffers and game.ships.
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(33);
            output.writeByte(mode);
            output.write(VarIntCodec.encodeInt(shipId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    private void onInvestResult(DataInputStream stream) {
        try {
            message = stream.readUTF();
            // A successful investment reply updates both the city's commerceFund and the balance
            // before the menu is shown again.
            game.commerceFund = VarIntCodec.readInt(stream);
            GameData.gameState.gold = VarIntCodec.readInt(stream);
            hasMessage = true;
            setState(STATE_INVEST_MENU, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Parses reply 45: page count and row count bytes, then per investor an id, a playerName and
     * an accountName. The list shows accountName, and the profile shows playerName. An empty reply
     * shows a message and leaves the current state unchanged.
     */
    private void onInvestorList(DataInputStream stream) {
        try {
            pageCount = stream.readByte();
            byte count = stream.readByte();
            if (count == 0) {
                message = "\u8be5\u57ce\u5e02\u6ca1\u6709\u6295\u8d44\u4eba";
                hasMessage = true;
            } else {
                itemCount = count;
                investors = new GameState[count];
                for (byte index = 0; index < count; index++) {
                    investors[index] = new GameState();
                    investors[index].playerId = VarIntCodec.readInt(stream);
                    investors[index].playerName = stream.readUTF();
                    investors[index].accountName = stream.readUTF();
                }
                setState(STATE_INVESTOR_LIST, investors.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.setActive(false);
    }

    /**
     * Does not set the busy flag; onInvestorAction sets it before calling.
     */
    private void sendInvestorView(int investorId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(118);
            output.write(VarIntCodec.encodeInt(investorId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Packet 45: short type and the page byte.
     */
    private void sendInvestorList() {
        game.setActive(true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeShort(45);
            output.writeByte(page);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketDispatcher.send(buffer.toByteArray());
    }

    /**
     * Sends each reply to its handler by type; unknown types are ignored. refresh runs after every
     * packet, handled or not, so the screen shows the new state or message.
     */
    public void onPacket(short type, DataInputStream stream) {
        switch (type) {
            case 16:
                onShipList(stream);
                break;
            case 17:
                onItemListReceived(stream);
                break;
            case 18:
                onOwnShipList(stream);
                break;
            case 21:
                onRetrieveList(stream);
                break;
            case 22:
                onConsignShipList(stream);
                break;
            case 23:
                onConsignItemList(stream);
                break;
            case 24:
                onBuyResult(stream);
                break;
            case 25:
                onSellResult(stream);
                break;
            case 26:
                onShipBought(stream);
                break;
            case 27:
                onConsignShipBought(stream);
                break;
            case 28:
                onShipSold(stream);
                break;
            case 29:
                onShipConsigned(stream);
                break;
            case 30:
                onShipStored(stream);
                break;
            case 31:
                onShipSwitched(stream);
                break;
            case 32:
                onShipRetrieved(stream);
                break;
            case 33:
                onShipDetail(stream);
                break;
            case 34:
                onItemBought(stream);
                break;
            case 35:
                onConsignItemBought(stream);
                break;
            case 36:
                onItemSold(stream);
                break;
            case 37:
                onItemConsigned(stream);
                break;
            case 38:
                onItemRetrieved(stream);
                break;
            case 39:
                onItemInfo(stream);
                break;
            case 40:
                onInvestResult(stream);
                break;
            case 45:
                onInvestorList(stream);
                break;
            case 58:
                onSendCoinResult(stream);
                break;
            case 74:
                onBalanceInfo(stream);
                break;
            case 113:
                onStoredShipList(stream);
                break;
            case 114:
                onSwitchShipList(stream);
                break;
            case 118:
                onViewInvestor(stream);
                break;
            default:
                break;
        }
        refresh();
    }

    // Appends a copy of the item under a new id to the player's item list.
    private void addTarget(Item item, int itemId) {
        // Builds a list one longer than GameData.targets, keeps the existing entries, and appends
        // a new Item with the copied name, price, kind and storage.
        Item[] list = new Item[GameData.targets.length + 1];
        for (byte index = 0; index < GameData.targets.length; index++) {
            list[index] = GameData.targets[index];
        }
        list[GameData.targets.length] = new Item();
        list[GameData.targets.length].itemId = itemId;
        list[GameData.targets.length].name = item.name;
        list[GameData.targets.length].price = item.price;
        list[GameData.targets.length].kind = item.kind;
        list[GameData.targets.length].storage = item.storage;
        GameData.targets = list;
    }

    /**
     * shipId must match exactly one record. The result is always one element shorter than the
     * input.
     */
    private ItemRecord[] removeRecord(ItemRecord[] records, int shipId) {
        // The output is sized records.length - 1 before the loop, so an id matching no record, or
        // more than one, does not fit this size.
        ItemRecord[] result = new ItemRecord[records.length - 1];
        byte next = 0;
        for (byte index = 0; index < records.length; index++) {
            if (records[index].shipId != shipId) {
                result[next] = records[index];
                next++;
            }
        }
        return result;
    }
}
