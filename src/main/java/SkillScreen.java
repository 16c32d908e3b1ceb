/*
 * Runs a level-up flow against the server. The constructor sends request 104, and its reply fills
 * the stats, committed skill levels, unlock flags and three point budgets, then opens mode 0.
 * Confirm keys walk the modes in order: 0 spends stat points, 1 picks language slots, 2 raises
 * skills, and 3 picks still-locked entries. Modes 0, 1 and 3 confirm only once their budget is
 * spent, and mode 3 is skipped when nothing is locked. The last step sends request 105 with the
 * collected values; its reply applies the result and sets mode 4, where any key switches the host
 * to panel 6. Command 6 leaves at any time without sending.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SkillScreen extends Screen {
  /**
   * Owner that gets setActive around each request and switchPanel(6) when the screen is left.
   */
  private GamePanel host;
  /**
   * Current step: 0 stats, 1 language slots, 2 skill levels, 3 new entries, 4 finished; onKey and
   * paint branch on it.
   */
  private int mode;
  /**
   * Row count used only by mode 2, set to 19 when that mode starts; the other modes use pageCount.
   */
  private byte rowCount;
  /**
   * Number of rows in the list of modes 0, 1 and 3, set by setMode.
   */
  private byte pageCount;
  /**
   * First visible row in modes 0, 1 and 3; the selected list index is cursor + scrollOffset.
   */
  private byte scrollOffset;
  /**
   * In modes 0, 1 and 3 the highlighted visible row (0..4); in mode 2 the absolute skill index
   * 0..18.
   */
  private byte cursor;
  /**
   * Amount added to maxHp when the save succeeds, as received in the init reply.
   */
  private byte hpBonus;
  /**
   * Six stats from the init reply; mode 0 raises them, and isUnlocked compares indices 0, 1, 3 and
   * 4 with 13.
   */
  private byte[] stats = new byte[6];
  /**
   * Snapshot of stats as received, the floor below which mode 0 will not lower a stat, so only
   * points added this session can be taken back.
   */
  private byte[] statsMax;
  /**
   * Committed skill levels from the server; mode 2 edits start from them, decreases stop at them,
   * and confirming mode 2 overwrites them for the save.
   */
  private byte[] savedPoints = new byte[19];
  /**
   * Maps mode 1 rows to the languages positions that were still 0.
   */
  private byte[] slotIndex;
  /**
   * Per mode 1 row, 1 when that language is picked; parallel to slotIndex.
   */
  private byte[] slotTaken;
  /**
   * languages with the picks of mode 1; it replaces languages only when the save succeeds.
   */
  private byte[] languages;
  /**
   * Per entry, 1 when already unlocked, as received; confirming mode 3 adds the picks, and the
   * array is sent with the save.
   */
  private byte[] unlockedFlags = new byte[33];
  /**
   * Maps mode 3 rows to the entries that were still locked, in ascending order.
   */
  private byte[] skillIndex;
  /**
   * Per entry, 1 when picked in mode 3 this session; isUnlocked counts these like unlocked
   * entries, so a pick can meet a later entry's prerequisite.
   */
  private byte[] learnedFlags;
  /**
   * Unspent stat points for mode 0; confirming needs it at 0.
   */
  private int pointsLeft;
  /**
   * Picks still allowed in mode 3; confirming needs it at 0.
   */
  private int learnPoints;
  /**
   * Language picks still allowed in mode 1, computed by initSlots.
   */
  private int slotPoints;
  /**
   * Working skill levels for mode 2, reset from savedPoints when mode 2 starts.
   */
  public byte[] skillLevels = new byte[19];
  /**
   * Skill points left: rule 1 skills spend 1 per level and rule 2 skills spend 2, and the value is
   * sent with the save.
   */
  private int skillPoints;
  /**
   * Top row of the five-row window in mode 2.
   */
  private int scrollIndex;
  /**
   * When set, paint shows message instead of the lists, and outside mode 4 the next key only
   * clears it.
   */
  private boolean showMessage = false;
  private String message;
  /**
   * Each row is one of the 19 skills of mode 2. Rule 0 means the skill cannot change. Rule 1 costs
   * one point per level, capped at level + 3. Rule 2 costs two points per level, capped at
   * (level + 3) / 2.
   */
  private byte[][] skillTable = {
      //				  0	 1	 2	 3	← 对应饥饿值
      { 0, 0, 0, 1 }, // 0
      { 2, 2, 1, 2 }, // 1
      { 0, 0, 1, 0 }, // 2
      { 1, 1, 1, 1 }, // 3
      { 2, 2, 1, 2 }, // 4
      { 2, 2, 2, 1 }, // 5
      { 2, 2, 1, 2 }, // 6
      { 2, 2, 1, 2 }, // 7
      { 2, 2, 2, 1 }, // 8
      { 1, 1, 0, 0 }, // 9
      { 2, 2, 2, 1 }, // 10
      { 2, 2, 2, 1 }, // 11
      { 2, 2, 2, 1 }, // 12
      { 2, 2, 2, 1 }, // 13
      { 2, 2, 1, 2 }, // 14
      { 2, 2, 2, 1 }, // 15
      { 2, 2, 1, 2 }, // 16
      { 2, 1, 2, 2 }, // 17
      { 0, 0, 0, 1 }, // 18
  };

  /**
   * Loads NPC image 3 for the message panel and sends request 104; the lists stay empty, since
   * pageCount is 0, until onInitReply runs.
   */
  public SkillScreen(GamePanel host) {
    this.host = host;
    GameData.loadNpcImage(3);
    this.sendInit();
    this.refresh();
  }

  /**
   * Command 1 and 2 move the cursor, 3 and 4 lower or raise the value under it, 5 confirms the
   * current mode, and 6 leaves to panel 6.
   */
  public void onKey(int key) {
    // Checked before showMessage, so in mode 4 any key leaves at once, even while the result
    // message is up.
    if (mode == 4) {
      host.switchPanel(6);
      return;
    } else if (showMessage) {
      // Any other key while a message shows only dismisses it.
      this.showMessage = false;
      this.message = null;
      this.refresh();
      return;
    }

    switch (GameScreen.toCommandType(key)) {
      case 1:
        switch (mode) {
          case 0:
          case 1:
          case 3:
            // The highlight moves within the visible rows first; at row 0 the window scrolls up
            // instead.
            if (cursor > 0) {
              cursor--;
            } else if (scrollOffset > 0) {
              scrollOffset--;
            }
            break;
          case 2:
            // cursor equal to scrollIndex means the highlight is on the top window row, so the
            // window scrolls before the cursor moves; on the first skill the early return skips
            // refresh.
            if (cursor - scrollIndex == 0) {
              if (scrollIndex <= 0) {
                return;
              }
              scrollIndex--;
            }

            if (cursor > 0) {
              cursor--;
              break;
            }
        }
        break;
      case 2:
        switch (mode) {
          case 0:
          case 1:
          case 3:
            // The highlight goes down to visible row 4 or the last row, then the window scrolls
            // until its last row is the last item. For example, with 7 rows the cursor stops at 4
            // and scrollOffset rises to 2.
            if (cursor < 4 && cursor < pageCount - 1) {
              ++cursor;
            } else if (scrollOffset < pageCount - 5) {
              ++scrollOffset;
            }
            break;
          case 2:
            // At the bottom window row, offset 4, the window scrolls down unless the cursor is
            // already on skill 18, the last one.
            if (cursor - scrollIndex == 4) {
              if (cursor >= 18) {
                return;
              }
              ++scrollIndex;
            }

            if (cursor < rowCount - 1) {
              ++cursor;
            }
        }
        break;
      case 3:
        switch (mode) {
          case 0:
            // A stat only goes down to the value it arrived with, and each step refunds one point.
            if (stats[cursor + scrollOffset] > statsMax[cursor + scrollOffset]) {
              ++pointsLeft;
              stats[cursor + scrollOffset]--;
              break;
            }
            break;
          case 1:
            // Unpicking a language refunds its slot point.
            if (slotTaken[cursor + scrollOffset] == 1) {
              slotTaken[cursor + scrollOffset] = 0;
              ++slotPoints;
            }
            break;
          case 2:
            adjustSkill(cursor, (byte) -1);

            break;
          case 3:
            // Unpicking an entry refunds one pick.
            if (learnedFlags[skillIndex[cursor + scrollOffset]] == 1) {
              learnedFlags[skillIndex[cursor + scrollOffset]] = 0;
              ++learnPoints;
            }
            break;
        }
        break;
      case 4:
        switch (mode) {
          case 0:
            // Each raise costs one point; points are the only limit.
            if (pointsLeft > 0) {
              pointsLeft--;
              stats[cursor + scrollOffset]++;
              break;
            }
            break;
          case 1:
            // A language is picked only with a point left and only once.
            if (slotPoints > 0 && slotTaken[cursor + scrollOffset] == 0) {
              slotTaken[cursor + scrollOffset] = 1;
              --slotPoints;
            }
            break;
          case 2:
            adjustSkill(cursor, (byte) 1);

            break;
          case 3:
            // A pick needs a point, must not already be picked, and must have its prerequisites
            // met, this session's picks included.
            if (learnPoints > 0 && learnedFlags[skillIndex[cursor + scrollOffset]] == 0 && isUnlocked(skillIndex[cursor + scrollOffset])) {
              learnedFlags[skillIndex[cursor + scrollOffset]] = 1;
              --learnPoints;
            }
        }
        break;
      case 5:
        switch (mode) {
          case 0:
            // Confirm only once all stat points are spent; initSlots then opens mode 1.
            if (pointsLeft == 0) {
              initSlots();
            }
            break;
          case 1:
            if (slotPoints == 0) {
              // Chosen rows become set entries of a copy of languages, which sendSave sends and a
              // successful save keeps.
              languages = new byte[9];
              System.arraycopy(GameData.gameState.languages, 0, languages, 0, 9);
              for (byte i = 0; i < slotIndex.length; ++i) {
                if (slotTaken[i] == 1) {
                  languages[slotIndex[i]] = 1;
                }
              }

              // Mode 2 starts without setMode, so scrollOffset and pageCount keep their mode 1
              // values and scrollIndex keeps its old value; mode 2 relies on cursor and
              // scrollIndex instead.
              mode = 2;
              cursor = 0;
              rowCount = 19;
              // Edits start from the committed levels each time mode 2 begins.
              System.arraycopy(savedPoints, 0, skillLevels, 0, skillLevels.length);
            }
            break;
          case 2:

            // At level 20, confirm waits until at most 1 skill point is left. At any other
            // level it is always allowed.
            if ((GameData.gameState.level != 20 || skillPoints <= 1)) {
              for (byte i = 0; i < 19; ++i) {
                // The edited levels become the committed ones that sendSave sends.
                savedPoints[i] = skillLevels[i];
              }

              // initLearn opens mode 3, or saves at once when no entry is left to unlock.
              initLearn();
            }

            break;
          case 3:
            if (learnPoints == 0) {
              // Picks become unlocked flags before sending, so the save carries old and new
              // entries together.
              for (byte i = 0; i < 33; ++i) {
                if (learnedFlags[i] == 1) {
                  unlockedFlags[i] = 1;
                }
              }

              this.sendSave();
            }
            break;
        }
        break;
      case 6:
        // Leaves from any mode; nothing is sent.
        host.switchPanel(6);
    }

    // Redraw after each handled key; the early returns in mode 2 skip it.
    this.refresh();
  }

  /**
   * Draws either the message panel or the list for the mode, then the header strip with that
   * mode's remaining budget; mode 4 draws neither a list nor a budget.
   */
  public void paint(Graphics g) {
    g.setColor(16777215);
    if (this.showMessage) {
      UiHelper.drawInfoPanel(g, GameData.npcImage, this.message);
    } else {
      switch (this.mode) {
        case 0:
        case 1:
        case 3:
          this.paintMain(g);
          break;
        case 2:
          this.paintSkills(g);
      }

      // Header strip behind the counter; the clip is then reset to the full 176 by 208 screen
      // before text is drawn.
      UiHelper.tileImageGrid(g, UiHelper.buttonImage, 22, 24, 96, 14, 4, 6, 48, 14);
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      switch (this.mode) {
        case 0:
          g.drawString(new StringBuffer().append("剩余点数").append(Integer.toString(this.pointsLeft)).toString(), 35, 25, 20);
          break;
        case 1:
          g.drawString(new StringBuffer().append("剩余点数").append(Integer.toString(this.slotPoints)).toString(), 35, 25, 20);
          break;
        case 2:
          g.drawString(new StringBuffer().append("剩余点数").append(Integer.toString(this.skillPoints)).toString(), 35, 25, 20);
          break;
        case 3:
          g.drawString(new StringBuffer().append("剩余点数").append(Integer.toString(this.learnPoints)).toString(), 35, 25, 20);
      }

    }
  }

  /**
   * An entry counts as held when it is unlocked or picked this session. Entries 0, 6, 8, 17, 21
   * and 25 have no requirement, and stat checks need the stat at 13 or more. Chains run 0 to 1 to
   * 2, 6 to 7, 17 to 20, 21 to 24, 25 to 28 and 29 to 32, each entry needing the one before.
   */
  private boolean isUnlocked(byte index) {
    boolean ret = true;

    switch (index) {
      case 1:
        if (unlockedFlags[0] == 0 && learnedFlags[0] == 0) {
          ret = false;
        }
        break;
      case 2:
        if (unlockedFlags[1] == 0 && learnedFlags[1] == 0) {
          ret = false;
        }
        break;
      case 3:
        if (stats[1] < 13) {
          ret = false;
        }
        break;
      case 4:
        // Here and for entries 9, 10, 12, 24 and 28 a met condition breaks out early, and every
        // other case falls through to ret = false. Entry 4 needs entry 3 held and stats[1] at 13
        // or more.
        if ((unlockedFlags[3] != 0 || learnedFlags[3] != 0) && stats[1] >= 13) {
          break;
        }
        ret = false;
        break;
      case 5:
        if (stats[3] < 13) {
          ret = false;
        }
        break;
      case 6:
      default:
        break;
      case 7:
        if (unlockedFlags[6] == 0 && learnedFlags[6] == 0) {
          ret = false;
        }
        break;
      case 8:
        break;
      case 9:
        if ((unlockedFlags[6] != 0 || learnedFlags[6] != 0) && stats[1] >= 13) {
          break;
        }
        ret = false;
        break;
      case 10:
        // Entry 10 needs entries 3, 4 and 6 all held, plus stats[1] at 13 or more.
        if ((unlockedFlags[3] != 0 || learnedFlags[3] != 0) && (unlockedFlags[4] != 0 || learnedFlags[4] != 0) && (unlockedFlags[6] != 0 || learnedFlags[6] != 0) && stats[1] >= 13) {
          break;
        }
        ret = false;
        break;
      case 11:
        if (stats[0] < 13) {
          ret = false;
        }
        break;
      case 12:
        if (stats[0] >= 13 && (unlockedFlags[11] != 0 || learnedFlags[11] != 0)) {
          break;
        }
        ret = false;
        break;
      case 13:
        // Entries 13..16 need job 3 and a level of at least 3, 6, 9 and 12 respectively.
        if (GameData.gameState.level < 3 || GameData.gameState.job != 3) {
          ret = false;
        }
        break;
      case 14:
        if (GameData.gameState.level < 6 || GameData.gameState.job != 3) {
          ret = false;
        }
        break;
      case 15:
        if (GameData.gameState.level < 9 || GameData.gameState.job != 3) {
          ret = false;
        }
        break;
      case 16:
        if (GameData.gameState.level < 12 || GameData.gameState.job != 3) {
          ret = false;
        }
        break;
      case 17:
        break;
      case 18:
        if (unlockedFlags[17] == 0 && learnedFlags[17] == 0) {
          ret = false;
        }
        break;
      case 19:
        // && binds tighter than ||, so this fails when entry 18 is missing, or when level is
        // under 7 at job 1 or less, under 10 at job 2, or under 14 at job 3. Entries 23
        // and 27 follow the same rule.
        if (unlockedFlags[18] == 0 && learnedFlags[18] == 0 || GameData.gameState.job <= 1 && GameData.gameState.level < 7 || GameData.gameState.job == 2 && GameData.gameState.level < 10 || GameData.gameState.job == 3 && GameData.gameState.level < 14) {
          ret = false;
        }
        break;
      case 20:
        // Entries 20, 24 and 28 also need job 0 and a level of at least 4.
        if (unlockedFlags[19] == 0 && learnedFlags[19] == 0 || GameData.gameState.job != 0 || GameData.gameState.level < 4) {
          ret = false;
        }
        break;
      case 21:
        break;
      case 22:
        if (unlockedFlags[21] == 0 && learnedFlags[21] == 0) {
          ret = false;
        }
        break;
      case 23:
        if (unlockedFlags[22] == 0 && learnedFlags[22] == 0 || GameData.gameState.job <= 1 && GameData.gameState.level < 7 || GameData.gameState.job == 2 && GameData.gameState.level < 10 || GameData.gameState.job == 3 && GameData.gameState.level < 14) {
          ret = false;
        }
        break;
      case 24:
        if ((unlockedFlags[23] != 0 || learnedFlags[23] != 0) && GameData.gameState.job == 0 && GameData.gameState.level >= 4) {
          break;
        }
        ret = false;
        break;
      case 25:
        break;
      case 26:
        if (unlockedFlags[25] == 0 && learnedFlags[25] == 0) {
          ret = false;
        }
        break;
      case 27:
        if (unlockedFlags[26] == 0 && learnedFlags[26] == 0 || GameData.gameState.job <= 1 && GameData.gameState.level < 7 || GameData.gameState.job == 2 && GameData.gameState.level < 10 || GameData.gameState.job == 3 && GameData.gameState.level < 14) {
          ret = false;
        }
        break;
      case 28:
        if ((unlockedFlags[27] != 0 || learnedFlags[27] != 0) && GameData.gameState.job == 0 && GameData.gameState.level >= 4) {
          break;
        }
        ret = false;
        break;
      case 29:
        if (stats[4] < 13) {
          ret = false;
        }
        break;
      case 30:
        if (unlockedFlags[29] == 0 && learnedFlags[29] == 0) {
          ret = false;
        }
        break;
      case 31:
        if (unlockedFlags[30] == 0 && learnedFlags[30] == 0) {
          ret = false;
        }
        break;
      case 32:
        if (unlockedFlags[31] == 0 && learnedFlags[31] == 0) {
          ret = false;
        }
    }

    return ret;
  }

  /**
   * Switches mode and puts cursor and scrollOffset at the top of a list of count rows.
   */
  private void setMode(int newMode, byte count) {
    this.mode = newMode;
    this.cursor = 0;
    this.scrollOffset = 0;
    this.pageCount = count;
  }

  /**
   * Changes one skill by delta (±1) under its skillTable rule for the current job and returns
   * whether it changed. A decrease is refused once the level equals its committed value, and it
   * refunds what the increase cost. For example, level 5 caps rule 1 at 8 and rule 2 at 4.
   */
  private boolean adjustSkill(int idx, byte delta) {
    // The column is the job, so one skill can follow different rules per job; rule 0 and any other
    // value reach default and change nothing.
    byte rule = this.skillTable[idx][GameData.gameState.job];
    int totalLevels = 0;
    int totalSaved = 0;

    byte i;
    for (i = 0; i < this.skillLevels.length; ++i) {
      totalLevels += this.skillLevels[i];
      totalSaved += this.savedPoints[i];
    }

    switch (rule) {
      case 1:
        // Increases pass this test, decreases only while above the committed level.
        if (delta >= 0 || this.skillLevels[idx] != this.savedPoints[idx]) {
          // The cap applies to the new level: at level 10 a rule 1 skill can reach 13.
          if (this.skillLevels[idx] + delta > GameData.gameState.level + 3) {
            return false;
          } else if (delta > 0 && this.skillPoints < 1) {
            return false;
          } else {
            // With delta -1 this adds one point back, the refund.
            this.skillPoints -= delta;
            this.skillLevels[idx] += delta;
            return true;
          }
        }

        return false;
      case 2:
        if (delta >= 0 || this.skillLevels[idx] != this.savedPoints[idx]) {
          // Integer division: at level 10 a rule 2 skill caps at 13 / 2 = 6.
          if (this.skillLevels[idx] + delta > (GameData.gameState.level + 3) / 2) {
            return false;
          } else if (delta > 0 && this.skillPoints < 2) {
            return false;
          } else {
            // Charges 2 per raise and refunds 2 per lowering; for example, 4 points buy two
            // levels.
            this.skillPoints -= delta * 2;
            this.skillLevels[idx] += delta;
            return true;
          }
        }

        return false;
      default:
        return false;
    }
  }

  /**
   * Builds the mode 1 list from the first 9 languages entries that are 0. The allowed count comes
   * from stats[3]: 13 or less gives 1, 14..15 gives 2, and so on up to 22..23 giving 6. Points are
   * the allowed count minus the slots already set, never below 0. For example, stats[3] 16 with 1
   * slot set gives 3 - 1 = 2.
   */
  private void initSlots() {
    byte maxSlots = 1;
    byte freeSlots = 0;

    byte i;
    // freeSlots counts languages still 0, so 9 - freeSlots is the number already set.
    for (i = 0; i < 9; ++i) {
      if (GameData.gameState.languages[i] == 0) {
        ++freeSlots;
      }
    }

    if (stats[3] <= 13) {
      maxSlots = 1;
    } else if (stats[3] <= 15) {
      maxSlots = 2;
    } else if (stats[3] <= 17) {
      maxSlots = 3;
    } else if (stats[3] <= 19) {
      maxSlots = 4;
    } else if (stats[3] <= 21) {
      maxSlots = 5;
    } else if (stats[3] <= 23) {
      maxSlots = 6;
    }

    // Slots already set use up the allowance: stats[3] 14 with 3 slots set gives 2 - 3 = -1,
    // clamped to 0.
    this.slotPoints = maxSlots - (9 - freeSlots);
    if (this.slotPoints < 0) {
      this.slotPoints = 0;
    }

    this.slotTaken = new byte[freeSlots];

    for (i = 0; i < freeSlots; ++i) {
      this.slotTaken[i] = 0;
    }

    this.slotIndex = new byte[freeSlots];
    byte pos = 0;

    // Row order follows language position; with positions 0 and 2 set, slotIndex is 1, 3, 4, 5, 6,
    // 7, 8.
    for (byte j = 0; j < 9; ++j) {
      if (GameData.gameState.languages[j] == 0) {
        this.slotIndex[pos] = j;
        ++pos;
      }
    }

    // One row per free language.
    this.setMode(1, (byte) this.slotIndex.length);
  }

  /**
   * Starts mode 3 with fresh picks; the rows are the entries whose unlockedFlags is 0, so held
   * entries never appear. For example, with 30 entries unlocked, skillIndex gets 3 rows.
   */
  private void initLearn() {
    byte lockedCount = 0;
    this.learnedFlags = new byte[33];

    byte i;
    for (i = 0; i < 33; ++i) {
      this.learnedFlags[i] = 0;
    }

    for (i = 0; i < 33; ++i) {
      if (this.unlockedFlags[i] == 0) {
        ++lockedCount;
      }
    }

    if (lockedCount > 0) {
      this.skillIndex = new byte[lockedCount];
      byte pos = 0;

      for (byte j = 0; j < 33; ++j) {
        if (this.unlockedFlags[j] == 0) {
          this.skillIndex[pos] = j;
          ++pos;
        }
      }

      this.setMode(3, (byte) this.skillIndex.length);
    } else {
      // No locked entry remains, so the save goes out without mode 3.
      this.sendSave();
    }
  }

  /**
   * Draws the frame and up to five 19-pixel rows from scrollOffset for modes 0, 1 and 3; the
   * highlighted row takes its art from source y 39, the others from 57.
   */
  private void paintMain(Graphics g) {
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
    byte rows;
    // Scroll arrows appear only for lists longer than five rows: up when scrolled, down until the
    // last row is visible.
    if (this.pageCount > 5) {
      rows = 5;
      if (this.scrollOffset != 0) {
        UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 58, 30, 10, 13, 9);
      }

      if (this.scrollOffset != this.pageCount - 5) {
        UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 134, 30, 19, 13, 9);
      }
    } else {
      rows = this.pageCount;
    }

    byte x = 22;
    byte textX = 27;

    for (byte row = 0; row < rows; ++row) {
      int y = 50 + row * 19;
      if (this.cursor == row) {
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 39, 25, 18);
        UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 39, 32, 18);
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 39, 25, 18);
      } else {
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
        UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 57, 32, 18);
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 57, 25, 18);
      }

      g.setClip(0, 0, 176, 208);
      g.setColor(255, 255, 255);
      switch (this.mode) {
        case 0:
          // Mode 0 shows each stat name with its current value.
          g.drawString(new StringBuffer().append(GameData.statNames[row + this.scrollOffset]).append("   ").append(this.stats[row + this.scrollOffset]).toString(), textX, y + 4, 20);
          break;
        case 1:
          g.drawString(GameData.languageNames[this.slotIndex[row + this.scrollOffset]], textX, y + 4, 20);
          // A tick marks picked languages; the same mark is used for picked entries in mode 3.
          if (this.slotTaken[row + this.scrollOffset] == 1) {
            UiHelper.drawImageRegion(g, UiHelper.panelImage, 135, y + 5, 39, 27, 9, 10);
            g.setClip(0, 0, 176, 208);
          }
          break;
        case 3:
          // Entries with unmet prerequisites are drawn grey; they can be highlighted but not
          // picked.
          if (!this.isUnlocked(this.skillIndex[row + this.scrollOffset])) {
            g.setColor(197, 185, 188);
          } else {
            g.setColor(255, 255, 255);
          }

          g.drawString(GameData.skillNames[this.skillIndex[row + this.scrollOffset]], textX, y + 4, 20);
          if (this.learnedFlags[this.skillIndex[row + this.scrollOffset]] == 1) {
            UiHelper.drawImageRegion(g, UiHelper.panelImage, 135, y + 5, 39, 27, 9, 10);
            g.setClip(0, 0, 176, 208);
          }
      }
    }

  }

  /**
   * Request 104 is only the 2-byte type; setActive(true) here is paired with setActive(false) in
   * onInitReply.
   */
  private void sendInit() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      out.writeShort(104);
      host.setActive(true);
    } catch (IOException e) {
      e.printStackTrace();
    }

    PacketDispatcher.send(bytes.toByteArray());
  }

  /**
   * Reads the reply in a fixed order, which must match the sender: hpBonus, 6 stats, 19 committed
   * levels, 33 unlock flags, then pointsLeft, skillPoints and learnPoints as single bytes.
   */
  private void onInitReply(DataInputStream stream) {
    try {
      this.hpBonus = stream.readByte();
      stream.read(this.stats);
      stream.read(this.savedPoints);
      stream.read(this.unlockedFlags);
      this.pointsLeft = stream.readByte();
      this.skillPoints = stream.readByte();
      this.learnPoints = stream.readByte();
      // The snapshot is taken after stats is filled, so later raises leave the floor in place.
      this.statsMax = new byte[6];

      for (byte i = 0; i < 6; ++i) {
        this.statsMax[i] = this.stats[i];
      }

      // Opens mode 0 with one row per stat.
      this.setMode(0, (byte) this.stats.length);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Outside the try, so the active state is cleared even after a read error.
    host.setActive(false);
  }

  /**
   * Result 0 means the save was accepted: life grows by hpBonus, hp is set to the new
   * life, level rises by one and the picked languages are kept. The message shows the new
   * value. Either way mode 4 follows, so the next key switches panels.
   */
  private void onUpgradeReply(DataInputStream stream) {
    try {
      byte result = stream.readByte();
      if (result == 0) {
        GameData.gameState.maxHp += this.hpBonus;
        GameData.gameState.hp = GameData.gameState.maxHp;
        GameData.gameState.level++;
        // The copy built at the mode 1 confirm becomes the game state's array itself.
        GameData.gameState.languages = languages;
        host.levelUpReady = false;
        this.message = new StringBuffer().append("恭喜您晋升为").append(GameData.gameState.level).append("级").append(",生命值+").append(this.hpBonus).toString();
        this.showMessage = true;
      } else {
        this.message = "升级失败";
        this.showMessage = true;
      }

      this.setMode(4, (byte) 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    host.setActive(false);
  }

  /**
   * Request 105 holds the type short, 6 stats, 19 committed levels, the remaining skill points, 33
   * unlock flags and the 9 language flags, 70 bytes in all. writeByte keeps only the low 8 bits of
   * skillPoints.
   */
  private void sendSave() {
    host.setActive(true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      out.writeShort(105);

      int i = 0;
      while (i < 6) {
        out.writeByte(this.stats[i]);
        ++i;
      }

      i = 0;
      while (i < 19) {
        out.writeByte(this.savedPoints[i]);
        ++i;
      }

      out.writeByte(this.skillPoints);

      i = 0;
      while (i < 33) {
        out.writeByte(this.unlockedFlags[i]);
        ++i;
      }

      i = 0;
      while (i < 9) {
        // languages is set at the mode 1 confirm, which every path to sendSave passes, since mode
        // 2 starts only there.
        out.writeByte(languages[i]);
        ++i;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    PacketDispatcher.send(bytes.toByteArray());
  }

  /**
   * Routes reply 104 to onInitReply and 105 to onUpgradeReply; other types are ignored but still
   * cause a redraw.
   */
  public void onPacket(final short type, DataInputStream stream) {
    switch (type) {
      case 104:
        this.onInitReply(stream);
        break;
      case 105:
        this.onUpgradeReply(stream);
    }

    this.refresh();
  }

  /**
   * Always draws 5 of the 19 skills starting at scrollIndex. The colour follows the rule for the
   * current job: grey for 0, white for 1, orange for 2.
   */
  private void paintSkills(Graphics g) {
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
    // The up arrow shows while the window is scrolled; the down arrow shows until the cursor
    // reaches skill 18, not until the window's end.
    if (this.scrollIndex > 0) {
      UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 58, 30, 10, 13, 9);
    }

    if (this.cursor < 18) {
      UiHelper.drawImageRegion(g, UiHelper.panelImage, 155, 134, 30, 19, 13, 9);
    }

    byte x = 22;
    final byte textX = 27;

    for (byte row = 0; row < 5; ++row) {
      int y = 50 + row * 19;
      // cursor is absolute in mode 2, so the highlighted row is cursor - scrollIndex.
      if (this.cursor == row + this.scrollIndex) {
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 39, 25, 18);
        UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 39, 32, 18);
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 39, 25, 18);
      } else {
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x, y, 52, 57, 25, 18);
        UiHelper.tileImageGrid(g, UiHelper.buttonImage, x + 25, y, 78, 18, 58, 57, 32, 18);
        UiHelper.drawImageRegion(g, UiHelper.buttonImage, x + 100, y, 71, 57, 25, 18);
      }

      g.setClip(0, 0, 176, 208);
      if (this.skillTable[row + this.scrollIndex][GameData.gameState.job] == 0) {
        g.setColor(197, 185, 188);
      } else if (this.skillTable[row + this.scrollIndex][GameData.gameState.job] == 1) {
        g.setColor(255, 255, 255);
      } else {
        g.setColor(255, 183, 102);
      }

      g.drawString(new StringBuffer().append(GameData.spellNames[row + this.scrollIndex]).append("   ").append(this.skillLevels[row + this.scrollIndex]).toString(), textX, y + 4, 20);
    }

  }
}
