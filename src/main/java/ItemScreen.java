/*
 * Drives a menu screen for character data, inventory items and ships through one integer state
 * field. onKey moves the cursor, changes pages or switches state through setState, and paint draws
 * the view for the current state. Views that need server data send a packet whose first short is a
 * type code; replies come back through onPacket, which dispatches on the same codes to handlers
 * that fill lines, shipNames or item data and then pick the next state. The views share lines,
 * itemIndices, itemKinds, pageIndex and pageCount, so each state must be entered only after its
 * data is loaded. requestRefresh(true) follows each send, and the reply handlers call
 * requestRefresh(false).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ItemScreen extends Screen {

   /**
    * Holds a GamePanel when screenType is 0 and a TownScreen otherwise; every cast of this field
    * relies on that pairing.
    */
   private Screen owner;
   /**
    * The value 0 selects the GamePanel owner; any other value treats the owner as a TownScreen.
    */
   private int screenType;
   /**
    * The highlighted row within the current view; setState resets it to 0.
    */
   private int cursor = 0;
   /**
    * The upper bound for cursor movement; the cursor ranges from 0 to itemCount - 1. In scrolling
    * text views it is lines.length - 3, a scroll range rather than a row count.
    */
   private int itemCount = 0;
   /**
    * The sixth entry survives only when the constructor sets menuSize to 6; otherwise the array is
    * cut to five.
    */
   private String[] mainMenuLabels = new String[]{"资　　　料", "道　　　具", "舰　　　船", "技　　　能", "专　　　长", "升　　　级"};
   /**
    * The constructor and both divorce paths cut this array to its first four entries when there is
    * no spouse.
    */
   private String[] infoMenuLabels = new String[]{"基本资料", "基本属性", "任　　　务", "发　现　物", "配偶资料", "离　　　婚"};
   private String[] equipMenuLabels = new String[]{"装　　　备", "药　　　品", "其　　　他"};
   /**
    * Indexed by the action codes held in the three filter arrays; the code at a position is also
    * the value sent as selectedAction.
    */
   private String[] actionLabels = new String[]{"装配", "卸下", "丢弃", "使用", "查看", "发送"};
   /**
    * Points at one of the three filter arrays while the action box in state 200 is open, so the
    * cursor there indexes this array.
    */
   private byte[] choiceIndices;
   /**
    * Action codes offered for the list in state 21.
    */
   private byte[] filterCodesFull = new byte[]{0, 1, 2, 4, 5};
   /**
    * Action codes offered for the list in state 22.
    */
   private byte[] filterCodesPart = new byte[]{2, 3, 4, 5};
   /**
    * Action codes offered for the list in state 23.
    */
   private byte[] filterCodesMin = new byte[]{2, 4, 5};
   private Item selectedItem;
   private String[] subMenuLabels = new String[]{"属　　　性", "货　　　物", "炮　　　位", "寄存舰船"};
   /**
    * Positions in GameData.targets. In states 21 to 23 it holds every match across all pages; in
    * state 33 it holds the cannon order being edited.
    */
   private byte[] itemIndices;
   /**
    * The current view. 0 to 3 are menus, 4 and 5 are text lists, 11 to 16 are info views, 21 to 23
    * are item pages, 31 to 34 are ship views, 200 is the action box, 201 is item text, 202
    * confirms a discard and 340 is stored-ship detail.
    */
   private int state = 0;
   private int pageIndex = 0;
   private int pageCount = 0;
   private String[] lines;
   /**
    * Parallel to shipNames and filled by onCannonList; the entry under the cursor is sent in
    * packet 78.
    */
   private int[] shipIds;
   private String[] shipNames;
   /**
    * Serves two purposes: the equipment submenu row, so that loadItems enters state 21 +
    * shipIndex, and the stored ship chosen in state 34, whose name titles state 340.
    */
   private int shipIndex;
   /**
    * Saves the discard row from state 200, because setState resets the cursor when the confirm
    * state 202 opens.
    */
   private int pendingIndex;
   /**
    * The item text from the packet 74 reply, drawn in state 201.
    */
   private String[] wrappedText;
   /**
    * While set, paint shows only message, and the next key other than -55 or -56 merely clears it.
    */
   private boolean showMessage = false;
   private String message;
   /**
    * The action code last sent in packet 75; onActionResult reads it to decide how to update the
    * local item.
    */
   private byte selectedAction;
   private byte menuSize = 5;
   /**
    * Holds the storage value of each visible row on the current item page, not the kind. A row
    * with storage 0 gets the mark drawn in paint.
    */
   private byte[] itemKinds;


   public ItemScreen(Screen owner, int screenType) {
      this.owner = owner;
      this.screenType = screenType;
      String[] labels;
      // Without a spouse the last two info entries are dropped, leaving four.
      if(GameData.gameState.spouseId == 0) {
         labels = new String[4];
         System.arraycopy(this.infoMenuLabels, 0, labels, 0, 4);
         this.infoMenuLabels = labels;
      }

      // The sixth main menu entry is offered only on a GamePanel owner with levelUpReady; otherwise the
      // labels are cut to menuSize, which is 5.
      if(screenType == 0 && ((GamePanel)owner).levelUpReady) {
         this.menuSize = 6;
      } else {
         labels = new String[this.menuSize];
         System.arraycopy(this.mainMenuLabels, 0, labels, 0, this.menuSize);
         this.mainMenuLabels = labels;
      }

      // Starts at the main menu with one selectable row per kept label.
      this.setState(0, this.menuSize);
   }

   public void onKey(int key) {
      // -55 only re-signals the owner as busy; -56 shows GameData.statusText as a message.
      if(key == -55) {
         this.requestRefresh(true);
         this.refresh();
      } else if(key == -56) {
         this.message = GameData.statusText;
         this.showMessage = true;
         this.refresh();
      } else if(this.showMessage) {
         this.showMessage = false;
         this.refresh();
      } else {
         // Command 1 moves the cursor back, 2 moves it forward, 3 and 4 change page or move a
         // cannon, 5 confirms and 6 goes back.
         switch(GameScreen.toCommandType(key)) {
         case 1:
            if(this.cursor > 0) {
               --this.cursor;
            } else if(this.state != 11 && this.state != 12 && this.state != 13 && this.state != 15 && this.state != 201 && this.state != 31 && this.state != 32 && this.state != 340 && this.state != 4 && this.state != 5) {
               this.cursor = this.itemCount - 1;
            }
            break;
         case 2:
            if(this.cursor < this.itemCount - 1) {
               ++this.cursor;
            } else if(this.state != 11 && this.state != 12 && this.state != 13 && this.state != 15 && this.state != 201 && this.state != 31 && this.state != 32 && this.state != 340 && this.state != 4 && this.state != 5) {
               this.cursor = 0;
            }
            break;
         case 3:
            switch(this.state) {
            case 14:
               if(this.pageIndex > 0) {
                  --this.pageIndex;
                  // The found-objects list in state 14 is paged on the server, so each page change
                  // requests the page again.
                  this.sendSelectPage();
               }
               break;
            case 21:
            case 22:
            case 23:
               if(this.pageIndex > 0) {
                  --this.pageIndex;
                  // Item pages come from local data; loadItems rebuilds the list for the new
                  // pageIndex and puts the cursor back on row 0.
                  this.loadItems(false);
               }
               break;
            case 33:
               // move the selected cannon one slot up
               if(this.cursor > 0) {
                  // Example: with order [7,3,9] and cursor 2, the cannons swap to [7,9,3] and the
                  // cursor follows to row 1.
                  byte moved = this.itemIndices[this.cursor];
                  --this.cursor;
                  this.itemIndices[this.cursor + 1] = this.itemIndices[this.cursor];
                  this.itemIndices[this.cursor] = moved;
               }
               break;
            case 34:
               if(this.pageIndex > 0) {
                  --this.pageIndex;
                  // Ship list pages are fetched again with packet 76; onCannonList resets the
                  // cursor.
                  this.sendReorder();
               }
            }
            break;
         case 4:
            switch(this.state) {
            case 14:
               if(this.pageIndex < this.pageCount - 1) {
                  ++this.pageIndex;
                  this.sendSelectPage();
               }
               break;
            case 21:
            case 22:
            case 23:
               if(this.pageIndex < this.pageCount - 1) {
                  ++this.pageIndex;
                  this.loadItems(false);
               }
               break;
            case 33:
               // move the selected cannon one slot down
               if(this.cursor < this.itemCount - 1) {
                  byte moved = this.itemIndices[this.cursor];
                  ++this.cursor;
                  this.itemIndices[this.cursor - 1] = this.itemIndices[this.cursor];
                  this.itemIndices[this.cursor] = moved;
               }
               break;
            case 34:
               if(this.pageIndex < this.pageCount - 1) {
                  ++this.pageIndex;
                  this.sendReorder();
               }
            }
            break;
         case 5:
            switch(this.state) {
            case 0:
               this.showInfoMenu();
               break;
            case 1:
               this.showDetail();
               break;
            case 2:
               this.pageIndex = 0;
               // The equipment submenu row (0 to 2) becomes the list state offset that loadItems
               // uses.
               this.shipIndex = this.cursor;
               this.loadItems(true);
               // itemKinds is not cleared by loadItems when the list is empty, so this test reads
               // whatever the last filled page left behind.
               if(this.itemKinds == null || this.itemKinds.length == 0) {
                  this.message = "没有此类物品";
                  this.showMessage = true;
               }
               break;
            case 3:
               this.subMenu();
               break;
            case 4:
            case 5:
               this.setState(0, this.menuSize);
               break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               // Info detail views go back to the info menu.
               this.setState(1, this.infoMenuLabels.length);
               break;
            case 16:
               if(this.cursor == 0) {
                  // Row 0 of the two-button dialog confirms. Packet 73 is sent, and the info menu
                  // returns at once without waiting for the reply.
                  this.sendDivorce();
               }

               this.setState(1, this.infoMenuLabels.length);
               break;
            case 21:
               if(this.itemCount == 0) {
                  this.setState(2, this.equipMenuLabels.length);
               } else {
                  // A screen row maps to a list position through the page offset; for example,
                  // page 1, row 2 reads itemIndices[7]. The action box opens only for storage 0 or
                  // 1, so items shown with a storage suffix take no action.
                  this.selectedItem = GameData.targets[this.itemIndices[this.pageIndex * 5 + this.cursor]];
                  if(this.selectedItem.storage < 2) {
                     this.choiceIndices = this.filterCodesFull;
                     this.setState(200, this.choiceIndices.length);
                  }
               }
               break;
            case 22:
               if(this.itemCount == 0) {
                  this.setState(2, this.equipMenuLabels.length);
               } else {
                  this.selectedItem = GameData.targets[this.itemIndices[this.pageIndex * 5 + this.cursor]];
                  if(this.selectedItem.storage < 2) {
                     this.choiceIndices = this.filterCodesPart;
                     this.setState(200, this.choiceIndices.length);
                  }
               }
               break;
            case 23:
               if(this.itemCount == 0) {
                  this.setState(2, this.equipMenuLabels.length);
               } else {
                  this.selectedItem = GameData.targets[this.itemIndices[this.pageIndex * 5 + this.cursor]];
                  if(this.selectedItem.storage < 2) {
                     this.choiceIndices = this.filterCodesMin;
                     this.setState(200, this.choiceIndices.length);
                  }
               }
               break;
            case 31:
            case 32:
               this.setState(3, this.subMenuLabels.length);
               break;
            case 33:
               // Select in state 33 sends the edited cannon order; onTradeOpen handles the reply.
               this.sendCannonAssignment();
               break;
            case 34:
               // With no stored ships, select just returns to the ship submenu.
               if(this.shipIds != null && this.shipIds.length != 0) {
                  this.sendShipInfoRequest();
               } else {
                  this.setState(3, this.subMenuLabels.length);
               }
               break;
            case 200:
               this.applyItemAction();
               break;
            case 201:
               this.loadItems(false);
               break;
            case 202:
               if(this.cursor == 0) {
                  // Restores the discard row so applyItemAction reads the same code. Because state
                  // is now 202, its discard branch skips the confirm step and sends the packet.
                  this.cursor = this.pendingIndex;
                  this.applyItemAction();
               } else {
                  this.loadItems(false);
               }
               break;
            case 340:
               // Returns from ship detail to the ship list and keeps pageIndex.
               this.setState(34, this.shipNames.length);
            }
            break;
         case 6:
            switch(this.state) {
            case 0:
               // Backing out of the main menu hands control back to the owner, in the way that
               // suits its type.
               if(this.screenType == 0) {
                  ((GamePanel)this.owner).switchPanel(0);
               } else {
                  ((TownScreen)this.owner).inSubScreen = false;
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               this.setState(0, this.menuSize);
               break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               this.setState(1, this.infoMenuLabels.length);
               break;
            case 21:
            case 22:
            case 23:
               this.setState(2, this.equipMenuLabels.length);
               break;
            case 31:
            case 32:
            case 33:
            case 34:
               this.setState(3, this.subMenuLabels.length);
               break;
            case 200:
            case 201:
            case 202:
               // Backing out of the action box or the item text reloads the item page it came
               // from.
               this.loadItems(false);
               break;
            case 340:
               this.setState(34, this.shipNames.length);
            }
         }

         // Every command key ends with a repaint.
         this.refresh();
      }
   }

   /**
    * Maps the main menu cursor to a submenu or a text list. The text lists are built here from
    * local game data, while row 5 switches the owner's panel.
    */
   private void showInfoMenu() {
      switch(this.cursor) {
      case 0:
         this.setState(1, this.infoMenuLabels.length);
         break;
      case 1:
         this.setState(2, this.equipMenuLabels.length);
         break;
      case 2:
         this.setState(3, this.subMenuLabels.length);
         break;
      case 3:
         this.lines = new String[GameData.gameState.spellLevels.length];

         // spellLevels decides the line count, and GameData.spellNames is indexed in step with it.
         for(byte index = 0; index < this.lines.length; ++index) {
            this.lines[index] = GameData.spellNames[index] + "  :  " + GameData.gameState.spellLevels[index];
         }

         // Scroll range example: ten lines give itemCount 7, so the cursor runs from 0 to 6.
         this.setState(4, this.lines.length - 3);
         break;
      case 4:
         this.lines = new String[GameData.gameState.skillFlags.length];

         for(byte index = 0; index < GameData.gameState.skillFlags.length; ++index) {
            // A zero flag picks one of the two escaped marker strings, and any other value picks
            // the second.
            if(GameData.gameState.skillFlags[index] == 0) {
               this.lines[index] = GameData.skillNames[index] + "  :  " + "\u65e0";
            } else {
               this.lines[index] = GameData.skillNames[index] + "  :  " + "\u6709";
            }
         }

         this.setState(5, this.lines.length - 3);
         break;
      // Row 5 exists only when menuSize is 6, which requires screenType 0, so the cast to
      // GamePanel matches the owner.
      case 5:
         ((GamePanel)this.owner).switchPanel(7);
      }

   }

   /**
    * Rows 0 to 2 build lines locally and reach setState(11 + cursor) at the end. Rows 3 and 4 send
    * a request and return, leaving the state to the reply: 14 from onItemList and 15 from
    * onPlayerInfo. Row 5 opens the two-button confirm state 16.
    */
   private void showDetail() {
      switch(this.cursor) {
      case 0:
         this.lines = new String[13];
         this.lines[0] = "昵称: " + GameData.gameState.playerName;
         this.lines[1] = "种族: " + GameData.nationalityNames[GameData.gameState.race];
         // Country codes of 10 and above show orgName instead of a countryNames entry.
         if(GameData.gameState.country >= 10) {
            this.lines[2] = "国家: " + GameData.gameState.orgName;
         } else {
            this.lines[2] = "国家: " + GameData.countryNames[GameData.gameState.country];
         }

         this.lines[3] = "职业: " + GameData.jobNames[GameData.gameState.job];
         this.lines[4] = "性别: " + GameData.genderNames[GameData.gameState.gender];
         this.lines[5] = "组织: " + GameData.gameState.orgName;
         this.lines[6] = "等级: " + GameData.gameState.level;
         this.lines[7] = "经验: " + GameData.gameState.exp;
         this.lines[8] = "生命: " + GameData.gameState.hp + "/" + GameData.gameState.maxHp;
         this.lines[9] = "头衔: " + GameData.classNames[GameData.gameState.title];
         String spoken = "";

         for(byte index = 0; index < GameData.gameState.languages.length; ++index) {
            // A flag of 1 adds that language name followed by a space, so the line ends with a
            // trailing space.
            if(GameData.gameState.languages[index] == 1) {
               spoken = spoken + GameData.languageNames[index] + " ";
            }
         }

         this.lines[10] = "语言: " + spoken;
         this.lines[11] = "出生地: " + GameData.gameState.birthplace;
         this.lines[12] = "家中包位: " + GameData.gameState.homeSlots;
         break;
      case 1:
         this.lines = new String[6];

         for(int index = 0; index < 6; ++index) {
            this.lines[index] = GameData.statNames[index] + " :  " + GameData.gameState.attributes[index] + " 点";
         }
         break;
      case 2:
         // When the wrapped task text is null or its first line is empty, a message is shown and
         // the screen stays in the info menu.
         this.lines = UiHelper.wrapText(GameData.gameState.taskText, 90);
         if(this.lines == null || this.lines[0].equals("")) {
            UiHelper.setMessage("你现在没有任务！");
            return;
         }
         break;
      case 3:
         this.pageIndex = 0;
         this.sendSelectPage();
         return;
      case 4:
         this.sendListRequest();
         return;
      case 5:
         this.message = "真的要离婚吗？";
         this.setState(16, 2);
         return;
      }

      // Example: cursor 1 enters state 12 with six stat lines and itemCount 3.
      this.setState(11 + this.cursor, this.lines.length - 3);
   }

   /**
    * Makes two passes over GameData.targets, first counting the matches for the current list state
    * and then recording their positions. The match rule is storage below 4 plus a kind range: 1 to
    * 5 for state 21, exactly 8 for state 22, and 6 or more except 8 for state 23. It then builds
    * the text and storage of the rows on the current page. With no matches it returns to the
    * equipment submenu, and shows a message when reportEmpty is set.
    */
   private void loadItems(boolean reportEmpty) {
      this.lines = null;
      this.itemCount = 0;
      this.itemIndices = null;
      // The state is set first because both filter passes test it; this also puts the cursor back
      // on row 0 on every reload.
      this.setState(21 + this.shipIndex, 0);
      int total = GameData.targets.length;
      byte count = 0;

      for(int index = 0; index < total; ++index) {
         int storage = GameData.targets[index].storage;
         // Items with storage 4, which onActionResult assigns after a discard or use, drop out of
         // every list here.
         if(storage < 4 && (this.state == 21 && GameData.targets[index].kind >= 1 && GameData.targets[index].kind <= 5 || this.state == 22 && GameData.targets[index].kind == 8 || this.state == 23 && GameData.targets[index].kind >= 6 && GameData.targets[index].kind != 8)) {
            ++count;
         }
      }

      if(count == 0) {
         this.itemCount = 0;
         this.pageCount = 0;
         if(reportEmpty) {
            this.message = "没有该类物品";
            this.showMessage = true;
         }

         this.setState(2, this.equipMenuLabels.length);
      } else {
         this.itemIndices = new byte[count];
         // Rounds the page count up, so 12 items make 3 pages and 10 items make 2.
         if(count % 5 != 0) {
            this.pageCount = count / 5 + 1;
         } else {
            this.pageCount = count / 5;
         }

         byte slot = 0;

         for(int index = 0; index < total; ++index) {
            int storage = GameData.targets[index].storage;
            if(storage < 4 && (this.state == 21 && GameData.targets[index].kind >= 1 && GameData.targets[index].kind <= 5 || this.state == 22 && GameData.targets[index].kind == 8 || this.state == 23 && GameData.targets[index].kind >= 6 && GameData.targets[index].kind != 8)) {
               this.itemIndices[slot] = (byte)index;
               ++slot;
            }
         }

         // five items per page; the last page may hold fewer
         byte visible = 5;
         // Pulls pageIndex back one page when a shrinking list leaves it just past the end, for
         // example from 2 to 1 when pageCount falls to 2.
         if(this.pageIndex == this.pageCount) {
            this.pageIndex = this.pageCount - 1;
         }

         // The last page shows the remainder; 12 items give 2 rows there, and a remainder of 0, as
         // with 10 items, means a full 5.
         if(this.pageIndex == 0 && this.pageCount == 1 || this.pageIndex == this.pageCount - 1) {
            visible = (byte)(this.itemIndices.length % 5);
            if(visible == 0) {
               visible = 5;
            }
         }

         this.lines = new String[visible];
         this.itemKinds = new byte[visible];

         for(byte row = 0; row < visible; ++row) {
            byte itemIndex = this.itemIndices[this.pageIndex * 5 + row];
            switch(GameData.targets[itemIndex].storage) {
            case 2:
               this.lines[row] = GameData.targets[itemIndex].name + " (寄售中)";
               break;
            case 3:
               this.lines[row] = GameData.targets[itemIndex].name + " (邮寄中)";
               break;
            default:
               this.lines[row] = GameData.targets[itemIndex].name;
            }

            // The storage value is kept per row for paint's equipped mark and for the row-count
            // test in applyItemAction.
            this.itemKinds[row] = GameData.targets[itemIndex].storage;
         }

         // Selection is limited to the rows on this page.
         this.itemCount = visible;
      }

   }

   /**
    * Row 0 shows ship stats and row 1 shows cargo, both built locally. Row 2 opens cannon
    * reordering. Row 3 requests page 0 of the stored ships with packet 76.
    */
   private void subMenu() {
      switch(this.cursor) {
      case 0:
         this.lines = new String[11];
         this.lines[0] = "名称: " + GameData.ship.text;
         this.lines[1] = "特殊: " + GameData.ship.label;
         this.lines[2] = "速度: " + GameData.ship.speed;
         this.lines[3] = "最少人数: " + GameData.ship.minCrew;
         this.lines[4] = "当前人数: " + GameData.gameState.sailors;
         // A null cannons array counts as zero cannons.
         this.lines[5] = "火炮数: " + (GameData.gameState.cannons == null?0:GameData.gameState.cannons.length);
         this.lines[6] = "最大火炮数: " + GameData.ship.gunSlots;
         this.lines[7] = "每门炮需炮手: " + GameData.ship.gunners;
         this.lines[8] = "当前补给数: " + GameData.gameState.supplies;
         this.lines[9] = "最大舱位: " + GameData.ship.capacity;
         this.lines[10] = "价值: " + GameData.ship.value;
         this.setState(31, this.lines.length - 3);
         this.refresh();
         break;
      case 1:
         this.lines = new String[GameData.cargo.length];

         for(byte index = 0; index < GameData.cargo.length; ++index) {
            this.lines[index] = GameData.cargo[index].label + "  " + GameData.cargo[index].quantity + "  " + GameData.cargo[index].price;
         }

         this.setState(32, this.lines.length - 3);
         this.refresh();
         break;
      case 2:
         // Reordering needs at least two cannons; otherwise a message is shown and the state stays
         // at 3.
         if(GameData.gameState.cannons != null && GameData.gameState.cannons.length > 1) {
            this.itemIndices = new byte[GameData.gameState.cannons.length];

            for(byte slot = 0; slot < this.itemIndices.length; ++slot) {
               for(byte index = 0; index < GameData.targets.length; ++index) {
                  // Each slot takes the equipped cannon target whose itemId matches. When several
                  // match, the last one wins; when none match, the slot keeps index 0.
                  if(GameData.targets[index].itemId == GameData.gameState.cannons[slot] && GameData.targets[index].storage == 0 && (GameData.targets[index].kind == 1 || GameData.targets[index].kind == 5)) {
                     this.itemIndices[slot] = (byte)index;
                  }
               }
            }

            this.setState(33, this.itemIndices.length);
         } else {
            this.message = "你的舰船没有可以调整的火炮";
            this.showMessage = true;
         }
         break;
      case 3:
         this.pageIndex = 0;
         // The ship list is server-paged, and onCannonList enters state 34 when the reply arrives.
         this.sendReorder();
      }

   }

   private void applyItemAction() {
      // The cursor indexes choiceIndices, not actionLabels, so the same row can carry different
      // codes in different lists.
      this.selectedAction = this.choiceIndices[this.cursor];
      switch(this.selectedAction) {
      case 0:
         // Storage 0 marks an equipped item, so equipping it again is refused locally, with no
         // packet sent.
         if(this.selectedItem.storage == 0) {
            this.message = "该物品已经装备";
            this.showMessage = true;
            this.loadItems(false);
            return;
         }

         // Items of kind 1 or 5 count as cannons and need a gun slot on the current ship.
         if(GameData.ship.gunSlots == 0 && (this.selectedItem.kind == 1 || this.selectedItem.kind == 5)) {
            this.message = "你的舰船不能装配更多的火炮";
            this.showMessage = true;
            this.loadItems(false);
            return;
         }
         break;
      case 1:
         // Storage 1 marks an item that is held but not equipped, so it cannot be unequipped.
         if(this.selectedItem.storage == 1) {
            this.message = "该物品没有装备";
            this.showMessage = true;
            this.loadItems(false);
            return;
         }
         break;
      case 2:
         // The first discard request only opens the confirm dialog; the second pass arrives from
         // state 202 and falls through to send.
         if(this.state == 200) {
            this.message = "真的丢弃" + this.selectedItem.name + "?";
            this.pendingIndex = this.cursor;
            this.setState(202, 2);
            return;
         }
      }

      // Codes 0 to 3 share packet 75, with the code sent as a byte; code 4 sends packet 74. Code 5
      // opens a compose form, which is refused while GameData.onSeaMap is set.
      if(this.selectedAction < 4) {
         this.sendEquipPacket();
      } else if(this.selectedAction == 4) {
         this.sendItemPacket();
      } else if(this.selectedAction == 5) {
         if(GameData.onSeaMap) {
            this.message = "只有在城市里才可以发送装备";
            this.showMessage = true;
            this.loadItems(false);
         } else {
            GameData.selectedTarget = this.selectedItem;
            _MIDlet.showScreen(new ComposeForm(this, 4, this.selectedItem.name));
            // With more than one row on the page the list is reloaded; otherwise the screen
            // returns to the equipment submenu.
            if(this.itemKinds.length > 1) {
               this.loadItems(false);
            } else {
               this.setState(2, this.equipMenuLabels.length);
            }
         }
      }

   }

   /**
    * Draws the server-paged list for state 14. Arrows appear only when there is a previous or a
    * next page, and the page label is one-based, for example "2 / 3".
    */
   private void paintItemPage(Graphics g) {
      UiHelper.drawPanelBorder(g);
      if(this.pageIndex != 0) {
         UiHelper.drawImageRegion(g, UiHelper.panelImage, 14, 142, 0, 25, 9, 13);
      }

      if(this.pageIndex != this.pageCount - 1 && this.pageCount != 0) {
         UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 142, 9, 25, 9, 13);
      }

      g.setClip(0, 0, 176, 208);
      if(this.lines != null && this.lines.length != 0) {
         int x = 15;

         for(int row = 0; row < this.lines.length; ++row) {
            g.drawString(this.lines[row], x, 46 + row * 19, 20);
         }

         g.drawString(this.pageIndex + 1 + " / " + this.pageCount, 80, 144, 20);
      }

   }

   /**
    * Draws the cannon order for state 33 as one framed row per itemIndices entry, using a
    * different image region for the row under the cursor, with two fixed buttons beneath.
    */
   private void paintConfirm(Graphics g) {
      UiHelper.drawPanelBorder(g);
      UiHelper.drawImageRegion(g, UiHelper.panelImage, 14, 75, 0, 25, 9, 13);
      UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 75, 9, 25, 9, 13);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 25, 140, 52, 39, 45, 18);
      UiHelper.drawImageRegion(g, UiHelper.buttonImage, 95, 140, 52, 39, 45, 18);
      int left = 30;
      int textX = 35;

      for(byte row = 0; row < this.itemIndices.length; ++row) {
         int y = 42 + row * 19;
         if(this.cursor == row) {
            UiHelper.drawImageRegion(g, UiHelper.buttonImage, left, y, 52, 39, 25, 18);
            // The middle of each row is tiled between the two 25-pixel end pieces; the right piece
            // sits at left + 90.
            UiHelper.tileImageGrid(g, UiHelper.buttonImage, left + 25, y, 68, 18, 58, 39, 32, 18);
            UiHelper.drawImageRegion(g, UiHelper.buttonImage, left + 90, y, 71, 39, 25, 18);
         } else {
            UiHelper.drawImageRegion(g, UiHelper.buttonImage, left, y, 52, 57, 25, 18);
            UiHelper.tileImageGrid(g, UiHelper.buttonImage, left + 25, y, 68, 18, 58, 57, 32, 18);
            UiHelper.drawImageRegion(g, UiHelper.buttonImage, left + 90, y, 71, 57, 25, 18);
         }

         g.setClip(0, 0, 176, 208);
         g.drawString(GameData.targets[this.itemIndices[row]].name, textX, y + 4, 20);
      }

      g.drawString("提交", 40, 144, 20);
      g.drawString("取消", 110, 144, 20);
   }

   /**
    * The dialog states 200, 16 and 202 skip the header border so that they can overlay the panel.
    * The HUD is drawn last in every non-message state.
    */
   public void paint(Graphics g) {
      g.setColor(16777215);
      if(this.showMessage) {
         UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
      } else {
         if(this.state != 200 && this.state != 16 && this.state != 202) {
            UiHelper.drawHeaderBorder(g);
         }

         switch(this.state) {
         case 0:
            UiHelper.drawOptionList(g, this.mainMenuLabels, this.cursor);
            break;
         case 1:
            UiHelper.drawOptionList(g, this.infoMenuLabels, this.cursor);
            break;
         case 2:
            UiHelper.drawOptionList(g, this.equipMenuLabels, this.cursor);
            break;
         case 3:
            UiHelper.drawOptionList(g, this.subMenuLabels, this.cursor);
            break;
         case 4:
            UiHelper.drawDetailPanel(g, "技能", this.lines, this.cursor);
            break;
         case 5:
            UiHelper.drawDetailPanel(g, "专长", this.lines, this.cursor);
            break;
         case 11:
         case 12:
         case 13:
         case 15:
            // The title comes from infoMenuLabels[state - 11], so state 15 uses the fifth label,
            // which exists only while there is a spouse.
            UiHelper.drawDetailPanel(g, this.infoMenuLabels[this.state - 11], this.lines, this.cursor);
            break;
         case 14:
            this.paintItemPage(g);
            break;
         case 16:
         case 202:
            UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
            UiHelper.drawVerticalList(g, GameData.buttonLabels, this.cursor);
            break;
         case 21:
         case 22:
         case 23:
            UiHelper.drawPagedList(g, this.lines, this.pageIndex, this.pageCount, this.cursor);
            int x = 10;

            // mark equipped items
            for(int row = 0; row < this.itemKinds.length; ++row) {
               int y = 42 + row * 19;
               if(this.itemKinds[row] == 0) {
                  UiHelper.drawImageRegion(g, UiHelper.panelImage, x + 140, y + 5, 39, 27, 9, 10);
               }
            }
            break;
         case 31:
         case 32:
            UiHelper.drawDetailPanel(g, this.subMenuLabels[this.state - 31], this.lines, this.cursor);
            break;
         case 33:
            this.paintConfirm(g);
            break;
         case 34:
            // The ship names are shown with the page counters from onCannonList.
            UiHelper.drawPagedList(g, this.shipNames, this.pageIndex, this.pageCount, this.cursor);
            break;
         case 200:
            // The labels for the open list are picked from actionLabels through choiceIndices.
            String[] choices = new String[this.choiceIndices.length];

            for(byte index = 0; index < choices.length; ++index) {
               choices[index] = this.actionLabels[this.choiceIndices[index]];
            }

            UiHelper.drawListBox(g, 80, 38, 65, choices, this.cursor);
            break;
         case 201:
            UiHelper.drawDetailPanel(g, this.selectedItem.name, this.wrappedText, this.cursor);
            break;
         case 340:
            UiHelper.drawDetailPanel(g, this.shipNames[this.shipIndex], this.lines, this.cursor);
         }

         GameData.drawHud(g);
      }
   }

   /**
    * Every view change goes through here, so the cursor starts at 0 and count sets the selectable
    * range.
    */
   private void setState(int state, int count) {
      this.state = state;
      this.cursor = 0;
      this.itemCount = count;
   }

   /**
    * Packet 74 carries the item id as a VarIntCodec int; onTaskText handles the reply.
    */
   private void sendItemPacket() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(74);
         out.write(VarIntCodec.encodeInt(this.selectedItem.itemId));
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   /**
    * Packet 75 carries the item id followed by the action code byte; onActionResult handles the
    * reply.
    */
   private void sendEquipPacket() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(75);
         out.write(VarIntCodec.encodeInt(this.selectedItem.itemId));
         out.writeByte(this.selectedAction);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   /**
    * Packet 71 has no body; onPlayerInfo handles the reply.
    */
   private void sendListRequest() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(71);
      } catch (Exception e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   private void sendDivorce() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(73);
      } catch (Exception e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   /**
    * Packet 72 carries the requested page as one byte; onItemList handles the reply.
    */
   private void sendSelectPage() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(72);
         out.writeByte(this.pageIndex);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   /**
    * Packet 76 carries the requested page as one byte; onCannonList handles the reply.
    */
   private void sendReorder() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(76);
         out.writeByte(this.pageIndex);
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   private void sendCannonAssignment() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(77);
         // The count is written as one byte, followed by the cannon ids in the new order.
         int length = this.itemIndices.length;
         out.writeByte(length);

         for(byte slot = 0; slot < length; ++slot) {
            // The local cannons array takes the new order before the packet is sent, so local data
            // shows the order even if the server rejects it.
            GameData.gameState.cannons[slot] = GameData.targets[this.itemIndices[slot]].itemId;
            out.write(VarIntCodec.encodeInt(GameData.gameState.cannons[slot]));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   private void sendShipInfoRequest() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeShort(78);
         // shipIndex records the chosen ship so that state 340 can take its title from shipNames.
         this.shipIndex = this.cursor;
         out.write(VarIntCodec.encodeInt(this.shipIds[this.cursor]));
      } catch (IOException e) {
         e.printStackTrace();
      }

      PacketDispatcher.send(buffer.toByteArray());
      this.requestRefresh(true);
   }

   /**
    * Result 0 only adds a success message. The spouse is cleared and the info menu cut to four
    * entries whatever the result, while the current state is left unchanged.
    */
   private void onDivorceResult(DataInputStream stream) {
      try {
         byte result = stream.readByte();
         switch(result) {
         case 0:
            this.message = "离婚成功";
            this.showMessage = true;
         }

         GameData.gameState.spouseId = 0;
         String[] labels = new String[4];
         System.arraycopy(this.infoMenuLabels, 0, labels, 0, 4);
         this.infoMenuLabels = labels;
         this.itemCount = this.infoMenuLabels.length;
         this.cursor = 0;
         this.requestRefresh(false);
         this.refresh();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The fields must be read in the sender's order: three bytes, two VarIntCodec ints, then two
    * UTF strings.
    */
   private void onShipInfo(DataInputStream stream) {
      try {
         this.lines = new String[7];
         this.lines[0] = "船速: " + stream.readByte();
         this.lines[1] = "炮台个数: " + stream.readByte();
         this.lines[2] = "每门炮需要人数: " + stream.readByte();
         this.lines[3] = "最少船员数: " + VarIntCodec.readInt(stream);
         this.lines[4] = "最大容量: " + VarIntCodec.readInt(stream);
         this.lines[5] = "特殊属性: " + stream.readUTF();
         this.lines[6] = "所在地: " + stream.readUTF();
         this.setState(340, this.lines.length - 3);
         this.requestRefresh(false);
         this.refresh();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sent back after the cannon assignment; the stream is not read, and the screen returns to the
    * ship submenu.
    */
   private void onTradeOpen(DataInputStream stream) {
      this.requestRefresh(false);
      this.setState(3, this.subMenuLabels.length);
   }

   private void onCannonList(DataInputStream stream) {
      try {
         // The first byte is the total ship count, used only to work out pageCount; the second is
         // the number of entries on this page.
         byte total = stream.readByte();
         if(total % 5 != 0) {
            this.pageCount = total / 5 + 1;
         } else {
            this.pageCount = total / 5;
         }

         byte count = stream.readByte();
         this.shipNames = new String[count];
         this.shipIds = new int[count];

         for(byte index = 0; index < count; ++index) {
            this.shipIds[index] = VarIntCodec.readInt(stream);
            this.shipNames[index] = stream.readUTF();
         }

         this.setState(34, count);
         this.requestRefresh(false);
         this.refresh();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads a VarIntCodec total for paging, then one UTF name and one ignored byte per row. State
    * 14 is entered with itemCount 0, so the rows cannot be selected.
    */
   private void onItemList(DataInputStream stream) {
      try {
         int total = VarIntCodec.readInt(stream);
         if(total % 5 != 0) {
            this.pageCount = total / 5 + 1;
         } else {
            this.pageCount = total / 5;
         }

         byte count = stream.readByte();
         this.lines = new String[count];

         for(byte index = 0; index < count; ++index) {
            this.lines[index] = stream.readUTF();
            stream.readByte();
         }

         this.setState(14, 0);
         this.requestRefresh(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void onPlayerInfo(DataInputStream stream) {
      try {
         // Result 0 carries the partner's data; any other value means the partnership has ended,
         // so the spouse is cleared and the info menu cut to four entries.
         byte result = stream.readByte();
         switch(result) {
         case 0:
            this.lines = new String[8];
            this.lines[0] = "昵称: " + stream.readUTF();
            this.lines[1] = "等级: " + stream.readByte();
            // The race, country and title bytes index local name tables directly.
            this.lines[2] = "种族: " + GameData.nationalityNames[stream.readByte()];
            this.lines[3] = "国家: " + GameData.countryNames[stream.readByte()];
            this.lines[4] = "头衔: " + GameData.classNames[stream.readByte()];
            this.lines[5] = "组织: " + stream.readUTF();
            this.lines[6] = "出生地: " + stream.readUTF();
            this.lines[7] = "最后登陆时间: " + stream.readUTF();
            this.setState(15, this.lines.length - 3);
            this.requestRefresh(false);
            this.refresh();
            break;
         default:
            GameData.gameState.spouseId = 0;
            String[] labels = new String[4];
            System.arraycopy(this.infoMenuLabels, 0, labels, 0, 4);
            this.infoMenuLabels = labels;
            this.itemCount = this.infoMenuLabels.length;
            this.cursor = 0;
            this.message = "对方已经离婚";
            this.showMessage = true;
            this.requestRefresh(false);
            this.refresh();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * On success the selected target is passed to GameData.removeTarget and then given storage 3,
    * so item lists show it with the mailing suffix. loadItems rebuilds the list through shipIndex.
    */
   private void onSendItemResult(DataInputStream stream) {
      try {
         byte result = stream.readByte();
         switch(result) {
         case 0:
            this.message = "发送道具成功";
            this.cursor = this.shipIndex;
            GameData.removeTarget(GameData.selectedTarget);
            GameData.selectedTarget.storage = 3;
            this.loadItems(false);
            break;
         default:
            this.message = "发送道具失败";
         }

         this.showMessage = true;
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.requestRefresh(false);
   }

   private void onTaskText(DataInputStream stream) {
      try {
         // A leading VarIntCodec int is read and discarded before the text.
         VarIntCodec.readInt(stream);
         this.wrappedText = UiHelper.wrapText(stream.readUTF(), 120);
         this.setState(201, this.wrappedText.length - 3);
         this.requestRefresh(false);
         this.refresh();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Mirrors a successful action in local data: equip sets storage 0, unequip sets 1, and discard
    * or use sets 4 so that loadItems hides the item. On failure only a message is set. The list is
    * reloaded in both cases.
    */
   private void onActionResult(DataInputStream stream) {
      try {
         byte result = stream.readByte();
         if(result == 0) {
            switch(this.selectedAction) {
            case 0:
               if(this.selectedItem.kind != 1 && this.selectedItem.kind != 5) {
                  // only one item of a kind can be equipped
                  for(byte index = 0; index < GameData.targets.length; ++index) {
                     if(GameData.targets[index].storage == 0 && GameData.targets[index].kind == this.selectedItem.kind) {
                        GameData.targets[index].storage = 1;
                     }
                  }
               } else if(GameData.gameState.cannons != null && GameData.gameState.cannons.length > 0) {
                  // Example: with 3 gun slots, cannons [a,b] grow to [a,b,new]; when the slots are
                  // full, a's target goes back to storage 1 and the array becomes [new,b,c].
                  if(GameData.ship.gunSlots > GameData.gameState.cannons.length) {
                     int[] grown = new int[GameData.gameState.cannons.length + 1];
                     System.arraycopy(GameData.gameState.cannons, 0, grown, 0, GameData.gameState.cannons.length);
                     grown[GameData.gameState.cannons.length] = this.selectedItem.itemId;
                     GameData.gameState.cannons = grown;
                  } else {
                     // all slots taken: the first cannon is replaced
                     for(byte index = 0; index < GameData.targets.length; ++index) {
                        if(GameData.targets[index].itemId == GameData.gameState.cannons[0]) {
                           GameData.targets[index].storage = 1;
                           break;
                        }
                     }

                     GameData.gameState.cannons[0] = this.selectedItem.itemId;
                  }
               } else if(GameData.ship.gunSlots > 0) {
                  GameData.gameState.cannons = new int[1];
                  GameData.gameState.cannons[0] = this.selectedItem.itemId;
               } else {
                  this.message = "操作失败";
                  this.showMessage = true;
               }

               // The item is marked equipped even in the branch that sets a failure message.
               this.selectedItem.storage = 0;
               break;
            case 1:
               GameData.removeTarget(this.selectedItem);
               this.selectedItem.storage = 1;
               break;
            case 2:
               GameData.removeTarget(this.selectedItem);
               this.selectedItem.storage = 4;
               break;
            case 3:
               this.selectedItem.storage = 4;
            }
         } else {
            this.message = "操作失败";
            this.showMessage = true;
         }

         this.loadItems(false);
         this.requestRefresh(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Dispatches on the packet type codes used by the send methods, with 59 for the item-send
    * result; unknown types only trigger a repaint.
    */
   public void onPacket(short type, DataInputStream stream) {
      switch(type) {
      case 59:
         this.onSendItemResult(stream);
         break;
      case 71:
         this.onPlayerInfo(stream);
         break;
      case 72:
         this.onItemList(stream);
         break;
      case 73:
         this.onDivorceResult(stream);
         break;
      case 74:
         this.onTaskText(stream);
         break;
      case 75:
         this.onActionResult(stream);
         break;
      case 76:
         this.onCannonList(stream);
         break;
      case 77:
         this.onTradeOpen(stream);
         break;
      case 78:
         this.onShipInfo(stream);
      }

      this.refresh();
   }

   /**
    * Passes the busy flag to the owner, using the API that matches screenType.
    */
   public void requestRefresh(boolean busy) {
      if(this.screenType == 0) {
         ((GamePanel)this.owner).setActive(busy);
      } else {
         ((TownScreen)this.owner).game.setBusy(busy);
      }

   }
}
