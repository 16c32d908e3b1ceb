/*
 * A city menu screen that lets the player browse players, the military, guild and research
 * organizations and the nation, invest gold, join organizations, take tasks and combine items in
 * the alchemy room. onKey turns each key into a command and runs a state machine keyed on the
 * integer screen: commands 1 and 2 move the cursor, 3 and 4 change page or digit, 5 confirms and 6
 * goes back, and paint draws whatever screen and showMessage select. Requests leave through the
 * send methods, which hand bytes to PacketDispatcher.send and mark the game active. onPacket
 * routes each reply by type to a handler that fills lists, updates GameData.gameState, usually
 * clears the active flag and changes screen, and the view is then refreshed. Fields such as slots,
 * entries, listItems, page and pageCount are reused by several screens, so the order of request,
 * reply and key handling decides what they hold.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one GamePanel whose city fields (country, guild, research and military ids and names,
 * phase, funds) decide the labels, checks and messages of the menus.
 */
public class GameMenuScreen extends Screen {
   private GamePanel game;
   /**
    * Current screen id. Single digits are top menus (0 main, 1 players, 2 military, 3 guild, 4
    * research, 5 nation). Larger ids are sub-screens, and 210 to 412 are computed by onEntries as
    * 210, 310 or 410 plus the request level.
    */
   private int screen = 0;
   /**
    * Set to the confirmation screen (232, 322, 422 or 511) just answered, so onTransaction can
    * tell which join its packet-47 reply belongs to.
    */
   private int returnScreen = 0;
   private int cursor = 0;
   /**
    * Number of selectable rows. The cursor wraps within it, and on screen 22 it is 10, the range
    * of a digit.
    */
   private int itemCount = 0;
   /**
    * Zero-based page of a paged list. On the number picker (screen 22) it is instead the index of
    * the digit being edited, 0 to 6.
    */
   private byte page = 0;
   /**
    * Pages available, derived from a row total as total / 5 rounded up; for example 11 rows give 3
    * pages.
    */
   private int pageCount = 0;
   /**
    * Five slots: two fixed entries plus room for the guild, research and palace entries. The
    * constructor trims the array to menuCount.
    */
   private String[] mainItems = new String[]{"玩家列表", "要　　　塞", "", "", ""};
   private String[] nationItems = new String[]{"入　　　籍", "任　　　务"};
   private String[] militaryItems = new String[]{"势力范围", "军事投资", "入　　伍", "任　　务"};
   /**
    * Rows of the social menu (screen 11) in the order handleMarriage handles them.
    */
   private String[] socialItems = new String[]{"悄悄话", "查　看", "求　婚", "发金币"};
   private String[] guildItems = new String[]{"势力范围", "入　　会", "任　　务"};
   /**
    * Six rows handled by handleJoinChamber; rows 4 and 5 open the discovery lists.
    */
   private String[] researchItems = new String[]{"势力范围", "入　　　会", "任　　　务", "炼　金　房", "发现物报告", "发现物鉴定"};
   private String[] synthItems = new String[]{"合成道具", "合成药品"};
   /**
    * Row order matches handleSynthesizeMagic: rows 0 to 2 pick, row 3 validates and sends.
    */
   private String[] craftItems = new String[]{"选择道具", "选择魔法石1", "选择魔法石2", "合　　　成"};
   private String[] potionItems = new String[]{"选择药品", "择魔法石", "合　　　成"};
   /**
    * Counts the two fixed main entries, then grows by one for each optional entry the constructor
    * adds.
    */
   private int menuCount = 2;
   /**
    * 0 while combining equipment (screen 441, packet 48), 1 while making a potion (screen 442,
    * packet 80). Screen 443 uses it to choose which menu to return to.
    */
   private byte craftMode = 0;
   /**
    * Index in ids that the next pick on screen 443 fills. It is the row of the craft or potion
    * menu that opened the pick list.
    */
   private byte slotIndex = 0;
   /**
    * Filter passed to loadSlots on a rebuild, kept for the paging calls on screen 443.
    */
   private int targetType = 0;
   /**
    * Players from the last contact-list reply; only playerId, playerName and level are filled.
    */
   private GameState[] contacts;
   /**
    * Text rows for paged lists and the wrapped task text. Its length decides whether screens 1, 45
    * and 46 treat the list as empty.
    */
   private String[] listItems;
   /**
    * Row chosen on the player list, used by screens 11, 12 and 82. Alternatively the research-menu
    * row (4 report, 5 appraise) that onDiscoveries uses to choose screen 45 or 46.
    */
   private int selectedIndex;
   private String message;
   /**
    * Shared byte buffer with three uses: the seven digits of the investment picker, indices into
    * GameData.targets for the pick list on screen 443, and the four bytes of the last packet-46
    * request, which onEntries and drawCraftBoard read back. Each use replaces the previous
    * contents.
    */
   private byte[] slots;
   /**
    * Rows of the last packet-46 or packet-49 reply. Each row's index field is the value later
    * requests send, not its position in this array.
    */
   private Record[] entries;
   /**
    * Nine display lines for the person-detail screen 12, filled by onPersonInfo.
    */
   private String[] details;
   /**
    * First entry shown in the five-row window on screens 210 to 412.
    */
   private int scrollOffset;
   /**
    * Entry index picked on the first level of an organization list, sent again with the
    * second-level request. On the appraisal path it holds the chosen row instead.
    */
   private int pendingId;
   /**
    * Chosen item ids: ids[0] is the equipment or potion, ids[1] and ids[2] the stones. ids[0] ==
    * -1, or 0 in ids[1] or ids[2], means that slot is not chosen yet.
    */
   private int[] ids = new int[3];
   /**
    * When true, paint shows only message and the next key merely dismisses it.
    */
   private boolean showMessage = false;
   /**
    * Which task list the last task request concerned: 1 military, 2 research, 3 guild, 4 nation,
    * as returnToList maps it.
    */
   private int taskKind = 1;
   /**
    * Mode of the last task request: 0 asks for a task, 1 accepts, 2 refuses, 3 abandons the held
    * one. onTask reads it to decode the reply.
    */
   private byte taskMode = 0;
   /**
    * Status byte from the last mode 0 or 3 task reply; sendTask resets it to 0 before each
    * request.
    */
   private byte taskStatus = 0;
   /**
    * Amount confirmed on screen 221. It is kept until onInvest subtracts it from the balance and
    * clears it.
    */
   private int investAmount = 0;
   /**
    * Shown by checkRequirement on any refusal.
    */
   private String unsuitableText = "这里的任务不适合你";

   /**
    * The labels are built once here from gamePanel, while handleMainMenu reads the live guildId,
    * researchId and phase to map cursor rows.
    */
   public GameMenuScreen(GamePanel gamePanel) {
      this.game = gamePanel;
      // The third military entry is relabelled for country 10 and above, matching the messages in
      // handleNationality.
      if (this.game.country >= 10) {
         this.militaryItems[2] = "落　　　草";
      }

      // Optional main-menu entries are appended in a fixed order: guild when guildId != 0,
      // research when researchId != 0, palace when phase == 0. handleMainMenu derives each entry's
      // position from the same three flags, so both places must change together.
      if (gamePanel.guildId != 0) {
         this.mainItems[this.menuCount] = UiHelper.spreadChars(gamePanel.guildName);
         if (GameData.gameState.orgType == 4) {
            this.guildItems[1] = "转　　　会";
         }
         ++this.menuCount;
      }

      if (gamePanel.researchId != 0) {
         this.mainItems[this.menuCount] = UiHelper.spreadChars(gamePanel.researchName);
         if (GameData.gameState.orgType == 3) {
            this.researchItems[1] = "转　　　会";
         }
         ++this.menuCount;
      }

      if (gamePanel.phase == 0) {
         this.mainItems[this.menuCount] = "皇　　　宫";
         ++this.menuCount;
      }

      // Trimming to menuCount keeps the empty placeholder strings out of the option list.
      // itemCount starts at the same size so the cursor wraps over real entries only.
      String[] items = new String[this.menuCount];
      System.arraycopy(this.mainItems, 0, items, 0, this.menuCount);
      this.mainItems = items;
      this.itemCount = this.menuCount;
   }

   /**
    * Handles one key. Codes -55 and -56 act at once, any other key first closes an open message,
    * and the rest becomes a command whose meaning depends on screen. A command that reaches the
    * end of the switch refreshes the view.
    */
   public void onKey(int keyCode) {
      // Key -55 only marks the game active and redraws; -56 shows the shared GameData status text.
      if (keyCode == -55) {
         this.game.setActive(true);
         this.refresh();
      } else if (keyCode == -56) {
         this.message = GameData.statusText;
         this.showMessage = true;
         this.refresh();
      } else {
         // A visible message swallows the key, so a confirm that closes a message never reaches
         // the screen underneath.
         if (this.showMessage) {
            this.showMessage = false;
            this.refresh();
            return;
         }

         switch(GameScreen.toCommandType(keyCode)) {
         case 1:
            switch(this.screen) {
            // On the number picker, command 1 raises the selected digit and wraps 9 back to 0.
            case 22:
               if (this.slots[this.page] == 9) {
                  this.slots[this.page] = 0;
               } else {
                  ++this.slots[this.page];
               }

               this.refresh();
               return;
            case 210:
            case 211:
            case 212:
            case 310:
            case 311:
            case 312:
            case 410:
            case 411:
            case 412:
               // These list screens show five entries from scrollOffset. With the cursor on the
               // top visible row the window moves up one, and at the very top the key is ignored.
               // The case then falls through to the default move.
               if (this.cursor - this.scrollOffset == 0) {
                  if (this.scrollOffset <= 0) {
                     return;
                  }

                  --this.scrollOffset;
               }

               // Keeps the default branch from wrapping to the last entry on the list screens.
               if (this.cursor <= 0) {
                  return;
               }
            default:
               // Other screens wrap from the first row to the last, except the person-detail
               // screen 12, which stops at row 0.
               if (this.cursor > 0) {
                  --this.cursor;
               } else if (this.screen != 12) {
                  this.cursor = this.itemCount - 1;
               }
            }
            break;
         case 2:
            switch(this.screen) {
            case 22:
               // Command 2 lowers the selected digit, wrapping 0 to 9.
               if (this.slots[this.page] == 0) {
                  this.slots[this.page] = 9;
               } else {
                  --this.slots[this.page];
               }

               this.refresh();
               return;
            case 210:
            case 211:
            case 212:
            case 310:
            case 311:
            case 312:
            case 410:
            case 411:
            case 412:
               // Scrolls when the cursor sits on the fifth visible row and more entries follow.
               // Example: with 7 entries, cursor 4 and offset 0, the offset becomes 1 and the
               // fall-through moves the cursor to 5.
               if (this.cursor - this.scrollOffset == 4) {
                  if (this.cursor >= this.entries.length - 1) {
                     return;
                  }

                  ++this.scrollOffset;
               }

               if (this.cursor >= this.itemCount) {
                  return;
               }
            default:
               if (this.cursor < this.itemCount - 1) {
                  ++this.cursor;
               } else if (this.screen != 12) {
                  this.cursor = 0;
               }
            }
            break;
         case 3:
            switch(this.screen) {
            case 1:
               // Paging the player list asks the server for the new page, and onContactList
               // rebuilds the rows.
               if (this.page > 0) {
                  --this.page;
                  GameData.sendByteCommand(this.page);
                  this.game.setActive(true);
               }
               break;
            case 22:
               // Moves editing one digit left. At digit 0 the picker is refilled with the current
               // balance split into digits, so a further left press loads the whole gold amount.
               if (this.page > 0) {
                  --this.page;
               } else {
                  this.page = 0;
                  this.slots = UiHelper.intToDigits(GameData.gameState.gold, this.slots.length);
               }
               break;
            case 45:
               // Discovery lists page by re-requesting from the server: kind 1 for the report
               // list, kind 0 for the appraisal list.
               if (this.page > 0) {
                  --this.page;
                  this.sendSelection(1, this.page);
               }
               break;
            case 46:
               if (this.page > 0) {
                  --this.page;
                  this.sendSelection(0, this.page);
               }
               break;
            case 443:
               // The pick list pages locally through slots, which keeps the contents of the last
               // rebuild.
               if (this.page > 0) {
                  --this.page;
                  this.loadSlots(this.targetType, false);
               }
            }
            break;
         case 4:
            switch(this.screen) {
            case 1:
               if (this.page < this.pageCount - 1) {
                  ++this.page;
                  GameData.sendByteCommand(this.page);
                  this.game.setActive(true);
               }
               break;
            case 22:
               // Moves editing one digit right. At the last digit a further press clears all seven
               // digits to 0.
               if (this.page < 6) {
                  ++this.page;
               } else {
                  this.page = 6;

                  for(byte i = 0; i < this.slots.length; ++i) {
                     this.slots[i] = 0;
                  }
               }
               break;
            case 45:
               if (this.page < this.pageCount - 1) {
                  ++this.page;
                  this.sendSelection(1, this.page);
               }
               break;
            case 46:
               if (this.page < this.pageCount - 1) {
                  ++this.page;
                  this.sendSelection(0, this.page);
               }
               break;
            case 443:
               if (this.page < this.pageCount - 1) {
                  ++this.page;
                  this.loadSlots(this.targetType, false);
               }
            }
            break;
         case 5:
            switch(this.screen) {
            case 0:
               this.handleMainMenu();
               break;
            case 1:
               // Confirming a player opens the social menu for that row. With no players it
               // returns to the main menu.
               if (this.listItems != null && this.listItems.length != 0) {
                  this.selectedIndex = this.cursor;
                  this.message = "";
                  this.setScreen(11, this.socialItems.length);
               } else {
                  this.setScreen(0, this.menuCount);
               }
               break;
            case 2:
               this.handleNationality();
               break;
            case 3:
               this.handleJoinGuild();
               break;
            case 4:
               this.handleJoinChamber();
               break;
            case 5:
               this.handleCitizenship();
               break;
            case 11:
               this.handleMarriage();
               break;
            case 22:
               this.handleInvest();
               break;
            case 44:
               this.handleCraftSelect();
               break;
            case 45:
               // Reports the chosen discovery (packet 43) and re-requests the page. If it was the
               // only row of the last page, and that is not page 0, the previous page is
               // requested, because the current one will be empty.
               if (this.listItems != null && this.listItems.length != 0) {
                  this.sendEmploy((byte)1, this.cursor);
                  if (this.entries.length == 1 && this.page == this.pageCount - 1 && this.page != 0) {
                     --this.page;
                     this.sendSelection(1, this.page);
                  } else {
                     this.sendSelection(1, this.page);
                  }
               } else {
                  this.setScreen(4, this.researchItems.length);
               }
               break;
            case 46:
               if (this.listItems != null && this.listItems.length != 0) {
                  // The 1000-gold appraisal fee is checked before the confirmation prompt.
                  // pendingId keeps the chosen row for screen 461; selectedIndex keeps the list kind.
                  if (GameData.gameState.gold < 1000) {
                     this.message = "你没有足够的鉴定费";
                     this.showMessage = true;
                  } else {
                     this.pendingId = this.cursor;
                     this.message = "鉴定需要1000金币，鉴定吗？";
                     this.setScreen(461, 2);
                  }
               } else {
                  this.setScreen(4, this.researchItems.length);
               }
               break;
            case 70:
               // While the offer is open (status not 2) and the reply was not to an abandon,
               // confirm goes to the accept/refuse prompt with the cursor preset on row 1, the
               // refusing choice.
               if (this.taskStatus != 2 && this.taskMode != 3) {
                  this.setScreen(71, 2);
                  this.cursor = 1;
               } else {
                  this.returnToList();
               }
               break;
            case 71:
               this.handleTask();
               break;
            case 82:
               // Row 0 sends the proposal as packet 50; either answer returns to the player list.
               if (this.cursor == 0) {
                  this.sendRename();
               }

               this.setScreen(1, this.contacts.length);
               break;
            case 210:
               // An empty list goes back to the military menu. Otherwise the chosen entry goes
               // into pendingId and the next level is requested, and onEntries shows its reply on
               // screen 211.
               if (this.entries.length == 0) {
                  this.setScreen(2, this.militaryItems.length);
                  break;
               }

               this.pendingId = this.entries[this.cursor].index;
               this.sendSlots(0, 1, this.pendingId, 0);
               break;
            case 211:
               if (this.entries.length == 0) {
                  this.setScreen(2, this.militaryItems.length);
                  break;
               }

               // Second level: sends the first-level pick together with this row's index, and the
               // reply lands on screen 212.
               this.sendSlots(0, 2, this.pendingId, this.entries[this.cursor].index);
               break;
            case 212:
            case 220:
            case 230:
               this.setScreen(2, this.militaryItems.length);
               break;
            case 221:
               // Row 0 sends the investment. onInvest, for packet 40, later uses investAmount to
               // adjust the balance.
               if (this.cursor == 0) {
                  GameData.sendByteIntCommand((byte)1, this.investAmount);
                  this.game.setActive(true);
               }

               this.setScreen(2, this.militaryItems.length);
               break;
            case 232:
               // Row 0 sends the join request (packet 47, duty 1). returnScreen is recorded for
               // both answers, so a later reply is read as this join.
               if (this.cursor == 0) {
                  this.sendDuty((byte)1);
               }

               this.returnScreen = this.screen;
               this.setScreen(2, this.militaryItems.length);
               break;
            case 310:
               // Same three-level flow as the military list, with request kind 1 and replies on
               // screens 311 and 312.
               if (this.entries.length == 0) {
                  this.setScreen(3, this.guildItems.length);
                  break;
               }

               this.pendingId = this.entries[this.cursor].index;
               this.sendSlots(1, 1, this.pendingId, 0);
               break;
            case 311:
               if (this.entries.length == 0) {
                  this.setScreen(3, this.guildItems.length);
                  break;
               }

               this.sendSlots(1, 2, this.pendingId, this.entries[this.cursor].index);
               break;
            case 312:
            case 320:
               this.setScreen(3, this.guildItems.length);
               break;
            case 322:
               if (this.cursor == 0) {
                  this.sendDuty((byte)1);
               }

               this.returnScreen = this.screen;
               this.setScreen(3, this.guildItems.length);
               break;
            case 410:
               // Same three-level flow for the research organization, with request kind 2.
               if (this.entries.length == 0) {
                  this.setScreen(4, this.researchItems.length);
                  break;
               }

               this.pendingId = this.entries[this.cursor].index;
               this.sendSlots(2, 1, this.pendingId, 0);
               break;
            case 411:
               if (this.entries.length == 0) {
                  this.setScreen(4, this.researchItems.length);
                  break;
               }

               this.sendSlots(2, 2, this.pendingId, this.entries[this.cursor].index);
               break;
            case 412:
            case 420:
               this.setScreen(4, this.researchItems.length);
               break;
            case 422:
               if (this.cursor == 0) {
                  this.sendDuty((byte)1);
               }

               this.returnScreen = this.screen;
               this.setScreen(4, this.researchItems.length);
               break;
            case 441:
               this.handleSynthesizeMagic();
               break;
            case 442:
               this.handleSynthesizePotion();
               break;
            case 443:
               // Maps the row back to its target through slots. The ship entry (-1) stores 0 in
               // ids[0], and any other row stores the target's itemId at slotIndex. Empty slots
               // skip the store and only return to the menu.
               if (this.slots != null && this.slots.length > 0) {
                  byte target = this.slots[this.page * 5 + this.cursor];
                  if (target == -1) {
                     this.ids[0] = 0;
                  } else {
                     this.ids[this.slotIndex] = GameData.targets[target].itemId;
                  }
               }

               // craftMode decides whether the pick returns to the equipment menu or the potion
               // menu.
               if (this.craftMode == 0) {
                  this.setScreen(441, this.craftItems.length);
               } else {
                  this.setScreen(442, this.potionItems.length);
               }
               break;
            case 461:
               // Row 0 deducts the 1000-gold fee locally before sending the appraisal (packet 44),
               // then reloads the same page.
               if (this.cursor == 0) {
                  GameData.gameState.gold -= 1000;
                  this.sendEmploy((byte)0, this.pendingId);
                  this.sendSelection(0, this.page);
               }

               this.setScreen(46, this.listItems.length);
               break;
            case 510:
               this.setScreen(5, 2);
               break;
            case 511:
               // Row 0 sends the nationality request as duty 0.
               if (this.cursor == 0) {
                  this.sendDuty((byte)0);
               }

               this.returnScreen = this.screen;
               this.setScreen(5, 2);
            }
            break;
         case 6:
            switch(this.screen) {
            case 0:
               // Going back from the main menu leaves this screen through switchPanel(0).
               this.game.switchPanel(0);
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               this.setScreen(0, this.menuCount);
               break;
            case 11:
            case 82:
               this.setScreen(1, this.contacts.length);
               break;
            case 12:
               this.setScreen(1, this.contacts.length);
               break;
            case 22:
            case 210:
            case 211:
            case 212:
            case 221:
            case 231:
            case 232:
               this.setScreen(2, this.militaryItems.length);
               break;
            case 44:
            case 45:
            case 46:
            case 410:
            case 411:
            case 412:
            case 422:
               this.setScreen(4, this.researchItems.length);
               break;
            case 70:
               if (this.taskStatus != 2 && this.taskMode != 3) {
                  this.setScreen(71, 2);
                  this.cursor = 1;
               } else {
                  this.returnToList();
               }
               break;
            case 71:
               // Backing out of an offered task (status 0) sends a refusal, mode 2, before
               // leaving.
               if (this.taskStatus == 0) {
                  this.sendTask(this.taskKind, (byte)2);
               }

               this.returnToList();
               break;
            case 310:
            case 311:
            case 312:
            case 322:
               this.setScreen(3, this.guildItems.length);
               break;
            case 441:
            case 442:
               this.setScreen(44, this.synthItems.length);
               break;
            case 443:
               if (this.craftMode == 0) {
                  this.setScreen(441, this.craftItems.length);
               } else {
                  this.setScreen(442, this.potionItems.length);
               }
               break;
            case 461:
               this.setScreen(46, this.listItems.length);
               break;
            case 511:
               this.setScreen(5, 2);
            }
            break;
         default:
            return;
         }

         this.refresh();
      }
   }

   /**
    * Sets white (0xFFFFFF) as the drawing colour, then draws either the message panel alone or the
    * current screen. Screens that share a case share a layout; for example, the confirmation
    * screens pair message with the shared button labels.
    */
   public void paint(Graphics g) {
      g.setColor(16777215);
      if (this.showMessage) {
         UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
      } else {
         switch(this.screen) {
         case 0:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.mainItems, this.cursor);
            this.drawStatus(g, 4);
            break;
         case 1:
            UiHelper.drawPagedList(g, this.listItems, this.page, this.pageCount, this.cursor);
            break;
         case 2:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.militaryItems, this.cursor);
            this.drawStatus(g, 0);
            break;
         case 3:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.guildItems, this.cursor);
            UiHelper.drawTitleBar(g, this.game.guildName);
            break;
         case 4:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.researchItems, this.cursor);
            UiHelper.drawTitleBar(g, this.game.researchName);
            break;
         case 5:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.nationItems, this.cursor);
            break;
         case 11:
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
            UiHelper.drawVerticalList(g, this.socialItems, this.cursor);
            break;
         case 12:
            UiHelper.drawHeaderBorder(g);
            // Detail panel titled with the contact's name; details and its cursor range come from
            // onPersonInfo.
            UiHelper.drawDetailPanel(g, this.contacts[this.selectedIndex].playerName, this.details, this.cursor);
            break;
         case 22:
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
            // The picker draws the seven digits of slots with digit page marked.
            UiHelper.drawNumberPicker(g, this.slots, this.page);
            this.drawStatus(g, 0);
            break;
         case 44:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.synthItems, this.cursor);
            UiHelper.drawTitleBar(g, "炼　金　房");
            break;
         case 45:
         case 46:
         case 443:
            UiHelper.drawPagedList(g, this.listItems, this.page, this.pageCount, this.cursor);
            break;
         case 70:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawDetailPanel(g, "任务", this.listItems, this.cursor);
            break;
         case 71:
            this.drawTaskPrompt(g);
            break;
         case 82:
         case 221:
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
            UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
            break;
         case 210:
         case 211:
         case 212:
            // Organization lists draw the framed board and then the header text for org kind 0, 1
            // or 2.
            this.drawCraftBoard(g);
            this.drawStatus(g, 0);
            break;
         case 231:
         case 232:
         case 322:
         case 422:
         case 461:
         case 511:
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
            UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
            break;
         case 310:
         case 311:
         case 312:
            this.drawCraftBoard(g);
            this.drawStatus(g, 1);
            break;
         case 410:
         case 411:
         case 412:
            this.drawCraftBoard(g);
            this.drawStatus(g, 2);
            break;
         case 441:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.craftItems, this.cursor);
            UiHelper.drawTitleBar(g, "合成道具");
            break;
         case 442:
            UiHelper.drawHeaderBorder(g);
            UiHelper.drawOptionList(g, this.potionItems, this.cursor);
            UiHelper.drawTitleBar(g, "合成道具");
         }

      }
   }

   /**
    * Routes a server packet by type to its handler. The view is redrawn afterwards, including for
    * types with no handler.
    */
   public void onPacket(short type, DataInputStream in) {
      switch(type) {
      case 40:
         this.onInvest(in);
         break;
      case 41:
         this.onContactList(in);
         break;
      case 42:
         this.onPersonInfo(in);
         break;
      case 43:
         this.onReport(in);
         break;
      case 44:
         this.onAppraise(in);
         break;
      case 46:
         this.onEntries(in);
         break;
      case 47:
         this.onTransaction(in);
         break;
      case 48:
         this.onSynthAlt(in);
         break;
      case 49:
         this.onDiscoveries(in);
         break;
      case 50:
         this.onMarriage(in);
         break;
      case 58:
         this.onSendGold(in);
         break;
      case 68:
         this.onTask(in);
         break;
      case 80:
         this.onSynth(in);
         break;
      case 107:
         // Type 107 updates shared game data and leaves this screen's fields alone.
         GameData.applyServerUpdate(in);
      }

      this.refresh();
   }

   /**
    * Each screen change resets the cursor to row 0, so callers that want another default row set
    * cursor after calling this.
    */
   private void setScreen(int newScreen, int count) {
      this.screen = newScreen;
      this.cursor = 0;
      this.itemCount = count;
   }

   // the main menu entries after the first two depend on which optional entries were added
   private void handleMainMenu() {
      // Row 0 requests page 0 of the player list and waits for onContactList, while row 1 opens
      // the military menu locally. page and pageCount are reset before each list opens.
      switch(this.cursor) {
      case 0:
         this.page = 0;
         this.pageCount = 0;
         GameData.sendByteCommand(this.page);
         this.game.setActive(true);
         break;
      case 1:
         this.page = 0;
         this.pageCount = 0;
         this.setScreen(2, this.militaryItems.length);
         GameData.loadNpcImage(3);
         break;
      default:
         // Example: with guildId != 0, researchId == 0 and phase == 0 the menu is players, fortress,
         // guild, palace. Cursor 2 then opens the guild menu and cursor 3 the palace.
         if (this.cursor == 2 && this.game.guildId != 0) {
            this.page = 0;
            this.pageCount = 0;
            this.setScreen(3, this.guildItems.length);
            GameData.loadNpcImage(1);
         } else if (this.game.researchId != 0 && (this.cursor == 2 && this.game.guildId == 0 || this.cursor == 3 && this.game.guildId != 0)) {
            this.page = 0;
            this.pageCount = 0;
            GameData.loadNpcImage(5);
            this.setScreen(4, this.researchItems.length);
         } else if (this.game.phase == 0 && (this.cursor == 4 && this.game.guildId != 0 && this.game.researchId != 0 || this.cursor == 3 && this.game.guildId == 0 && this.game.researchId != 0 || this.cursor == 3 && this.game.guildId != 0 && this.game.researchId == 0 || this.cursor == 2 && this.game.guildId == 0 && this.game.researchId == 0)) {
            this.page = 0;
            this.pageCount = 0;
            GameData.loadNpcImage(3);
            this.setScreen(5, 2);
         }
      }

   }

   /**
    * Runs the social menu (screen 11) for the contact at selectedIndex. Rows 0 and 3 open a
    * compose form with kinds 5 and 2, row 1 views the person and row 2 starts a proposal.
    */
   private void handleMarriage() {
      switch(this.cursor) {
      case 0:
         _MIDlet.showScreen(new ComposeForm(this, 5, this.contacts[this.selectedIndex].playerName));
         this.setScreen(1, this.contacts.length);
         break;
      case 1:
         this.game.setActive(true);
         // Sends the contact's playerId; onPersonInfo shows the reply on screen 12.
         GameData.sendIntCommand(this.contacts[this.selectedIndex].playerId);
         break;
      case 2:
         // The 100000-gold proposal fee is checked locally first; onMarriage subtracts it only on
         // success.
         if (GameData.gameState.gold < 100000) {
            this.message = "求婚信需要100000金币手续费，你现在余额不足";
            this.showMessage = true;
            this.setScreen(1, this.contacts.length);
         } else if (this.contacts[this.selectedIndex].playerName.equals(GameData.gameState.playerName)) {
            this.message = "不能向自己求婚";
            this.showMessage = true;
            this.setScreen(1, this.contacts.length);
         } else {
            this.message = "求婚信需要100000金币手续费";
            this.setScreen(82, 2);
         }
         break;
      case 3:
         _MIDlet.showScreen(new ComposeForm(this, 2, this.contacts[this.selectedIndex].playerName));
         this.setScreen(1, this.contacts.length);
      }

   }

   /**
    * Runs the military menu. Row 0 requests the sphere list (reply on screen 210), row 1 opens the
    * seven-digit investment picker, row 2 joins and row 3 asks for a military task.
    */
   private void handleNationality() {
      switch(this.cursor) {
      case 0:
         this.sendSlots(0, 0, 0, 0);
         break;
      case 1:
         // Seven digits allow up to 9999999 gold. Editing starts at the last digit, and the cursor
         // range of 10 covers the digit values.
         this.slots = new byte[7];
         this.message = "输入投资的数额";
         this.page = 6;
         this.setScreen(22, 10);
         break;
      case 2:
         this.showMessage = true;
         // The checks run in order: job first, then existing membership, then nationality.
         if (GameData.gameState.job > 1) {
            if (this.game.country >= 10) {
               this.message = "只有战士和野蛮人才可以落草";
            } else {
               this.message = "只有战士和野蛮人才可以入伍";
            }
         } else if (GameData.gameState.country == this.game.country && GameData.gameState.orgId == this.game.militaryId) {
            this.message = new StringBuffer().append("你已经是").append(this.game.militaryName).append("的一员了").toString();
         } else if (GameData.gameState.country != this.game.country && this.game.country < 10) {
            this.message = new StringBuffer().append("你还不是").append(GameData.countryNames[this.game.country]).append("人").toString();
         } else if (this.game.country >= 10) {
            if (GameData.gameState.orgType == 2) {
               // The fee grows with the square of level: 3 gives 9000 gold.
               int fee = GameData.gameState.level * GameData.gameState.level * 1000;
               if (GameData.gameState.gold < fee) {
                  this.message = new StringBuffer().append("加入").append(this.game.militaryName).append("需要缴纳").append(fee).append("金币, 你的余额不足").toString();
                  this.showMessage = true;
                  return;
               }

               this.message = new StringBuffer().append("加入").append(this.game.militaryName).append("需要缴纳").append(fee).append("金币").toString();
               this.showMessage = false;
               this.setScreen(232, 2);
            } else {
               this.message = new StringBuffer().append("加入").append(this.game.militaryName).append("会使你失去国籍和头衔").toString();
               this.showMessage = false;
               this.setScreen(232, 2);
            }
         } else {
            this.message = new StringBuffer().append("真的要加入").append(this.game.militaryName).append("吗？").toString();
            this.showMessage = false;
            this.setScreen(232, 2);
         }
         break;
      case 3:
         // A military task (kind 1) is requested only if checkRequirement allows it.
         if (this.checkRequirement((byte)1)) {
            this.sendTask(1, (byte)0);
         }
      }

   }

   // the seven digits of the number picker form the amount, most significant digit first
   private void handleInvest() {
      // Example: digits 0,0,1,2,0,0,5 give 1×10000 + 2×1000 + 5 = 12005. The last digit is taken
      // as is, and the digit at index j from the left is scaled by 10 to the power 6 − j.
      int total = this.slots[6];

      for(byte digit = 6; digit > 0; --digit) {
         int factor = 1;

         for(byte i = 0; i < digit; ++i) {
            factor *= 10;
         }

         total += this.slots[6 - digit] * factor;
      }

      this.investAmount = total;
      if (this.investAmount == 0) {
         this.message = "投资不能是0个金币";
         this.showMessage = true;
         this.setScreen(2, this.militaryItems.length);
      } else if (this.investAmount <= GameData.gameState.gold) {
         this.message = new StringBuffer().append("你对要").append(this.game.cityName).append("投入").append(this.investAmount).append("金币").toString();
         this.setScreen(221, 2);
      } else {
         this.message = "你没用足够的金币进行投资";
         this.showMessage = true;
         this.setScreen(2, this.militaryItems.length);
      }

      // The digit buffer is dropped here; handleNationality creates a new one on the next visit.
      this.slots = null;
   }

   /**
    * Runs the guild menu. Row 0 requests the sphere list (reply on screen 310), row 1 joins if the
    * job is 2, and row 2 asks for a guild task (kind 3).
    */
   private void handleJoinGuild() {
      switch(this.cursor) {
      case 0:
         this.sendSlots(1, 0, 0, 0);
         break;
      case 1:
         if (GameData.gameState.job != 2) {
            this.message = new StringBuffer().append("只有商人可以加入").append(this.game.guildName).toString();
            this.showMessage = true;
         } else if (GameData.gameState.orgId == this.game.guildId) {
            this.message = new StringBuffer().append("你已经是").append(this.game.guildName).append("的一员了").toString();
            this.showMessage = true;
         } else {
            // Example: level 5 gives a transfer fine of 25000 gold.
            int fine = GameData.gameState.level * GameData.gameState.level * 1000;
            // orgType 4 is what a successful guild join stores, so this branch is a transfer
            // and carries a fine.
            if (GameData.gameState.orgType == 4) {
               if (GameData.gameState.gold < fine) {
                  this.message = new StringBuffer().append("转换商会需要缴纳罚金").append(fine).append(", 你的余额不足").toString();
                  this.showMessage = true;
                  return;
               }

               this.message = new StringBuffer().append("转换商会需要缴纳罚金").append(fine).toString();
            } else {
               this.message = new StringBuffer().append("真的要加入").append(this.game.guildName).append("吗？").toString();
            }

            this.setScreen(322, 2);
         }
         break;
      case 2:
         if (this.checkRequirement((byte)2)) {
            this.sendTask(3, (byte)0);
         }
      }

   }

   /**
    * Runs the research menu. Rows 4 and 5 store the row in selectedIndex and request page 0 of the
    * report or appraisal list.
    */
   private void handleJoinChamber() {
      switch(this.cursor) {
      case 0:
         this.sendSlots(2, 0, 0, 0);
         break;
      case 1:
         if (GameData.gameState.job != 3) {
            this.message = new StringBuffer().append("只有炼金师可以加入").append(this.game.researchName).toString();
            this.showMessage = true;
         } else if (GameData.gameState.orgId == this.game.researchId) {
            this.message = new StringBuffer().append("你已经是").append(this.game.researchName).append("的一员了").toString();
            this.showMessage = true;
         } else {
            int fine = GameData.gameState.level * GameData.gameState.level * 1000;
            // orgType 3 is what a successful research join stores, so this branch is a transfer
            // and carries a fine.
            if (GameData.gameState.orgType == 3) {
               if (GameData.gameState.gold < fine) {
                  this.message = new StringBuffer().append("转换公会需要缴纳罚金").append(fine).append(", 你的余额不足").toString();
                  this.showMessage = true;
                  return;
               }

               this.message = new StringBuffer().append("转换公会需要缴纳罚金").append(fine).toString();
            } else {
               this.message = new StringBuffer().append("真的要加入").append(this.game.researchName).append("吗？").toString();
            }

            this.setScreen(422, 2);
         }
         break;
      case 2:
         if (this.checkRequirement((byte)3)) {
            this.sendTask(2, (byte)0);
         }
         break;
      case 3:
         this.setScreen(44, this.synthItems.length);
         break;
      case 4:
         this.page = 0;
         this.selectedIndex = this.cursor;
         this.sendSelection(1, this.page);
         break;
      case 5:
         this.page = 0;
         this.selectedIndex = this.cursor;
         this.sendSelection(0, this.page);
      }

   }

   /**
    * Runs the nation menu: row 0 changes nationality, row 1 asks for a nation task (kind 4).
    */
   private void handleCitizenship() {
      switch(this.cursor) {
      case 0:
         if (GameData.gameState.country == this.game.country) {
            this.message = "你已经是这个国家的公民了";
            this.showMessage = true;
         } else {
            // Same square, but times 10000: level 3 gives a fine of 90000.
            int fine = GameData.gameState.level * GameData.gameState.level * 10000;
            // orgType 2 is what onTransaction stores after joining a military of country 10 or
            // more, and only that case pays the fine.
            if (GameData.gameState.orgType == 2) {
               if (GameData.gameState.gold < fine) {
                  this.message = new StringBuffer().append("海盗加入国籍需要缴纳罚金").append(fine).append(", 你的余额不足").toString();
                  this.showMessage = true;
                  return;
               }

               this.message = new StringBuffer().append("加入").append(GameData.countryNames[this.game.country]).append("处罚").append(fine).append("金币变为平民").toString();
            } else {
               this.message = new StringBuffer().append("加入").append(GameData.countryNames[this.game.country]).append("将使你变为平民").toString();
            }

            this.setScreen(511, 2);
         }
         break;
      case 1:
         if (this.checkRequirement((byte)0)) {
            this.sendTask(4, (byte)0);
         }
      }

   }

   /**
    * Only job 3 may use the alchemy room. Each mode starts a fresh ids array sized for its packet,
    * three ids for equipment and two for potions, with ids[0] = -1 as nothing chosen.
    */
   private void handleCraftSelect() {
      if (GameData.gameState.job != 3) {
         this.message = "你不是炼金师";
         this.showMessage = true;
      } else {
         switch(this.cursor) {
         case 0:
            this.ids = new int[3];
            this.ids[0] = -1;
            this.craftMode = 0;
            this.setScreen(441, this.craftItems.length);
            break;
         case 1:
            this.ids = new int[2];
            this.ids[0] = -1;
            this.craftMode = 1;
            this.setScreen(442, this.potionItems.length);
         }

      }
   }

   /**
    * Craft menu: row 0 lists equipment (filter 0), rows 1 and 2 list stones (filter 2) for ids[1]
    * and ids[2], and row 3 validates and sends.
    */
   private void handleSynthesizeMagic() {
      switch(this.cursor) {
      case 0:
         this.page = 0;
         this.slotIndex = (byte)this.cursor;
         this.loadSlots(0, true);
         break;
      case 1:
      case 2:
         this.page = 0;
         this.slotIndex = (byte)this.cursor;
         this.loadSlots(2, true);
         break;
      case 3:
         boolean invalid = true;
         // The checks run in order and the first failure sets the message. Only a complete
         // selection with two different stones sends packet 48.
         if (GameData.gameState.job != 3) {
            this.message = "只有炼金师可以合成魔法装备";
         } else if (this.ids[0] == -1) {
            this.message = "魔法装备还没有选择";
         } else if (this.ids[1] == 0) {
            this.message = "1号魔法石还没有选择";
         } else if (this.ids[2] == 0) {
            this.message = "2号魔法石还没有选择";
         } else if (this.ids[1] == this.ids[2]) {
            this.message = "1号和2号魔法石不能是同一块魔法石";
         } else {
            invalid = false;
         }

         if (invalid) {
            this.showMessage = true;
         } else {
            this.sendCraft(0);
         }
      }

   }

   /**
    * Potion menu: row 0 lists potions (filter 1), row 1 lists stones (filter 2) for ids[1], and
    * row 2 validates and sends packet 80.
    */
   private void handleSynthesizePotion() {
      switch(this.cursor) {
      case 0:
         this.page = 0;
         this.slotIndex = (byte)this.cursor;
         this.loadSlots(1, true);
         break;
      case 1:
         this.page = 0;
         this.slotIndex = (byte)this.cursor;
         this.loadSlots(2, true);
         break;
      case 2:
         boolean invalid = true;
         if (GameData.gameState.job != 3) {
            this.message = "只有炼金师可以合成魔法药品";
         } else if (this.ids[0] == -1) {
            this.message = "药品还没有选择";
         } else if (this.ids[1] == 0) {
            this.message = "魔法石还没有选择";
         } else {
            invalid = false;
         }

         if (invalid) {
            this.showMessage = true;
         } else {
            this.sendCraft(1);
         }
      }

   }

   private void handleTask() {
      // taskStatus 0 means a task was offered: row 0 accepts (mode 1) and any other row refuses
      // (mode 2). With status 1, only row 0 acts, sending mode 3. The abandon fee shown by
      // drawTaskPrompt is level² × 100; for example, 4 gives 1600 gold.
      if (this.taskStatus == 0) {
         if (this.cursor == 0) {
            this.sendTask(this.taskKind, (byte)1);
         } else {
            this.sendTask(this.taskKind, (byte)2);
         }
      } else if (this.taskStatus == 1 && this.cursor == 0) {
         this.sendTask(this.taskKind, (byte)3);
      }

      this.returnToList();
   }

   /**
    * Returns to the menu that owns the last task kind; an unknown kind leaves the screen
    * unchanged.
    */
   private void returnToList() {
      switch(this.taskKind) {
      case 1:
         this.setScreen(2, this.militaryItems.length);
         break;
      case 2:
         this.setScreen(4, this.researchItems.length);
         break;
      case 3:
         this.setScreen(3, this.guildItems.length);
         break;
      case 4:
         this.setScreen(5, 2);
      }

   }

   // collects the matching targets (five per page) and shows the current page
   private void loadSlots(int type, boolean rebuild) {
      int count = 0;
      if (rebuild) {
         this.targetType = type;

         for(byte i = 0; i < GameData.targets.length; ++i) {
            // The same filter counts entries here and fills them below. Both conditions must stay
            // identical, or the fill overruns the array or leaves trailing zeros. Type 0 takes
            // kinds 5 and 6, type 1 takes kind 8 and type 2 takes kind 7, all with storage below 2.
            if (GameData.targets[i].storage < 2 && (type == 0 && (GameData.targets[i].kind == 5 || GameData.targets[i].kind == 6) || type == 1 && GameData.targets[i].kind == 8 || type == 2 && GameData.targets[i].kind == 7)) {
               ++count;
            }
         }

         int slot = 0;
         // For type 0 with ship.newFlag == 1, slot 0 holds -1, which is shown as ship.label.
         // Real targets then start at slot 1.
         if (type == 0 && GameData.ship.newFlag == 1) {
            this.slots = new byte[count + 1];
            this.slots[0] = -1;
            slot = 1;
         } else {
            this.slots = new byte[count];
         }

         for(byte i = 0; i < GameData.targets.length; ++i) {
            if (GameData.targets[i].storage < 2 && (type == 0 && (GameData.targets[i].kind == 5 || GameData.targets[i].kind == 6) || type == 1 && GameData.targets[i].kind == 8 || type == 2 && GameData.targets[i].kind == 7)) {
               this.slots[slot++] = i;
            }
         }

         // Example: 12 targets give 3 pages of 5, 5 and 2 rows.
         int length = this.slots.length;
         if (length % 5 != 0) {
            this.pageCount = length / 5 + 1;
         } else {
            this.pageCount = length / 5;
         }

         int unused = 0;
      }

      // Without a rebuild, slots and pageCount from the last rebuild are reused, and only the
      // current page is cut out.
      int visible = 0;
      if (this.slots.length != 0) {
         visible = 5;
         // A page equal to pageCount, one past the end, is pulled back to the last page.
         if (this.page == this.pageCount) {
            this.page = (byte)(this.pageCount - 1);
         }

         // The last page shows the remainder, or a full five when the count is a multiple of 5.
         // Example: 12 slots on page 2 show 12 % 5 = 2 rows.
         if (this.page == 0 && this.pageCount == 1 || this.page == this.pageCount - 1) {
            visible = this.slots.length % 5;
            if (visible == 0) {
               visible = 5;
            }
         }
      }

      this.listItems = new String[visible];

      for(byte i = 0; i < visible; ++i) {
         // Row i of the page maps to slots[page * 5 + i], the same formula screen 443 uses on
         // confirm.
         byte target = this.slots[this.page * 5 + i];
         if (target == -1) {
            this.listItems[i] = GameData.ship.label;
         } else {
            this.listItems[i] = GameData.targets[target].name;
         }
      }

      // With nothing to list, the current screen stays and only the message is shown.
      if (visible == 0) {
         this.message = "没有此类物品";
         this.showMessage = true;
      } else {
         this.setScreen(443, visible);
      }

   }

   /**
    * Checks whether the player may ask for a task of a kind: 0 nation, 1 military, 2 guild, 3
    * research. A refusal also shows unsuitableText, so callers need only test the result.
    */
   private boolean checkRequirement(byte kind) {
      boolean allowed = true;
      switch(kind) {
      case 0:
         // The nation check needs country equal to the city's country and no greater than 10.
         if (GameData.gameState.country != this.game.country || GameData.gameState.country > 10) {
            allowed = false;
         }
         break;
      case 1:
         // With taskStatus != 0 the military check passes for any job. Otherwise job 2 and 3
         // are refused.
         if (GameData.gameState.taskStatus != 0) {
            break;
         }

         if (GameData.gameState.job == 2 || GameData.gameState.job == 3) {
            allowed = false;
         }
         break;
      case 2:
         if (GameData.gameState.job != 2) {
            allowed = false;
         }
         break;
      case 3:
         if (GameData.gameState.job != 3) {
            allowed = false;
         }
      }

      if (!allowed) {
         this.message = this.unsuitableText;
         this.showMessage = true;
      }

      return allowed;
   }

   /**
    * Called after each successful join or nationality change in onTransaction.
    */
   private void resetQuests() {
      // Clears the current task that onTask stores and sets storage 4 on every target of kind 9. An
      // exception stops the loop, and targets already visited stay updated.
      GameData.gameState.taskStatus = 0;
      GameData.gameState.taskText = "";
      byte i = 0;

      try {
         while(i < GameData.targets.length) {
            if (GameData.targets[i].kind == 9) {
               GameData.targets[i].storage = 4;
            }

            ++i;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void sendDuty(byte duty) {
      // Every send method builds a short packet type followed by its payload and hands the bytes
      // to PacketDispatcher.send. Each pairs setActive(true) with the setActive(false) in its
      // reply handler. onTransaction handles type 47.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(47);
         out.writeByte(duty);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
      this.game.setActive(true);
   }

   /**
    * Records kind and mode for onTask and clears taskStatus before the reply arrives. After packet
    * type 68, kind is sent as a VarIntCodec integer and mode as one byte.
    */
   private void sendTask(int kind, byte mode) {
      this.taskKind = kind;
      this.taskMode = mode;
      this.taskStatus = 0;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(68);
         out.write(VarIntCodec.encodeInt(this.taskKind));
         out.writeByte(this.taskMode);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
      this.game.setActive(true);
   }

   /**
    * Kind 0 sends packet 48 with three ids, answered by onSynthAlt; kind 1 sends packet 80 with
    * two ids, answered by onSynth. ids must have the size handleCraftSelect gave it for that kind.
    */
   private void sendCraft(int kind) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         if (kind == 0) {
            out.writeShort(48);
            out.write(VarIntCodec.encodeInt(this.ids[0]));
            out.write(VarIntCodec.encodeInt(this.ids[1]));
            out.write(VarIntCodec.encodeInt(this.ids[2]));
         } else {
            out.writeShort(80);
            out.write(VarIntCodec.encodeInt(this.ids[0]));
            out.write(VarIntCodec.encodeInt(this.ids[1]));
         }

         this.game.setActive(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
   }

   /**
    * Sends the proposal as packet 50 carrying the contact's name; onMarriage handles the reply.
    */
   private void sendRename() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(50);
         out.writeUTF(this.contacts[this.selectedIndex].playerName);
         this.game.setActive(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
   }

   /**
    * Kind 0 sends packet 44 (appraise, answered by onAppraise) and kind 1 sends packet 43 (report,
    * answered by onReport). index is a row in entries, and the entry's own index is what goes out.
    * The cursor returns to row 0.
    */
   private void sendEmploy(byte kind, int index) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         switch(kind) {
         case 0:
            out.writeShort(44);
            break;
         case 1:
            out.writeShort(43);
         }

         out.write(VarIntCodec.encodeInt(this.entries[index].index));
         this.cursor = 0;
         this.game.setActive(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
   }

   /**
    * The four request bytes are kept in slots before being sent as packet 46, because onEntries
    * reads slots[0] and slots[1] to pick the reply screen and drawCraftBoard reads slots[1]. Each
    * value is cast to a byte.
    */
   private void sendSlots(int first, int second, int third, int fourth) {
      this.slots = new byte[4];
      this.slots[0] = (byte)first;
      this.slots[1] = (byte)second;
      this.slots[2] = (byte)third;
      this.slots[3] = (byte)fourth;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(46);

         for(byte i = 0; i < 4; ++i) {
            out.writeByte(this.slots[i]);
         }

         this.game.setActive(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
   }

   /**
    * Requests page pageIndex of a discovery list as packet 49, kind 1 for reports and kind 0 for
    * appraisals. onDiscoveries shows the reply.
    */
   private void sendSelection(int kind, int pageIndex) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeShort(49);
         out.writeByte(kind);
         out.writeByte(pageIndex);
         this.game.setActive(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(bytes.toByteArray());
   }

   /**
    * A reply byte 0 is followed by job, race, gender, marital, country and title bytes, each an
    * index into a GameData name table, and then two strings. Any other byte means the person is
    * offline.
    */
   private void onPersonInfo(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 0:
            this.details = new String[9];
            this.details[0] = new StringBuffer().append("昵称： ").append(this.contacts[this.selectedIndex].playerName).toString();
            this.details[1] = new StringBuffer().append("职业： ").append(GameData.jobNames[in.readByte()]).toString();
            this.details[2] = new StringBuffer().append("种族： ").append(GameData.nationalityNames[in.readByte()]).toString();
            this.details[3] = new StringBuffer().append("性别： ").append(GameData.genderNames[in.readByte()]).toString();
            this.details[4] = new StringBuffer().append("婚否： ").append(in.readByte() == 0 ? "未婚" : "已婚").toString();
            this.details[5] = new StringBuffer().append("国家： ").append(GameData.countryNames[in.readByte()]).toString();
            this.details[6] = new StringBuffer().append("头衔： ").append(GameData.classNames[in.readByte()]).toString();
            this.details[7] = new StringBuffer().append("组织： ").append(in.readUTF()).toString();
            this.details[8] = new StringBuffer().append("舰船：").append(in.readUTF()).toString();
            // itemCount is the nine lines minus 3, so the cursor on screen 12 ranges over 6
            // positions without wrapping.
            this.setScreen(12, this.details.length - 3);
            break;
         default:
            this.message = "对方已经离线";
            this.showMessage = true;
         }

         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the total player count for paging, then a byte count of rows on this page, each a
    * VarIntCodec id, a name and a level byte. Example: a total of 12 gives 3 pages.
    */
   private void onContactList(DataInputStream in) {
      try {
         int total = VarIntCodec.readInt(in);
         if (total % 5 != 0) {
            this.pageCount = total / 5 + 1;
         } else {
            this.pageCount = total / 5;
         }

         byte count = in.readByte();
         this.contacts = new GameState[count];
         this.listItems = new String[count];

         for(byte i = 0; i < count; ++i) {
            // GameState objects serve here as holders for playerId, name and level.
            // playerId is what handleMarriage sends to view a person.
            this.contacts[i] = new GameState();
            this.contacts[i].playerId = VarIntCodec.readInt(in);
            this.contacts[i].playerName = in.readUTF();
            this.contacts[i].level = in.readByte();
            this.listItems[i] = new StringBuffer().append(this.contacts[i].playerName).append("   ").append(this.contacts[i].level).toString();
         }

         this.setScreen(1, count);
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reply to packet 46: a byte count of rows, each a byte index and a name. The screen is derived
    * from the request kept in slots; example: a request starting 0,1 gives 210 + 1 = 211. A
    * slots[0] outside 0 to 2 leaves the base at 0.
    */
   private void onEntries(DataInputStream in) {
      try {
         byte count = in.readByte();
         this.entries = new Record[count];

         for(byte i = 0; i < count; ++i) {
            this.entries[i] = new Record();
            this.entries[i].index = in.readByte();
            this.entries[i].name = in.readUTF();
         }

         int base = 0;
         switch(this.slots[0]) {
         case 0:
            base = 210;
            break;
         case 1:
            base = 310;
            break;
         case 2:
            base = 410;
         }

         int target = base + this.slots[1];
         this.scrollOffset = 0;
         this.setScreen(target, count);
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void onTransaction(DataInputStream in) {
      try {
         byte result = in.readByte();
         // The reply is interpreted according to the confirmation last answered. Fees leave the
         // local balance only on result 0, using the same level² formulas the prompts showed.
         switch(this.returnScreen) {
         case 232:
            if (result == 0) {
               if (this.game.country >= 10) {
                  // The fee is deducted only when country is already 10 or more.
                  if (GameData.gameState.country >= 10) {
                     GameData.gameState.gold -= GameData.gameState.level * GameData.gameState.level * 1000;
                  }

                  // A country of 10 or more moves the player to that country with title 0 and
                  // orgType 2, the value handleNationality and handleCitizenship check for fees.
                  // Below 10, orgType becomes 1.
                  GameData.gameState.country = this.game.country;
                  GameData.gameState.title = 0;
                  GameData.gameState.orgType = 2;
               } else {
                  GameData.gameState.orgType = 1;
               }

               GameData.gameState.orgId = this.game.militaryId;
               GameData.gameState.orgName = this.game.militaryName;
               this.resetQuests();
               this.message = new StringBuffer().append("欢迎加入").append(this.game.militaryName).toString();
            } else {
               this.message = "操作失败";
            }
            break;
         case 322:
            if (result == 0) {
               if (GameData.gameState.orgType == 4) {
                  GameData.gameState.gold -= GameData.gameState.level * GameData.gameState.level * 1000;
               }

               GameData.gameState.orgType = 4;
               GameData.gameState.orgId = this.game.guildId;
               GameData.gameState.orgName = this.game.guildName;
               this.resetQuests();
               this.message = new StringBuffer().append("欢迎加入").append(this.game.guildName).toString();
            } else {
               this.message = "加入商会失败";
            }
            break;
         case 422:
            if (result == 0) {
               if (GameData.gameState.orgType == 3) {
                  GameData.gameState.gold -= GameData.gameState.level * GameData.gameState.level * 1000;
               }

               GameData.gameState.orgType = 3;
               GameData.gameState.orgId = this.game.researchId;
               GameData.gameState.orgName = this.game.researchName;
               this.resetQuests();
               this.message = new StringBuffer().append("欢迎加入").append(this.game.researchName).toString();
            } else {
               this.message = "加入公会失败";
            }
            break;
         case 511:
            if (result == 0) {
               if (GameData.gameState.orgType == 2) {
                  GameData.gameState.gold -= GameData.gameState.level * GameData.gameState.level * 10000;
               }

               // orgType and orgName are cleared only for job 0 or 1.
               if (GameData.gameState.job == 0 || GameData.gameState.job == 1) {
                  GameData.gameState.orgType = 0;
                  GameData.gameState.orgName = "";
               }

               this.resetQuests();
               // The player takes the city's country and title 0 whatever the job.
               GameData.gameState.country = this.game.country;
               GameData.gameState.title = 0;
               this.message = new StringBuffer().append("欢迎加入").append(GameData.countryNames[this.game.country]).toString();
            } else {
               this.message = "加入国籍失败";
            }
         }

         // The result message is shown for each reply; for a returnScreen not listed, the previous
         // message stays.
         this.showMessage = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // This sits outside the try, so the active flag is cleared even when reading fails.
      this.game.setActive(false);
   }

   private void onInvest(DataInputStream in) {
      try {
         byte result = in.readByte();
         if (result == 0) {
            // The invested amount leaves the local balance and is added to game.militaryFund, which
            // drawStatus shows in units of 10000.
            GameData.gameState.gold -= this.investAmount;
            this.message = "投资成功";
            this.game.militaryFund += this.investAmount;
         } else {
            this.message = "投资失败";
         }

         this.showMessage = true;
         // investAmount is cleared on both results, so a failed investment must be entered again.
         this.investAmount = 0;
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Result 0 subtracts GameData.pendingGold, which is not a field of this screen, and any other
    * result shows a failure.
    */
   private void onSendGold(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 0:
            this.message = "发送金币成功";
            GameData.gameState.gold -= GameData.pendingGold;
            break;
         default:
            this.message = "发送金币失败";
         }

         this.showMessage = true;
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.game.setActive(false);
   }

   /**
    * Result 0 subtracts the 100000-gold fee. The listed codes map to specific failure texts and
    * any other code to a general one. This handler refreshes the view, and onPacket refreshes
    * again.
    */
   private void onMarriage(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 0:
            this.message = "发送求婚信成功";
            GameData.gameState.gold -= 100000;
            break;
         case 6:
            this.message = "求婚失败：金钱不足";
            break;
         case 7:
            this.message = "求婚失败：没有该用户";
            break;
         case 38:
            this.message = "求婚失败：不能跟自己结婚";
            break;
         case 39:
            this.message = "求婚失败：对方已经结婚";
            break;
         case 40:
            this.message = "求婚失败：同性不能结婚";
            break;
         default:
            this.message = "发送求婚信失败";
         }

         this.showMessage = true;
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.game.setActive(false);
      this.refresh();
   }

   /**
    * Potion reply (packet 80). On result 0 the server text and experience are shown. Whatever the
    * result, ids resets to two empty slots and the potion menu reopens.
    */
   private void onSynth(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 0:
            this.message = in.readUTF();
            int gained = VarIntCodec.readInt(in);
            this.message = new StringBuffer().append(this.message).append(" 获得").append(gained).append("经验值").toString();
            // The gained experience is added to exp.
            GameData.gameState.exp += gained;
            break;
         case 36:
            this.message = "合成材料错误";
            break;
         case 44:
            this.message = "你没有这个专长或者技能";
            break;
         default:
            this.message = "合成失败";
         }

         this.ids = new int[2];
         this.ids[0] = -1;
         this.setScreen(442, this.potionItems.length);
         this.showMessage = true;
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Equipment reply (packet 48). Besides the same messages, the first target whose itemId equals
    * ids[0] is removed, whatever the result. Then ids resets to three slots and the craft menu
    * reopens.
    */
   private void onSynthAlt(DataInputStream in) {
      try {
         switch(in.readByte()) {
         case 0:
            this.message = in.readUTF();
            int gained = VarIntCodec.readInt(in);
            this.message = new StringBuffer().append(this.message).append(" 获得").append(gained).append("经验值").toString();
            GameData.gameState.exp += gained;
            break;
         case 36:
            this.message = "合成材料错误";
            break;
         case 44:
            this.message = "你没有这个专长或者技能";
            break;
         default:
            this.message = "合成失败";
         }

         for(byte i = 0; i < GameData.targets.length; ++i) {
            if (GameData.targets[i].itemId == this.ids[0]) {
               GameData.removeTarget(GameData.targets[i]);
               break;
            }
         }

         this.ids = new int[3];
         this.ids[0] = -1;
         this.setScreen(441, this.craftItems.length);
         this.showMessage = true;
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Decodes the reply by taskMode. Mode 0 and 3 replies carry a status byte and text: status 2 or
    * an abandon clears the current task in gameState, status 3 only shows the text, and other
    * statuses wrap the text into lines of width 130 for screen 70. Result 6 means too little
    * money.
    */
   private void onTask(DataInputStream in) {
      try {
         byte result = in.readByte();
         switch(result) {
         case 0:
            switch(this.taskMode) {
            case 0:
            case 3:
               this.taskStatus = in.readByte();
               this.message = in.readUTF();
               if (this.taskStatus == 2 || this.taskMode == 3) {
                  GameData.gameState.taskStatus = 0;
                  GameData.gameState.taskText = "你当前没有任务";
               }

               if (this.taskStatus == 3) {
                  this.showMessage = true;
                  break;
               }

               this.listItems = UiHelper.wrapText(this.message, 130);
               // itemCount is the wrapped line count minus 3.
               this.setScreen(70, this.listItems.length - 3);
               break;
            case 1:
               // Accepting stores message as the current task text. message still holds the offer
               // text from the mode 0 reply, because screens 70 and 71 do not change it.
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

         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Result 0 adds the gained experience and appends the server's text; other results show a
    * failure.
    */
   private void onAppraise(DataInputStream in) {
      try {
         byte result = in.readByte();
         if (result == 0) {
            int gained = VarIntCodec.readInt(in);
            this.message = new StringBuffer().append("鉴定成功，获得经验值").append(gained).append(", ").append(in.readUTF()).toString();
            GameData.gameState.exp += gained;
         } else {
            this.message = "鉴定失败";
         }

         this.showMessage = true;
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Result 0 adds the server's reward to gold.
    */
   private void onReport(DataInputStream in) {
      try {
         byte result = in.readByte();
         if (result == 0) {
            int reward = VarIntCodec.readInt(in);
            this.message = new StringBuffer().append("报告成功，获得金币").append(reward).toString();
            GameData.gameState.gold += reward;
         } else {
            this.message = "报告失败";
         }

         this.showMessage = true;
         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reply to packet 49: a total for paging, then a byte count and rows of VarIntCodec index and
    * name. selectedIndex 4 opens screen 45 and 5 opens screen 46.
    */
   private void onDiscoveries(DataInputStream in) {
      try {
         int total = VarIntCodec.readInt(in);
         if (total % 5 != 0) {
            this.pageCount = total / 5 + 1;
         } else {
            this.pageCount = total / 5;
         }

         byte count = in.readByte();
         // An empty first page returns to the research menu with a message matching the list kind.
         if (count == 0) {
            if (this.page == 0) {
               this.setScreen(4, this.researchItems.length);
               this.refresh();
               if (this.selectedIndex == 4) {
                  this.message = "没有可报告的发现物";
               } else if (this.selectedIndex == 5) {
                  this.message = "没有可鉴定的发现物";
               }

               this.showMessage = true;
               this.game.setActive(false);
               return;
            }

            // the last item of the last page was used up, so request the previous page
            if (this.page == this.pageCount && this.entries.length == 1 && this.selectedIndex == 5) {
               // Example: 6 appraisable items on 2 pages, with page 1 holding one. After
               // appraising it the total is 5, pageCount becomes 1, page equals pageCount, and
               // page 0 is requested.
               --this.page;
               this.sendSelection(0, this.page);
               return;
            }
         }

         // Other empty pages fall through and leave empty lists on screen 45 or 46.
         this.entries = new Record[count];
         this.listItems = new String[count];

         for(byte i = 0; i < count; ++i) {
            this.entries[i] = new Record();
            this.entries[i].index = VarIntCodec.readInt(in);
            this.entries[i].name = in.readUTF();
            this.listItems[i] = this.entries[i].name;
         }

         if (this.selectedIndex == 4) {
            this.setScreen(45, count);
         } else if (this.selectedIndex == 5) {
            this.setScreen(46, count);
         }

         this.game.setActive(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws header text for an org kind at (20, 10) and (20, 25) with anchor 20, MIDP's TOP | LEFT.
    * Funds are shown in units of 10000 by integer division; example: 125000 shows as 12万. Kind 2
    * shows the research name with the commerce level and fund. Kind 3 defers to GameData.drawHud.
    */
   private void drawStatus(Graphics g, int kind) {
      switch(kind) {
      case 0:
         g.drawString(this.game.militaryName, 20, 10, 20);
         g.drawString(new StringBuffer().append("军").append(this.game.militaryLevel).append("/").append(this.game.militaryFund / 10000).append("万").toString(), 20, 25, 20);
         break;
      case 1:
         g.drawString(this.game.guildName, 20, 10, 20);
         g.drawString(new StringBuffer().append("商").append(this.game.commerceLevel).append("/").append(this.game.commerceFund / 10000).append("万").toString(), 20, 25, 20);
         break;
      case 2:
         g.drawString(this.game.researchName, 20, 10, 20);
         g.drawString(new StringBuffer().append("商").append(this.game.commerceLevel).append("/").append(this.game.commerceFund / 10000).append("万").toString(), 20, 25, 20);
         break;
      case 3:
         GameData.drawHud(g);
         break;
      case 4:
         g.drawString(this.game.governor, 20, 10, 20);
      }

   }

   /**
    * Status 0 asks whether to accept and status 1 whether to abandon; any other status leaves
    * screen 71 blank.
    */
   private void drawTaskPrompt(Graphics g) {
      if (this.taskStatus == 0) {
         UiHelper.drawInfoPanel(g, GameData.npcImage, "你要接受任务吗？");
         UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
      } else if (this.taskStatus == 1) {
         UiHelper.drawInfoPanel(g, GameData.npcImage, new StringBuffer().append("放弃任务扣除").append(GameData.gameState.level * GameData.gameState.level * 100).append("金币，要放弃任务吗？").toString());
         UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
      }

   }

   /**
    * Draws the framed list for screens 210 to 412 from pieces of buttonImage, with arrow marks
    * from panelImage when more than five entries exist. Then up to five rows from scrollOffset, 19
    * pixels apart starting at y 50.
    */
   private void drawCraftBoard(Graphics g) {
      UiHelper.drawHeaderBorder(g);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 6, 39, 4, 0, 100, 3);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 106, 39, 45, 0, 64, 3);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 6, 152, 4, 3, 100, 3);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 106, 152, 45, 3, 64, 3);
      UiHelper.tileImageGrid(g, UiHelper.buttonImage, 6, 42, 2, 110, 0, 0, 2, 77);
      UiHelper.tileImageGrid(g, UiHelper.buttonImage, 168, 42, 2, 110, 2, 0, 2, 77);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 13, 45, 0, 77, 100, 5);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 113, 45, 67, 77, 42, 5);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 13, 147, 0, 82, 100, 3);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 113, 147, 67, 82, 42, 3);
      UiHelper.tileImageGrid(g, UiHelper.buttonImage, 13, 50, 2, 97, 0, 0, 2, 77);
      UiHelper.tileImageGrid(g, UiHelper.buttonImage, 153, 50, 2, 97, 2, 0, 2, 77);
      int x;
      if (this.entries.length > 5) {
         // The up mark shows when rows are hidden above, and the down mark while the cursor is not
         // on the last entry.
         if (this.scrollOffset > 0) {
            UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 58, 30, 10, 13, 9);
         }

         if (this.cursor < this.entries.length - 1) {
            UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 134, 30, 19, 13, 9);
         }
      }

      int visibleCount = Math.min(this.entries.length, 5);
      x = 22;
      int textX = 27;

      for(byte row = 0; row < visibleCount; ++row) {
         int y = 50 + row * 19;
         // Levels 0 and 1 draw each row as a button, using a different source row for the one
         // under the cursor. Level 2 draws only a marker beside the cursor row.
         if (this.slots[1] != 2) {
            if (this.cursor == row + this.scrollOffset) {
               UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 39, 25, 18);
               UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 39, 32, 18);
               UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 39, 25, 18);
            } else {
               UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
               UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 57, 32, 18);
               UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 57, 25, 18);
            }
         } else if (this.cursor == row + this.scrollOffset) {
            UiHelper.drawImageRegion(g, UiHelper.panelImage, x - 5, y + 2, 29, 27, 8, 9);
         }

         g.setClip(0, 0, 176, 208);
         g.drawString(this.entries[row + this.scrollOffset].name, textX, y + 4, 20);
      }

   }
}
