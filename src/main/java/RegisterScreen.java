/*
 * Runs the sea-map screen: a 3 by 3 block of map cells around the player's cell is kept in memory,
 * drawn tile by tile into an off-screen image and scrolled as the ship sails. Cell ids index a
 * grid 43 columns wide whose left and right edges wrap, and each cell is 50 by 50 tiles of 8 px,
 * so the block spans 1200 by 1200 px. Key presses set a heading and speed level, and onTick moves
 * the ship through moveView, which asks the server for the next row or column of cells via
 * sendMove before the view reaches them. onPacket feeds the replies to readMapUpdate, which
 * re-slots the cells and clears the busy state. Positions are kept in GameData as a cell id plus
 * an in-cell pixel offset, and busy blocks input until a reply arrives or 60 s pass.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RegisterScreen
  extends Screen
{
  /**
   * Set while a server reply is awaited: keys only repaint, the progress bar shows, and onTick
   * gives up 60 s after the moment stored in time.
   */
  private boolean busy = false;
  private long time;
  Canvas canvas;
  private static final int TILE_SIZE = 8;
  private static final int TILE_HEIGHT = 8;
  
  // Expands the run-length encoded tile data of one area (tiles 0, 16 and 17 are stored as value/count pairs).
  private static final byte[] areaMap(byte[] data) {
    int i = data.length;
    // One cell is 50 by 50 tiles. Bytes past the decoded data stay 0, and output beyond 2500 tiles
    // is dropped.
    byte[] map = new byte[2500];
    int index = 0;
    int offset = 0;
    
    while (offset < i) {
      try {
        byte tag = data[offset];

        // Example: input 0, 3, 5, 16, 2 decodes to 0, 0, 0, 5, 16, 16. A negative count writes
        // nothing.
        if (tag == 0 || tag == 16 || tag == 17) {
          // A run tag in the last byte has no count and so adds no tiles.
          int count = (offset + 1 < i) ? data[offset + 1] : 0;
          
          for (int j = offset; j < offset + count && index < map.length; j++)
          {
            map[index++] = tag;
          }
          offset += 2;
        } else {
          
          if (index < map.length) {
            map[index++] = tag;
          }
          offset++;
        } 
      } catch (Exception it) {
        it.printStackTrace();
      } 
    } 
    
    return map;
  }
  
  private static final int LIMIT_X = 150;
  private static final int LIMIT_Y = 150;
  private static final int TILE_COUNT = 37;
  private static final int ROW_LIMIT = 80;
  private static int minX;
  private static int maxX;
  private static int minY;
  private static int maxY;
  private static final int MAP_AREA = 22500;
  private Image tileImage;
  /**
   * cells is the 3 by 3 block with slot = block row * 3 + block column, and slot 4 is the centre
   * cell cellIndex. Slots can be null between a shift and the reply that fills them.
   */
  private Image mapBuffer; private Image prevBuffer; private Graphics mapGraphics; private Graphics prevGraphics; private byte[] dataBuf; private RecordData[] cells = new RecordData[9];
  /**
   * Other players' ships; shipCount says how many entries readShips filled, at most five.
   */
  public GameState[] ships = new GameState[5];
  public byte shipCount = 0;
  /**
   * Set by sendMove. readMapUpdate calls relayoutCells only while it is set, and it is cleared by
   * that re-slotting or when the reply shows that no shift is needed.
   */
  private boolean moving = false;
  
  private boolean sailing = false;
  
  /**
   * Drives the docked exchange: the first docked tick sends action 1 and later docked ticks send
   * action 0, until the ship is no longer docked.
   */
  private boolean waiting = false;
  
  private boolean showDebug = false;
  
  /**
   * True from sendMove until readMapUpdate finishes, so moveView waits as busy instead of sending
   * a second load while one is pending.
   */
  private boolean requested = false;
  private String message = "";
  /**
   * direction 1 caps the cursor at 1 in onKey, and setDirection also sets cursor to 1.
   */
  private int messageTime = 0; private byte direction = 0;
  /**
   * offsetY is added to block x and offsetX to block y when drawing, so the ship's block position
   * is (shipScreenX - offsetY, shipScreenY - offsetX). Both stay at 0 or below while the view lies
   * inside the block.
   */
  private int offsetY = 0;
  private int offsetX = 0;
  private int cols;
  private int rows;
  /**
   * Smallest scroll values, reached when the screen's right or bottom edge meets the block edge.
   */
  private int minOffY;
  private int minOffX;
  private Image shipImage;
  private Image wheelImage;
  /**
   * Minimap dot of the ship's current cell, one pixel per cell, next to the home dot.
   */
  private int markerX;
  private int markerY;
  private int homeX;
  private int homeY;
  private TownScreen menu;
  private int shipScreenX;
  private int shipScreenY;
  /**
   * Highest speed level: the ship speed clamped to 1..4.
   */
  private int maxLevel;
  /**
   * Chosen speed level, 0..maxLevel. cursor is this level after the current adjustment and is the
   * number of pixels moved per tick.
   */
  private int selIndex;
  private int cursor = 0;
  
  /**
   * Heading: 0 up, 1 down, 2 left, 3 right, matching DIR_* and the column of the ship sprite.
   */
  private int dirState = 0;
  
  private static final byte DIR_UP = 0;
  private static final byte DIR_DOWN = 1;
  private static final byte DIR_LEFT = 2;
  private static final byte DIR_RIGHT = 3;
  /**
   * Grid id of the block's centre cell, slot 4.
   */
  private int cellIndex;
  /**
   * Slot 0..8 of the cell the ship is in. storePosition updates it as the ship crosses cell
   * borders.
   */
  private int curCell = 5;
  /**
   * Direction of the last load request sent by moveView, or -1 once readMapUpdate has handled the
   * reply. A second request in the same direction is not sent.
   */
  private byte lastDir = -1;
  private int screenW;
  private int screenH;
  /**
   * Six current codes per heading, starting at dirState * 6. A cell current matching one of the
   * first three raises the effective speed by one level; one of the last three lowers it.
   */
  private byte[] dirTable = new byte[] { 1, 5, 6, 7, 2, 8, 
    7, 2, 8, 1, 5, 6, 5, 3, 7, 6, 4, 8, 
    6, 4, 8, 5, 3, 7 };
  
  /**
   * Indexed by current code 1..8, with index 0 meaning no current. Used in enterArea's current
   * message.
   */
  private String[] dirNames = new String[] { "无", "南", "北", "东", "西", "东南", "西南", "东北", "西北" };
  
  /**
   * Set by selectAt. A search that finds nothing keeps the last value.
   */
  private ContactInfo targetPort;
  private ValueRecord targetRoute;
  private long idleTime = 0L;
  
  public RegisterScreen() {
    // Fixed screen size; the layout values below are derived from these two numbers.
    this.screenW = 176;
    this.screenH = 208;
    
    this.tileImage = UiHelper.loadImage("/tiles.png");
    this.shipImage = UiHelper.loadImage("/ship_1.png");
    this.wheelImage = UiHelper.loadImage("/w.png");
    this.dataBuf = this.dataBuf;
    

    // -1024 for the horizontal scroll and -992 for the vertical one.
    this.minOffY = this.screenW - 1200;
    this.minOffX = this.screenH - 1200;
    

    // Load thresholds in block pixels, compared with the screen's top or left edge. minX 216 and
    // maxX 776 put the screen centre 80 px into the top or bottom cell row (320 = 400 - 80, 880 =
    // 800 + 80). minY 232 and maxY 792 do the same horizontally.
    minX = 320 - this.screenH / 2;
    maxX = 880 - this.screenH / 2;
    minY = 320 - this.screenW / 2;
    maxY = 880 - this.screenW / 2;
    
    // cols = 27 tiles down and rows = 23 tiles across, one more than fit, so a partly shown tile
    // at the edge is covered.
    this.cols = this.screenH / 8 + 1;
    this.rows = this.screenW / 8 + 1;
    
    UiHelper.chooseButtonImage(2);
    this.menu = new TownScreen(this);
    
    GameScreen.setOverlayVisible(true);

    GameData.onSeaMap = true;


    GameData.gameState.atSea = 1;
    
    // mapBuffer holds the drawn sea; prevBuffer is a scratch copy used to shift it while
    // scrolling.
    this.mapBuffer = Image.createImage(this.screenW, this.screenH);
    this.mapGraphics = this.mapBuffer.getGraphics();
    this.prevBuffer = Image.createImage(this.screenW, this.screenH);
    this.prevGraphics = this.prevBuffer.getGraphics();
    
    // homeCell is a grid cell id, giving the column as x and the row as y.
    this.homeX = this.screenW - 45 + GameData.gameState.homeCell % 43;
    this.homeY = 2 + GameData.gameState.homeCell / 43;
    
    // Filled with empty records up front so readShips can reuse them.
    for (byte i = 0; i < this.ships.length; i = (byte)(i + 1)) {
      this.ships[i] = new GameState();
    }
    
    // Loads the starting block; the screen stays busy until the server's reply arrives.
    setupMap(true);
  }

  
  private void setupMap(boolean redraw) {
    this.maxLevel = GameData.ship.speed;
    // The top speed is clamped to 1..4; anything out of range becomes 1.
    if (this.maxLevel > 4 || this.maxLevel < 1) {
      this.maxLevel = 1;
    }
    
    // cityId is the cell the ship is in. It becomes the centre unless it lies on the first or last
    // grid row.
    this.cellIndex = GameData.gameState.cityId;
    
    // The centre is kept off the first and last grid rows so the block always has a row above and
    // below. The in-cell height posY (0..399) decides whether the view scrolls or the ship
    // sits off centre.
    if (this.cellIndex < 43) {
      // The ship is in the top block row, at block y = posY. Example: posY 50 is at most 96, so
      // the ship is drawn at y 50 with no scroll; posY 200 scrolls by -104, so block y 200 sits at
      // screen y 96.
      this.cellIndex += 43;
      this.shipScreenY = (this.screenH - 16) / 2;
      
      if (GameData.gameState.posY > this.shipScreenY) {
        this.offsetX = -(GameData.gameState.posY - this.shipScreenY);
      } else {
        this.shipScreenY = GameData.gameState.posY;
        this.offsetX = 0;
      } 
    } else if (this.cellIndex > 816) {
      // The ship is in the bottom block row, at block y = 800 + posY. When fewer than 112 px
      // remain below it, the view is pinned at -992 and the ship is drawn further down the screen
      // instead.
      this.cellIndex -= 43;
      this.shipScreenY = (this.screenH - 16) / 2;
      
      if (400 - GameData.gameState.posY >= this.screenH - this.shipScreenY) {
        this.offsetX = -800 - (GameData.gameState.posY - this.shipScreenY);
      } else {
        this.shipScreenY = this.screenH - (400 - GameData.gameState.posY);
        this.offsetX = this.screenH - 1200;
      } 
    } else {
      // Middle case: the ship is drawn at y 96 over block y 400 + posY.
      this.shipScreenY = (this.screenH - 16) / 2;
      this.offsetX = -400 - (GameData.gameState.posY - this.shipScreenY);
    } 
    
    // The grid wraps sideways, so the ship is centred at x 80 over block x 400 + posX.
    this.shipScreenX = (this.screenW - 16) / 2;
    this.offsetY = -400 - (GameData.gameState.posX - this.shipScreenX);
    
    // Fresh records replace all loaded cells; readMapUpdate fills them later.
    for (int i = 0; i < 9; i++) {
      this.cells[i] = new RecordData();
    }

    this.markerX = this.screenW - 45 + this.cellIndex % 43;
    this.markerY = 2 + this.cellIndex / 43;
    
    int[] cellList = new int[9];
    int n = 0;
    int[] neighbours = new int[9];
    // Neighbour ids for slots 0..8, row by row from the cell up-left of the centre. In column 0
    // the left entry moves 43 ids on and in column 42 the right entry 43 ids back, so both wrap
    // within their row. Example: centre 100 gives 56, 57, 58, 99, 100, 101, 142, 143, 144; centre
    // 86 (column 0) gives 85 for slot 0.
    int next = this.cellIndex - 44; int k;
    for (k = 0; k < 3; k++) {
      for (int j = 0; j < 3; j++) {
        neighbours[k * 3 + j] = next++;
      }
      if (this.cellIndex % 43 == 0) {
        neighbours[k * 3] = next + 40;
      } else if (this.cellIndex % 43 == 42) {
        neighbours[k * 3 + 2] = next - 44;
      } 
      next += 40;
    } 
    k = 0;
    
    // Ids outside 0..859 (20 rows of 43) are left out of the request, and their slot's cellId is
    // not set.
    for (int idx = 0; idx < 9; idx++) {
      int cell = neighbours[idx];
      if (cell >= 0 && cell < 860) {
        cellList[k++] = cell;
        this.cells[idx].cellId = cell;
      } 
    } 
    
    if (k == 0) {
      return;
    }

    // Direction 9 asks for the full block; sendMove first stores the ship's block position into
    // GameData.
    if (redraw) {
      setBusy(true);
      sendMove(this.shipScreenX - this.offsetY, this.shipScreenY - this.offsetX, (byte)9, k, cellList);
    } 
  }

  
  public void onKey(int keyCode) {
    // While a reply is pending, keys only repaint.
    if (this.busy) {
      refresh();

      return;
    }

    // Key code 57 toggles the debug lines, even while the town menu is open.
    if (keyCode == 57) {
      this.showDebug = !this.showDebug;
      refresh();
      
      return;
    } 
    
    if (this.menu.active) {
      this.menu.onKey(keyCode);
      refresh();
      
      return;
    } 

    // Directions 1..4 steer. The current heading's key raises selIndex up to maxLevel; the
    // opposite key lowers it and, on reaching 0, turns to the pressed heading; a perpendicular key
    // turns at the same level. Example: heading up at level 2, three presses of down give level 1,
    // then level 0 heading down, then level 1 heading down.
    switch (GameScreen.toCommandType(keyCode)) {
      case 1:
        if (this.dirState == 2 || this.dirState == 3) {
          this.dirState = 0; break;
        } 
        if (this.dirState == 0 && this.selIndex < this.maxLevel) {
          this.selIndex++; break;
        } 
        if (this.dirState == 1 && this.selIndex > 0) {
          this.selIndex--;
          if (this.selIndex == 0) this.dirState = 0;  break;
        }  if (this.selIndex == 0) {
          this.selIndex++;
          this.dirState = 0;
        } 
        break;
      case 2:
        if (this.dirState == 2 || this.dirState == 3) {
          this.dirState = 1; break;
        } 
        if (this.dirState == 1 && this.selIndex < this.maxLevel) {
          this.selIndex++; break;
        } 
        if (this.dirState == 0 && this.selIndex > 0) {
          this.selIndex--;
          if (this.selIndex == 0) this.dirState = 1;  break;
        }  if (this.selIndex == 0) {
          this.selIndex++;
          this.dirState = 1;
        } 
        break;

      case 3:
        if (this.dirState == 0 || this.dirState == 1) {
          this.dirState = 2; break;
        } 
        if (this.dirState == 2 && this.selIndex < this.maxLevel) {
          this.selIndex++; break;
        } 
        if (this.dirState == 3 && this.selIndex > 0) {
          this.selIndex--;
          if (this.selIndex == 0) this.dirState = 2;  break;
        }  if (this.selIndex == 0) {
          this.selIndex++;
          this.dirState = 2;
        } 
        break;
      case 4:
        if (this.dirState == 0 || this.dirState == 1) {
          this.dirState = 3; break;
        } 
        if (this.dirState == 3 && this.selIndex < this.maxLevel) {
          this.selIndex++; break;
        } 
        if (this.dirState == 2 && this.selIndex > 0) {
          this.selIndex--;
          if (this.selIndex == 0) this.dirState = 3;  break;
        }  if (this.selIndex == 0) {
          this.selIndex++;
          this.dirState = 3;
        } 
        break;
      // Select looks for a port or route tile near the ship; command 6 opens the menu.
      case 5:
        findAction();
        break;

      
      case 6:
        this.menu.setActive(true);
        break;

      
      default:
        return;

    } 
    // currentDir of the ship's cell, 0 for none; if reading it fails, cellValue stays -1.
    int cellValue = -1;
    try {
      cellValue = this.cells[this.curCell].currentDir;
    } catch (Exception it) {}

    
    this.cursor = this.selIndex;
    
    // Currents are ignored for speed 1 ships. Example: heading left (row at 12: 5, 3, 7, 6, 4, 8)
    // at level 1 in a cell with current 3 matches at position 1, so cursor becomes 2 when maxLevel
    // allows.
    if (GameData.ship.speed != 1) {
      if (cellValue > 0) {
        int base = this.dirState * 6;

        for (byte i = 0; i < 6; i = (byte)(i + 1)) {
          if (cellValue == this.dirTable[i + base]) {
            if (i > 2) {
              if (this.selIndex > 0) {
                this.cursor = this.selIndex - 1;
              }
              break;
            } 
            if (this.selIndex < this.maxLevel) {
              this.cursor = this.selIndex + 1;
            }
            break;
          } 
        } 
      } 
      // direction 1 limits the step to 1 px.
      if (this.direction == 1 && this.cursor > 1) {
        this.cursor = 1;
      }
    } 
    
    refresh();
  }

  
  public void paint(Graphics g) {
    // While the menu shows a sub view, only the menu, the message and the overlays are drawn.
    if (!this.menu.inSubView) {
      // Anchor 20 is TOP | LEFT. The ship sheet has one 16 px column per dirState and one row per
      // sprite, and the clip cuts out one frame.
      g.drawImage(this.mapBuffer, 0, 0, 20);
      g.setClip(this.shipScreenX, this.shipScreenY, 16, 16);
      g.drawImage(this.shipImage, this.shipScreenX - this.dirState * 16, this.shipScreenY - GameData.ship.sprite * 16, 20);
      g.setClip(0, 0, this.screenW, this.screenH);
      // HUD: the wheel graphic at the top right, then the minimap dots, icons cut from the ship
      // sheet and a speed gauge 4 px wide per cursor step.
      g.drawImage(this.wheelImage, this.screenW - 47, 0, 20);
      g.setColor(15925116);
      drawShips(g);
      // drawShips leaves a small name clip behind, so the full clip is restored before the dots
      // are drawn.
      g.setClip(0, 0, this.screenW, this.screenH);
      g.setColor(16776960);
      g.fillRect(this.homeX, this.homeY, 2, 2);
      g.setColor(16711680);
      g.fillRect(this.markerX, this.markerY, 2, 2);
      UiHelper.drawImageRegion(g, this.shipImage, 2, 15, 64, 0, 16, 16);
      UiHelper.drawImageRegion(g, this.shipImage, 2, 30, 80, 0, 16, 16);
      UiHelper.drawImageRegion(g, this.shipImage, 158, 22, 64, 16, 16, 16);
      UiHelper.drawImageRegion(g, this.shipImage, 158, 22, 80, 16, this.cursor * 4, 16);
      g.setClip(0, 0, this.screenW, this.screenH);
      g.setColor(15925116);
      // Region name of the centre cell, then player name and supplies.
      g.drawString(GameData.regionNames[this.cells[4].region], 22, 3, 20);
      g.drawString(GameData.gameState.playerName, 22, 18, 20);
      g.drawString(GameData.gameState.supplies + "", 22, 35, 20);
    } 
    this.menu.paint(g);
    g.setClip(0, 0, this.screenW, this.screenH);
    g.setColor(16711680);
    g.drawString(this.message, 2, 148, 20);



    if (this.showDebug) {
      drawDebugInfo(g);
    }
    
    if (this.busy)
      UiHelper.drawProgress(g); 
  }
  
  public void onPacket(short command, DataInputStream in) {
    // 91 brings other ships, 119 cell data, 97 a new position, 5 supplies and crew, and 8 an
    // upgrade flag. Anything else goes to the menu with no repaint here.
    switch (command) {
      case 91:
        readShips(in);
        break;
      case 119:
        readMapUpdate(in);
        break;
      case 97:
        readTeleport(in);
        break;
      case 5:
        readStats(in);
        break;
      case 8:
        readUpgrade(in);
        break;
      
      default:
        this.menu.onPacket(command, in);
        return;
    } 
    refresh();
  }

  
  public void setBusy(boolean busy) {
    this.busy = busy;
    
    // The start time drives the 60 s timeout in onTick; clearing busy resets the progress bar
    // width.
    if (this.busy) {
      this.time = System.currentTimeMillis();
    } else {
      UiHelper.progressWidth = 0;
    } 
  }

  
  public void onTick(long e) {
    // e is the number of ms since the last tick.
    long temp = System.currentTimeMillis() - this.time;



    if (this.busy) {
      // After 60 s without a reply, the position is saved and the player is returned to login.
      if (temp > 60000L) {
        UiHelper.setMessage("连接服务器超时，请您重新登陆");
        saveAndExit(false);
      } 
      refresh();
      
      return;
    } 
    // While sailing mode is on, only the menu advances.
    if (this.sailing) {
      this.menu.onTick(e);
      
      return;
    } 
    // The message stays for about 3 s.
    if (this.messageTime > 3000) {
      this.message = "";
    } else {
      this.messageTime = (int)(this.messageTime + e);
    } 
    
    int offY = this.shipScreenX - this.offsetY;
    int offX = this.shipScreenY - this.offsetX;
    
    // The ship counts as docked when all four probe points are class 0. Each send sets busy, so
    // ticks pause until a reply.
    if (isDocked(offY, offX)) {
      if (this.waiting) {
        sendAction((byte)0);
      } else {
        this.waiting = true;
        sendAction((byte)1);
      } 
      
      return;
    } 
    this.waiting = false;
    this.menu.onTick(e);
    
    // A zero cursor means stopped. After a move, the new position is stored, which can switch
    // curCell.
    if (this.cursor != 0 && !this.sailing && moveView(offY, offX)) {
      storePosition(this.shipScreenX - this.offsetY, this.shipScreenY - this.offsetX);
      refresh();
    } 
    
    // The position is reported after every 15 s of ticks, moving or not.
    this.idleTime += e;
    if (this.idleTime > 15000L) {
      this.idleTime = 0L;
      sendPosition();
    } 
  }
  
  public byte findAction() {
    // Block pixels 16 px above and left of the sprite. The scan covers 6 by 6 tiles (48 by 48 px),
    // row by row, and stops at the first tile 29 (a port entry) or 30 (a route entry).
    int startY = this.shipScreenY - 16 - this.offsetX;
    int startX = this.shipScreenX - 16 - this.offsetY;
    
    for (byte i = 0; i < 6; i = (byte)(i + 1)) {
      for (byte j = 0; j < 6; j = (byte)(j + 1)) {
        // tileAt takes the tile row first, then the column.
        int y = (startY + 8 * i) / 8;
        int x = (startX + 8 * j) / 8;

        switch (tileAt(y, x)) {
          case 29:
            selectAt(y, x, (byte)1);
            return 1;
          case 30:
            selectAt(y, x, (byte)2);
            return 2;
        } 
      } 
    } 
    return 0;
  }
  
  public String getItemName() {
    if (this.targetPort != null) {
      return this.targetPort.label;
    }
    
    return null;
  }

  
  private void selectAt(int tileX, int tileY, byte type) {
    // tileX is the block tile row and tileY the column, so n is the slot and cond is row * 50 +
    // column within the cell. Example: row 60, column 120 gives slot 5 and 520.
    int n = tileX / 50 * 3 + tileY / 50;
    int cond = tileX % 50 * 50 + tileY % 50;


    switch (type) {
      case 1:
        if (this.cells[n].ports != null) {
          for (byte i = 0; i < this.cells[n].ports.length; 
            i = (byte)(i + 1)) {
            byte u1 = (this.cells[n]).ports[i].column;
            byte u2 = (this.cells[n]).ports[i].row;

            if (cond == u2 * 50 + u1) {
              this.targetPort = this.cells[n].ports[i];
              
              break;
            } 
          } 
        } 
        break;

      case 2:
        if ((this.cells[n]).routes != null) {
          for (byte i = 0; i < (this.cells[n]).routes.length; 
            i = (byte)(i + 1)) {
            byte u1 = (this.cells[n]).routes[i].column;
            byte u2 = (this.cells[n]).routes[i].row;

            if (cond == u2 * 50 + u1) {
              this.targetRoute = this.cells[n].routes[i];
              
              break;
            } 
          } 
        } 
        break;
    } 

  }
  public byte getDirection() {
    return this.direction;
  }
  
  public void setDirection(byte direction) {
    // Choosing a direction sets a 1 px step.
    this.direction = direction;
    this.cursor = 1;
  }
  
  public void setSailing(boolean sailing) {
    // Entering or leaving sailing mode stops the ship and reloads the speed cap.
    this.sailing = sailing;

    this.maxLevel = GameData.ship.speed;
    if (this.maxLevel > 4 || this.maxLevel < 1) {
      this.maxLevel = 1;
    }
    this.cursor = 0;
    this.selIndex = 0;
  }
  
  public int getTargetId(byte type) {
    switch (type) {
      case 1:
        return this.targetPort.portId;
      case 2:
        return this.targetRoute.value;
    } 
    return 0;
  }
  
  public void enterPort() {
    // Reads targetPort, so selectAt must have found a port first.
    GameData.gameState.port = this.targetPort.portId;
    
    GameData.onSeaMap = false;
    
    if (MessageBoard.expanded) {
      MessageBoard.expanded = false;
    }
    
    GameScreen.setScene(new GamePanel());
  }



  private void readMapUpdate(DataInputStream in) {
    try {
      this.lastDir = -1;
      // Reply layout: shift direction, cell count, then for each cell its id, region, current,
      // quality, encoded tiles, ports and routes.
      byte moveDir = in.readByte();
      byte count = in.readByte();

      
      // 0..3 move the block one cell up, down, left or right, but only if the ship's slot is on
      // that edge; otherwise moving is cleared and the block stays. Moving up, the centre id drops
      // by 43, curCell moves down a row (+3) and the vertical scroll shifts by 400 so the same sea
      // stays on screen. Example: slot 1 with offsetX -100 becomes slot 4 with offsetX -500.
      switch (moveDir) {
        case 0:
          if (this.curCell > 2) {
            this.moving = false; break;
          } 
          this.cellIndex -= 43;
          this.offsetX -= 400;
          this.curCell += 3;
          break;
        case 1:
          if (this.curCell < 6) {
            this.moving = false; break;
          } 
          this.cellIndex += 43;
          this.offsetX += 400;
          this.curCell -= 3;
          break;
        case 2:
          if (this.curCell % 3 != 0) {
            this.moving = false; break;
          } 
          // In column 0, the cell to the left is column 42 of the same row.
          if (this.cellIndex % 43 == 0) {
            this.cellIndex += 42;
          } else {
            this.cellIndex--;
          } 
          this.offsetY -= 400;
          this.curCell++;
          break;
        case 3:
          if (this.curCell % 3 != 2) {
            this.moving = false; break;
          } 
          if (this.cellIndex % 43 == 42) {
            this.cellIndex -= 42;
          } else {
            this.cellIndex++;
          } 
          this.offsetY += 400;
          this.curCell--;
          break;


        // 9 is the full load from setupMap; 8 only clears moving.
        case 9:
          break;
        
        case 8:
          this.moving = false;
          break;
      } 
      // Existing records move to their new slots. Slots of the newly exposed row or column stay
      // null until filled below.
      if (this.moving) {
        relayoutCells();
      }
      
      this.markerX = this.screenW - 45 + this.cellIndex % 43;
      this.markerY = 2 + this.cellIndex / 43;


      // Each cell goes to its slot by id. A cell outside the block is still read into a throwaway
      // record, so the stream stays aligned.
      for (int i = 0; i < count; i++) {
        int cellId = VarIntCodec.readInt(in);
        RecordData it; byte slot = dirOf(cellId);
        
        if (slot != -1) {
          it = this.cells[slot];
          if (it == null) {
            it = new RecordData();
            this.cells[slot] = it;
          } 
          it.enabled = true;
        } else {
          it = new RecordData();
          it.enabled = false;
        } 
        it.cellId = cellId;
        it.region = in.readByte();
        it.currentDir = in.readByte();
        it.quality = in.readByte();
        
        int dataLen = VarIntCodec.readInt(in);
        // 5000 bytes is the most the encoding needs for 2500 tiles, with every tile written as a
        // value/count pair.
        if (dataLen < 0 || dataLen > 2 * 2500) {
          throw new IOException("area data length " + dataLen);
        }
        byte[] bytes = new byte[dataLen];
        in.read(bytes, 0, bytes.length);
        it.data = areaMap(bytes);
        
        byte infoCount = in.readByte();
        if (infoCount > 0) {
          it.ports = new ContactInfo[infoCount];
          for (byte j = 0; j < infoCount; j = (byte)(j + 1)) {
            it.ports[j] = new ContactInfo();
            // column is the entry's tile column and row its row within the cell; selectAt
            // matches them as row * 50 + column.
            it.ports[j].portId = in.readByte();
            it.ports[j].label = in.readUTF();
            it.ports[j].column = in.readByte();
            it.ports[j].row = in.readByte();
          } 
        } 
        
        byte slotCount = in.readByte();
        if (slotCount > 0) {
          it.routes = new ValueRecord[slotCount];
          for (byte slotIndex = 0; slotIndex < slotCount; slotIndex = (byte)(slotIndex + 1)) {
            it.routes[slotIndex] = new ValueRecord();
            // Route slots carry a column and a row like the ports.
            it.routes[slotIndex].value = VarIntCodec.readInt(in);
            it.routes[slotIndex].column = in.readByte();
            it.routes[slotIndex].row = in.readByte();
          } 
        } 
      } 
      
      // After a shift, any slot still empty forces a full reload through setupMap, which leaves
      // busy set. For a full load the tiles are redrawn, unless the ship is docked, which starts
      // the docked exchange instead.
      if (moveDir != 9) {
        for (int i = 0; i < 9; i++) {
          if (this.cells[i] == null) {
            setupMap(true);
            
            return;
          } 
        } 
      } else {
        if (isDocked(this.shipScreenX - this.offsetY, this.shipScreenY - this.offsetX)) {
          if (this.waiting) {
            sendAction((byte)0);
          } else {
            this.waiting = true;
            sendAction((byte)1);
          } 
          
          return;
        } 
        drawMapTiles();
      } 
      // Only here is the pending request finished, which lets moveView scroll and request again.
      this.requested = false;
      setBusy(false);
    } catch (Exception it) {
      it.printStackTrace();
    } 
  }
  /**
   * Returns the slot 0..8 of a cell id relative to cellIndex, with the same column wrap as
   * setupMap, or -1 outside the block. Example: centre 86 (column 0) maps 85 to slot 0 and 128 to
   * slot 3.
   */
  private byte dirOf(int index) {
    if (index == this.cellIndex) return 4;
    
    if (index == this.cellIndex - 43) return 1;
    if (index == this.cellIndex + 43) return 7;
      
    if (this.cellIndex % 43 == 0) {
      if (index == this.cellIndex - 1) return 0;
      if (index == this.cellIndex + 42) return 3;
      if (index == this.cellIndex + 85) return 6; 
    } else {
      if (index == this.cellIndex - 44) return 0;
      if (index == this.cellIndex - 1) return 3;
      if (index == this.cellIndex + 42) return 6;
    } 
      
    if (this.cellIndex % 43 == 42) {
      if (index == this.cellIndex - 85) return 2;
      if (index == this.cellIndex - 42) return 5;
      if (index == this.cellIndex + 1) return 8; 
    } else {
      if (index == this.cellIndex - 42) return 2;
      if (index == this.cellIndex + 1) return 5;
      if (index == this.cellIndex + 44) return 8;
    } 
    
    return -1;
  }
  
  private void relayoutCells() {
    // Re-sorts the cells for the new cellIndex using dirOf's mapping. Records no longer in the
    // block are dropped, and newly exposed slots stay null.
    this.moving = false;
    
    RecordData[] result = new RecordData[9];
    
    for (int i = 0; i < 9; i++) {
      int index = -1;
      int pos = this.cells[i].cellId;
      
      if (pos == this.cellIndex) {
        index = 4;
      } else if (pos == this.cellIndex - 43) {
        index = 1;
      } else if (pos == this.cellIndex + 43) {
        index = 7;
      } else {
        if (this.cellIndex % 43 == 0) {
          if (pos == this.cellIndex + 42) {
            index = 3;
          } else if (pos == this.cellIndex - 1) {
            index = 0;
          } else if (pos == this.cellIndex + 85) {
            index = 6; 
          } 
        } else {
          if (pos == this.cellIndex - 1) {
            index = 3;
          } else if (pos == this.cellIndex - 44) {
            index = 0;
          } else if (pos == this.cellIndex + 42) {
            index = 6;
          } 
        } 
        
        if (this.cellIndex % 43 == 42) {
          if (this.cellIndex - pos == 42) {
            index = 5;
          } else if (this.cellIndex - pos == 85) {
            index = 2;
          } else if (this.cellIndex - pos == -1) {
            index = 8; 
          } 
        } else {
          if (pos == this.cellIndex + 1) {
            index = 5;
          } else if (pos == this.cellIndex - 42) {
            index = 2;
          } else if (pos == this.cellIndex + 44) {
            index = 8;
          } 
        } 
      } 
      
      if (index != -1) {
        result[index] = this.cells[i];
      }
    } 
    
    this.cells = result;
    result = null;
  }
  
  private void drawMapTiles() {
    // Redraws the whole screen: 23 tiles across by 27 down, 621 tiles in all.
    int total = (this.screenW / 8 + 1) * (this.screenH / 8 + 1);
    
    // tx is the block tile row at the top edge and ty the column at the left. sx and sy are the
    // zero or negative pixel offsets of the first partial tile. Example: offsetX -412 gives tx 51
    // and sy -4, so block row 51 is drawn from y -4.
    int tx = -this.offsetX / 8;
    int ty = -this.offsetY / 8;
    
    int sx = this.offsetY % 8;
    int sy = this.offsetX % 8;
    
    // Stepping back one row lets the first loop pass advance onto the real start.
    sy -= 8;
    tx--;
    

    for (int i = 0; i < total; i++) {
      // Every rows tiles a new screen line starts: y moves down 8, the tile row advances and the
      // column returns to the left edge.
      if (i % this.rows == 0) {
        sy += 8;
        sx = this.offsetY % 8;
        
        tx++;
        ty = -this.offsetY / 8;
      } else {
        sx += 8;
        ty++;
      } 

      byte tile = tileAt(tx, ty);
      // Tiles outside the loaded cells are skipped, leaving whatever the buffer held there.
      if (tile == -1)
        continue; 
      this.mapGraphics.setClip(sx, sy, 8, 8);
      // The tile sheet is one 8 px high strip; shifting it left by tile * 8 under an 8 by 8 clip
      // shows one tile.
      this.mapGraphics.drawImage(this.tileImage, sx - tile * 8, sy, 20);
    } 
    
    this.mapGraphics.setClip(0, 0, this.screenW, this.screenH);
    
    refresh();
  }
  
  private byte tileAt(int x, int y) {
    // x is the block tile row and y the column, 0..149 each; n is the slot and i the index in the
    // cell's 50 by 50 array. Example: (60, 120) is slot 5, index 520. A slot above 8 or a missing
    // cell gives -1.
    int n = x / 50 * 3 + y / 50;
    if (n > 8) return -1;
    int i = x % 50 * 50 + y % 50;


    if (this.cells[n] != null && (this.cells[n]).data != null && i <= 2499 && i >= 0) {
      return (this.cells[n]).data[i];
    }
    
    return -1;
  }
  
  private void drawShips(Graphics g) {
    for (byte i = 0; i < this.shipCount; i = (byte)(i + 1)) {
      // Ship positions are block pixels; adding the scroll gives screen positions, and only ships
      // strictly inside the screen are drawn.
      int x = this.ships[i].posX + this.offsetY;
      int y = this.ships[i].posY + this.offsetX;
      if (x > 0 && x < this.screenW && y > 0 && y < this.screenH) {
        g.setClip(x, y, 16, 16);
        // Other ships use sheet column 2 and row sprite.
        g.drawImage(this.shipImage, x - 32, y - this.ships[i].sprite * 16, 20);
        // The name is clipped to a 60 by 16 box above and left of the sprite.
        g.setClip(x - 10, y - 10, 60, 16);
        g.drawString((this.ships[i]).playerName, x - 10, y - 10, 20);
      } 
    } 
  }
  
  /**
   * Tries to move the ship cursor px along dirState from block position (targetX, targetY) and
   * returns true when a step was allowed. Each branch probes ahead, then does one of three things:
   * moves the sprite on screen near the grid edge, waits on a pending load, or scrolls. Scrolling
   * can send a load for the next row or column of cells, shifts mapBuffer by the step and redraws
   * the two tile lines along the exposed edge.
   */
  private boolean moveView(int targetX, int targetY) {
    boolean result = false;
    boolean canMove = false;
    int step = this.cursor;
    int tmp1 = 0;
    int tmp2 = 0;
    int i = 0;
    int j = 0;
    int k = 0;



    switch (this.dirState) {
      case 0:
        // Probes from the full step down to 1 px at a point ahead of the sprite. A class 0 point
        // stops the search with no move, class 1 allows that step, and edge classes need the
        // checks below.
        for (i = this.cursor; i > 0; i--) {
          j = targetX + 8;
          k = targetY - i + 10;
          int i1 = classifyTile(j, k);
          if (i1 == 0) break;

          // Moving up, classes 4 and 5 pass if the point 8 px further up is not class 1, and
          // classes 3 and 6 pass if the point 4 px lower has the same class.
          if (i1 == 1 || ((i1 == 4 || i1 == 5) && classifyTile(j, k - 8) != 1) || ((i1 == 3 || i1 == 6) && i1 == classifyTile(j, k + 4))) {
            step = i;
            canMove = true;
            
            break;
          } 
        } 
        if (canMove) {
          result = true;
          // Top of the block reached: if a load upward is pending, the screen goes busy. Only when
          // the block's top row is the grid's first row does the sprite keep moving up, until it
          // is within step px of the screen top; then the speed is cleared.
          if (this.offsetX >= 0) {
            if (this.lastDir == 0) {
              setBusy(true);
            }
            if (this.cellIndex - 43 < 43) {
              if (this.shipScreenY > step) {
                this.shipScreenY -= step;
                break;
              }
              this.selIndex = 0;
            } 
            break;
          } 
          // At the grid's bottom with the view pinned, the sprite moves up towards y 80 before
          // scrolling resumes.
          if (this.cellIndex + 43 > 816 && this.offsetX <= this.minOffX && this.shipScreenY > (this.screenW - 16) / 2) {
            this.shipScreenY -= step;
            
            break;
          } 
          // The screen top is above block y 216 and a grid row exists above the block. If a
          // request is already in flight the screen waits as busy; otherwise the three cells one
          // row above the block are requested. Example: centre 100 asks for 13, 14, 15.
          if (this.lastDir != 0 && -this.offsetX < minX && this.cellIndex - 43 > 42) {
            if (this.requested) {
              setBusy(true);
              
              break;
            } 
            int[] cellList = new int[3];
            byte n = 0;
            
            for (k = 0; k < 3; k++) {
              int cell = this.cellIndex - 43 - 44 + k;
              
              // Column wrap as in setupMap.
              if (k == 0 && this.cellIndex % 43 == 0) {
                cell += 43;
              } else if (k == 2 && this.cellIndex % 43 == 42) {
                cell -= 43;
              } 
              
              if (cell >= 0 && cell < 860) {
                cellList[n++] = cell;
              }
            } 
            
            sendMove(targetX, targetY, (byte)0, n, cellList);
            this.lastDir = 0;
          } 
          // The view scrolls: the old image is copied and drawn back step px lower, then the top
          // two tile lines are drawn afresh. Two lines cover a partly shown tile plus the step.
          this.offsetX += step;
          
          this.prevGraphics.drawImage(this.mapBuffer, 0, 0, 20);
          this.mapGraphics.drawImage(this.prevBuffer, 0, step, 20);
          
          int x = this.offsetY % 8;
          int y = this.offsetX % 8;
          
          int tx = -this.offsetX / 8;
          int ty = -this.offsetY / 8;
          
          x -= 8;
          ty--;
          
          // rows tiles span the width.
          for (i = 0; i < this.rows; i++) {
            x += 8;
            ty++;
            
            drawTile(x, y, tileAt(tx, ty));
            drawTile(x, y + 8, tileAt(tx + 1, ty));
          } 

          
          this.mapGraphics.setClip(0, 0, this.screenW, this.screenH);
          
            break;
          } 
        // Reached only when no step was allowed: the speed drops to 0.
        this.selIndex = 0;
        
        break;
      
      case 1:
        for (i = this.cursor; i > 0; i--) {
          j = targetX + 8;
          // Moving down, the probe is 16 + i px below the sprite's top, and the edge-class rules
          // mirror those for moving up.
          k = targetY + i + 16;
          int i1 = classifyTile(j, k);
          if (i1 == 0) break;

          if (i1 == 1 || ((i1 == 3 || i1 == 6) && classifyTile(j, k + 8) != 1) || ((i1 == 4 || i1 == 5) && i1 == classifyTile(j, k - 4))) {
            canMove = true;
            step = i;
            
            break;
          } 
        } 
        if (canMove) {
          result = true;
          // Bottom of the block reached: only in the grid's last row does the sprite keep moving,
          // until it is within 16 + step px of the screen bottom.
          if (this.offsetX <= this.minOffX) {
            if (this.lastDir == 1) {
              setBusy(true);
            }
            if (this.cellIndex + 43 > 816) {
              if (this.shipScreenY < this.screenH - 16 - step) {
                this.shipScreenY += step;
                break;
              }
              this.selIndex = 0;
            } 
            break;
          } 
          // At the grid's top with the view at 0, the sprite moves down towards y 80 first.
          if (this.cellIndex - 43 < 43 && this.offsetX >= 0 && this.shipScreenY < (this.screenW - 16) / 2) {
            this.shipScreenY += step;
            
            break;
          } 
          // The screen top is past block y 776 and a row exists below the block (centre id below
          // 774, so centre row 17 or less). The three cells two rows below the centre are
          // requested. Example: centre 100 asks for 185, 186, 187.
          if (this.lastDir != 1 && -this.offsetX > maxX && this.cellIndex < 774) {
            if (this.requested) {
              setBusy(true);
              
              break;
            } 
            int[] cellList = new int[3];
            byte n = 0;
            
            for (k = 0; k < 3; k++) {
              int cell = this.cellIndex + 43 + 42 + k;
              
              if (k == 0 && this.cellIndex % 43 == 0) {
                cell += 43;
              } else if (k == 2 && this.cellIndex % 43 == 42) {
                cell -= 43;
              } 
              
              if (cell >= 0 && cell < 860) {
                cellList[n++] = cell;
              }
            } 
            
            sendMove(targetX, targetY, (byte)1, n, cellList);
            this.lastDir = 1;
          } 
          this.offsetX -= step;
          
          this.prevGraphics.drawImage(this.mapBuffer, 0, 0, 20);
          // The image moves up by step. The new bottom line starts at screenH + offsetX % 8,
          // stepped back one tile when that equals the screen height, and the second line is drawn
          // above it.
          this.mapGraphics.drawImage(this.prevBuffer, 0, -step, 20);
          
          int x = this.offsetY % 8;
          int y = this.screenH + this.offsetX % 8;
          
          int tx = (-this.offsetX + this.screenH) / 8;
          int ty = -this.offsetY / 8;
          
          if (y == this.screenH) {
            y -= 8;
            tx--;
          } 

          x -= 8;
          ty--;
          
          for (i = 0; i < this.rows; i++) {
            x += 8;
            ty++;
            
            drawTile(x, y, tileAt(tx, ty));
            drawTile(x, y - 8, tileAt(tx - 1, ty));
          } 

          
          this.mapGraphics.setClip(0, 0, this.screenW, this.screenH);
          
            break;
          } 
        this.selIndex = 0;
        
        break;
      
      case 2:
        for (i = this.cursor; i > 0; i--) {
          // Moving left, the probe is 4 - i px from the sprite's left and 15 px down.
          j = targetX - i + 4;
          k = targetY + 15;
          int i1 = classifyTile(j, k);
          if (i1 == 0) break;

          if (i1 == 1 || ((i1 == 4 || i1 == 6) && classifyTile(j - 8, k) != 1) || ((i1 == 3 || i1 == 5) && i1 == classifyTile(j + 4, k))) {
            canMove = true;
            step = i;
            
            break;
          } 
        } 
        if (canMove) {
          result = true;
          // The grid wraps sideways, so at the block's left edge the ship only waits for the
          // pending load.
          if (this.offsetY > 0) {
            if (this.lastDir == 2) {
              setBusy(true);
            }
            break;
          } 
          // The screen's left edge is under block x 232: the column two cells left of the centre
          // is requested, for rows -1..+1. In columns 0 and 1 the ids wrap to the row's end:
          // centre 86 asks for 84, 127, 170, and centre 100 asks for 55, 98, 141.
          if (this.lastDir != 2 && -this.offsetY < minY) {
            if (this.requested) {
              setBusy(true);
              
              break;
            } 
            int[] cellList = new int[3];
            byte n = 0;
            
            if (this.cellIndex % 43 == 0 || (this.cellIndex - 1) % 43 == 0) {
              for (k = 0; k < 3; k++) {
                int cell = this.cellIndex - 44 + k * 43 + 42;
                if (cell < 0 || cell >= 860)
                  continue; 
                cellList[n++] = cell;
              } 
            }
            else {
              for (k = 0; k < 3; k++) {
                int cell = this.cellIndex - 44 + k * 43 - 1;
                if (cell < 0 || cell >= 860)
                  continue; 
                cellList[n++] = cell;
              } 
            } 

            
            sendMove(targetX, targetY, (byte)2, n, cellList);
            this.lastDir = 2;
          } 
          this.offsetY += step;
          
          this.prevGraphics.drawImage(this.mapBuffer, 0, 0, 20);
          // The image moves right by step, and the two left-most tile columns are redrawn, cols
          // tiles down.
          this.mapGraphics.drawImage(this.prevBuffer, step, 0, 20);
          
          int x = this.offsetY % 8;
          int y = this.offsetX % 8;
          
          int tx = -this.offsetX / 8;
          int ty = -this.offsetY / 8;
          
          y -= 8;
          tx--;
          
          for (i = 0; i < this.cols; i++) {
            y += 8;
            tx++;
            
            drawTile(x, y, tileAt(tx, ty));
            drawTile(x + 8, y, tileAt(tx, ty + 1));
          } 

          
          this.mapGraphics.setClip(0, 0, this.screenW, this.screenH);
          
            break;
          } 
        this.selIndex = 0;
        
        break;
      
      case 3:
        for (i = this.cursor; i > 0; i--) {
          // Moving right, the probe is i + 10 px from the sprite's left and 15 px down.
          j = targetX + i + 10;
          k = targetY + 15;
          int i1 = classifyTile(j, k);
          if (i1 == 0) break;

          if (i1 == 1 || ((i1 == 3 || i1 == 5) && classifyTile(j + 8, k) != 1) || ((i1 == 4 || i1 == 6) && i1 == classifyTile(j - 4, k))) {
            canMove = true;
            step = i;
            
            break;
          } 
        } 
        if (canMove) {
          result = true;
          // Right edge of the block reached: the ship waits if the load to the right is pending.
          if (this.offsetY < this.minOffY) {
            if (this.lastDir == 3) {
              setBusy(true);
            }
            break;
          } 
          // The screen's left edge is past block x 792: the column two cells right of the centre
          // is requested. In columns 41 and 42 the ids wrap back to the row's start. Example:
          // centre 100 asks for 59, 102, 145.
          if (this.lastDir != 3 && -this.offsetY > maxY) {
            if (this.requested) {
              setBusy(true);
              
              break;
            } 
            int[] cellList = new int[3];
            byte n = 0;
            
            if (this.cellIndex % 43 == 42 || (this.cellIndex + 1) % 43 == 42) {
              for (k = 0; k < 3; k++) {
                int cell = this.cellIndex - 42 + k * 43 - 42;
                if (cell < 0 || cell >= 860)
                  continue; 
                cellList[n++] = cell;
              } 
            }
            else {
              for (k = 0; k < 3; k++) {
                int cell = this.cellIndex - 42 + k * 43 + 1;
                if (cell < 0 || cell >= 860)
                  continue; 
                cellList[n++] = cell;
              } 
            } 

            
            sendMove(targetX, targetY, (byte)3, n, cellList);
            this.lastDir = 3;
          } 
          this.offsetY -= step;
          
          this.prevGraphics.drawImage(this.mapBuffer, 0, 0, 20);
          this.mapGraphics.drawImage(this.prevBuffer, -step, 0, 20);
          
          // The new right-hand columns start at screenW + offsetY % 8, stepped back a tile when
          // aligned, with the second column drawn to its left.
          int x = this.screenW + this.offsetY % 8;
          int y = this.offsetX % 8;
          
          int tx = -this.offsetX / 8;
          int ty = (-this.offsetY + this.screenW) / 8;
          
          if (x == this.screenW) {
            x -= 8;
            ty--;
          } 

          y -= 8;
          tx--;
          
          for (i = 0; i < this.cols; i++) {
            y += 8;
            tx++;
            
            drawTile(x, y, tileAt(tx, ty));
            drawTile(x - 8, y, tileAt(tx, ty - 1));
          } 

          
          this.mapGraphics.setClip(0, 0, this.screenW, this.screenH);
          
            break;
          } 
        this.selIndex = 0;
        
        break;
    } 
    
    return result;
  }



  public void showMessage(String message) {
    // null keeps the current message; a new message restarts the 3 s timer.
    if (message != null) {
      this.messageTime = 0;
      this.message = message;
    } 
  }
  
  // Maps the tile under a pixel position to its passability class (0 = blocked).
  private int classifyTile(int targetX, int targetY) {
    int result = 0;
    // Pixel coordinates become tile row and column. Tiles 0..3 give class 1; the pairs 4-5, 6-7,
    // 8-9 and 10-11 give classes 3..6; tiles above 11 and spots outside the loaded cells give 0.
    byte tile = tileAt(targetY / 8, targetX / 8);
    if (tile < 4 && tile != -1) {
      result = 1;
    } else if (tile > 11) {
      return 0;
    } 

    switch (tile) {
      case -1:
        result = 0; break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 12:
        result = 1; break;
      case 4:
      case 5:
        result = 3; break;
      case 6:
      case 7:
        result = 4; break;
      case 8:
      case 9:
        result = 5; break;
      case 10:
      case 11:
        result = 6;
        break;
    } 
    
    return result;
  }
  
  private boolean isDocked(int targetX, int targetY) {
    // Four probes around a 16 px sprite at (targetX, targetY): top centre (8, 9), bottom centre
    // (8, 17), left (3, 15) and right (11, 15).
    if (classifyTile(targetX + 8, targetY + 9) == 0 && classifyTile(targetX + 8, targetY + 17) == 0 && classifyTile(targetX + 3, targetY + 15) == 0 && classifyTile(targetX + 11, targetY + 15) == 0) {
      return true;
    }
    return false;
  }
  
  private final void drawTile(int x, int y, int type) {
    // The sheet holds tiles 0..36 (TILE_COUNT); any other value draws nothing.
    if (type <= -1 || type >= 37)
      return; 
    this.mapGraphics.setClip(x, y, 8, 8);
    this.mapGraphics.drawImage(this.tileImage, x - type * 8, y, 20);
  }
  
  private final void drawDebugInfo(Graphics g) {
    int y = 40;

    g.setColor(15925116);
    // Shows the centre cell id and the scroll pair as (horizontal, vertical).
    g.drawString("位置 : " + this.cellIndex + " (" + this.offsetY + " , " + this.offsetX + ")", 2, y + 20, 20);

    
    int day = 0;
    // Days = supplies / (sailors / 10), so 300 and 50 give 60. Below 10 the division is skipped
    // to avoid dividing by zero.
    if (GameData.gameState.sailors / 10 > 0) {
      day = GameData.gameState.supplies / (GameData.gameState.sailors / 10);
    }
    g.drawString("补给/船员 : " + GameData.gameState.supplies + " / " + GameData.gameState.sailors + "(" + day + " 天)", 2, y + 40, 20);
  }

  private boolean enterArea(RecordData dist, RecordData last) {
    // last is the cell just entered. A region change shows its name; within one region, a current
    // change shows either leaving the current or the new current's direction. The result is true
    // in every case.
    if (dist.region != last.region) {
      showMessage("进入[" + GameData.regionNames[last.region] + "]");
    } else if (dist.currentDir != last.currentDir) {
      if (last.currentDir == 0) {
        showMessage("脱离洋流海域");
      } else {
        showMessage("洋流区域：" + this.dirNames[last.currentDir] + "向");
      } 
    } 
    
    return true;
  }

  private void sendPosition() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    try {
      // Command 91 carries the cell id and the in-cell position as variable-length ints; packets
      // with command 91 are read by readShips.
      out.writeShort(91);
      out.write(VarIntCodec.encodeInt(GameData.gameState.cityId));
      out.write(VarIntCodec.encodeInt(GameData.gameState.posX));
      out.write(VarIntCodec.encodeInt(GameData.gameState.posY));
    } catch (IOException it) {
      it.printStackTrace();
    } 
    
    PacketDispatcher.send(buf.toByteArray());
  }

  
  private void readStats(DataInputStream in) {
    try {
      GameData.gameState.supplies = VarIntCodec.readInt(in);
      GameData.gameState.sailors = VarIntCodec.readInt(in);
    } catch (IOException it) {
      it.printStackTrace();
      return;
    } 
    
    // Low supplies only show a message; nothing else changes here.
    if (GameData.gameState.supplies <= 0)
      UiHelper.setMessage("补给耗尽了，船长"); 
    // Below minCrew, cannon targets get storage 1, the table is cleared and the ship
    // stops.
    if (GameData.gameState.sailors < GameData.ship.minCrew) {
      UiHelper.setMessage("舰船搁浅了，船长");
      
      if (GameData.gameState.cannons != null) {
        for (byte i = 0; i < GameData.gameState.cannons.length; i = (byte)(i + 1)) {
          for (byte j = 0; j < GameData.targets.length; j = (byte)(j + 1)) {
            if (GameData.targets[j].itemId == GameData.gameState.cannons[i]) {
              GameData.targets[j].storage = 1;
            }
          } 
        } 

        
        GameData.gameState.cannons = null;
      } 
      
      // Zeroing the speed stops the ship on the next tick.
      this.selIndex = 0;
      this.cursor = 0;
    } 
  }

  private void readUpgrade(DataInputStream in) {
    try {
      byte flag = in.readByte();

      
      // Only flag 2 shows a message; other values are read and ignored.
      if (flag == 2) {
        showMessage("可以到城市中升级了");
      }
    } catch (IOException it) {
      it.printStackTrace();
    } 
  }
  
  private void readTeleport(DataInputStream in) {
    try {
      // The new position replaces the stored one, and the whole block is reloaded around it. On a
      // read failure nothing is reloaded.
      GameData.gameState.cityId = VarIntCodec.readInt(in);
      GameData.gameState.posX = VarIntCodec.readInt(in);
      GameData.gameState.posY = VarIntCodec.readInt(in);
    } catch (IOException it) {
      it.printStackTrace();
      return;
    } 
    
    setupMap(true);
  }
  
  private void readShips(DataInputStream in) {
    try {
      byte count = in.readByte();

      for (byte i = 0; i < count; i = (byte)(i + 1)) {
        // Entries beyond five are read into a throwaway record, so the stream stays aligned.
        GameState ship = (i < this.ships.length) ? this.ships[i] : new GameState();
        ship.playerId = VarIntCodec.readInt(in);
        ship.playerName = in.readUTF();
        ship.posX = VarIntCodec.readInt(in);
        ship.posY = VarIntCodec.readInt(in);
        // Positions are folded into the centre cell's block coordinates, so x 130 becomes 530. No
        // cell id is read, so each ship is drawn within the centre cell.
        ship.posX = ship.posX % 400 + 400;
        ship.posY = ship.posY % 400 + 400;
        
        ship.sprite = in.readByte();

        
        // A ship that would sit on a class-0 spot is drawn at the player's own position instead.
        if (isDocked(ship.posX, ship.posY)) {
          ship.posX = this.shipScreenX - this.offsetY;
          ship.posY = this.shipScreenY - this.offsetX;
        } 
      } 
      
      this.shipCount = (byte)Math.min(count, this.ships.length);
    } catch (Exception it) {
      it.printStackTrace();
    } 
  }

  private void sendAction(byte action) {
    // The screen stays busy until the reply; replies with command 97 are read by readTeleport.
    setBusy(true);
    
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    try {
      out.writeShort(97);
      out.writeByte(action);
    } catch (IOException it) {
      it.printStackTrace();
    } 
    
    PacketDispatcher.send(buf.toByteArray());
  }

  
  public void saveAndExit(boolean online) {
    int offY = this.shipScreenX - this.offsetY;
    int offX = this.shipScreenY - this.offsetX;
    
    // Converts the block position back to a cell id and an in-cell offset. Example: block (830,
    // 450) is slot 1 * 3 + 2 = 5, saved as posX 30 and posY 50.
    GameData.gameState.cityId = this.cells[offX / 400 * 3 + offY / 400].cellId;
    GameData.gameState.posX = offY % 400;
    GameData.gameState.posY = offX % 400;
    
    GameScreen.returnToLogin(online);
  }

  
  /**
   * Stores the ship's in-cell position; block x 496 becomes 96. If the ship has entered another
   * cell, that cell's id becomes cityId and the message for the cell entered shows.
   */
  private void storePosition(int offY, int offX) {
    // offX is block y and offY block x; the slot comes from the tile row and column, as in tileAt.
    int row = offX / 8;
    int column = offY / 8;
    int n = row / 50 * 3 + column / 50;
    
    int index = this.cellIndex;

    // A crossing into an unloaded slot changes neither cityId nor curCell, but the marker is still
    // redrawn at the old cell.
    if (this.curCell != n) {
      if (this.cells[n] != null) {
        index = (this.cells[n]).cellId;
        if (this.cells[this.curCell] != null) {
          enterArea(this.cells[this.curCell], this.cells[n]);
        }
        GameData.gameState.cityId = index;
        this.curCell = n;
      } 
      
      this.markerX = this.screenW - 45 + index % 43;
      this.markerY = 2 + index / 43;
    } 
    GameData.gameState.posX = offY % 400;
    GameData.gameState.posY = offX % 400;
  }

  private void sendMove(int offY, int offX, byte dir, int count, int[] cellIds) {
    // An empty cell list sends nothing and leaves requested and moving unchanged.
    if (count == 0) {
      return;
    }

    // Storing first keeps cityId current, since it leads the request.
    storePosition(offY, offX);
    
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    try {
      // Command 119: cityId, direction (0..3, or 9 for a full block), count, then the cell ids.
      out.writeShort(119);
      out.write(VarIntCodec.encodeInt(GameData.gameState.cityId));
      out.writeByte(dir);
      out.writeByte(count);

      for (byte i = 0; i < count; i = (byte)(i + 1)) {
        out.write(VarIntCodec.encodeInt(cellIds[i]));
      }
      
      // requested marks the load as pending until readMapUpdate, and moving lets that reply
      // re-slot the cells.
      this.requested = true;
      

      logRequest(dir, cellIds);
    } catch (IOException it) {
      it.printStackTrace();
    } 
    
    PacketDispatcher.send(buf.toByteArray());
    
    this.moving = true;
  }
  
  private void logRequest(int type, int[] data) {
    // Writes the centre id, the direction and the requested ids to standard output.
    System.out.print(">> send request " + this.cellIndex + "/" + type + "   (");
    for (byte i = 0; i < data.length; i = (byte)(i + 1)) {
      System.out.print("   " + data[i]);
    }
    System.out.println("   )");
  }
}
