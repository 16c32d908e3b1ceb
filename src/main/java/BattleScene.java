/*
 * Plays back a battle between the player's piece and one enemy on a 5×5 grid of 24-pixel cells,
 * using data that arrives in packets. Packet 94 supplies names, hit points, grid cells, both
 * sprites and the final result. Packet 95 supplies the step script, which either ends the battle
 * at once (two steps or fewer) or is played. Playback is a phase machine driven by onTick: phase 1
 * calls advanceScript to take one step, set damage, log a line and pick the next phase. Phases 2
 * to 5 run shake, hit-effect and floating-number animations and then change hit points, while
 * paint reads the same phase, step and counters to draw each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Step codes below 30 are the player's actions and move or animate the attacker fields; codes from
 * 30 up are the enemy's and use the defender fields. paint and onTick both rely on this split to
 * pick which piece shakes, which gets the effect and whose hit points change.
 */
public class BattleScene extends Screen {
    /**
     * Supplies the terrain value, is told to show the scene through inSubView, and receives the
     * result when the battle ends.
     */
    private TownScreen game;
    private Image attackerSprite;
    private Image defenderSprite;
    /**
     * Besides the map tiles, holds three 24×24 hit-effect frames in its top row at x 24, 48 and
     * 72, chosen by animFrame 0 to 2.
     */
    private Image spriteSheet;

    /**
     * Three-line scrolling log; index 2 is the newest line and index 0 the oldest.
     */
    private String[] logLines;
    /**
     * One row per step: [0] is the step code read as a signed byte, [1] its value (direction,
     * amount or outcome) read as a short.
     */
    private int[][] script;
    /**
     * Starts at -1 so the first advanceScript call lands on step 0; paint only indexes script in
     * phases 2 to 5, which are set only after a step is taken.
     */
    private int scriptIndex;

    private String playerName;
    /**
     * Grid cell of the player's piece; it is drawn at x = 28 + col*24, y = 40 + row*24, so cell
     * (2,1) is drawn at (76,64).
     */
    private byte attackerCol, attackerRow;
    private int playerHp, playerMaxHp;

    /**
     * Copied from the town screen; when it is 1, enemy attack lines use messages[26] instead of
     * messages[1].
     */
    private byte terrain;
    private byte defenderCol, defenderRow;
    private int enemyHp, enemyMaxHp;
    private String enemyName;

    /**
     * 0 stopped, 1 take the next step, 2 acting piece shakes, 3 hit effect then damage to the
     * other piece, 4 heal the actor, 5 damage the actor.
     */
    private byte phase;
    /**
     * frameTick counts skipped ticks up to tickLimit; with a limit of 2 the machine acts on every
     * third tick, and with 0 it acts on every tick.
     */
    private byte frameTick, tickLimit;
    /**
     * Runs 0 to 4 during the shake in phase 2, and 0 to 3 in phase 3, where frames 0 to 2 show the
     * effect and frame 3 shows the number.
     */
    private byte animFrame;
    /**
     * Amount shown and later applied for the current step, including any elemental bonus merged in
     * by advanceScript.
     */
    private int damage;
    /**
     * Number of pixels the floating damage or heal number has risen; once it passes 20 the hit
     * points change.
     */
    private int shakeOffset;
    /**
     * Kept from packet 94 and handed to the town screen when playback ends or is skipped.
     */
    private byte resultCode;
    private String resultText;

    /**
     * Fragments that advanceScript joins by index; player lines begin with messages[0], and enemy
     * lines usually begin with enemyName instead.
     */
    private String[] messages = new String[]{"你","开炮","未击中","击中","，造成","点伤害。","撞击","因为撞击","成功","失败","驱魔","唬骗","威吓","逃跑","医疗","恢复","点生命值","使用药品","受伤","中毒","解毒成功","疗伤成功","战斗结束","投降了!","取得了胜利!","战败了!","攻击","和对手胜负未分!"};
    /**
     * Indexed by a bonus step code minus 2 for the player or minus 32 for the enemy, so codes 2..7
     * and 32..37 map to 0..5.
     */
    private String[] elementNames = new String[]{"炽焰","电击","冻寒","焰爆","电爆","冰爆"};
    /**
     * Phases 4 (heal) and 5 (self-damage) have no named constant and appear as plain numbers.
     */
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_READY = 1;
    private static final byte STATE_ACTING = 2;
    private static final byte STATE_DONE = 3;

    /**
     * The first acted tick calls advanceScript, which reads script, so packets 94 and 95 must have
     * arrived before ticks start.
     */
    public BattleScene(TownScreen town) {
        this.game = town;
        spriteSheet = UiHelper.loadImage("/g.png");

        terrain = town.attackResult;
        phase = STATE_IDLE;

        scriptIndex = -1;
        frameTick = 0;
        tickLimit = 2;
        animFrame = 0;
        shakeOffset = 0;
        logLines = new String[3];
        logLines[0] = "";
        logLines[1] = "";
        logLines[2] = "";
        // Ends in phase 1, so playback begins on the first acted tick without any further call.
        phase = STATE_READY;
    }

    /**
     * Keys are ignored; playback is driven by ticks alone.
     */
    public void onKey(int key) {
    }

    public void paint(Graphics g) {
        g.setColor(0x4EA6);
        g.fillRect(0, 32, 28, 136);
        g.fillRect(148, 32, 28, 136);
        g.fillRect(0, 32, 176, 8);

        g.setColor(0x239A0);
        g.fillRect(0, 0, 176, 32);
        g.fillRect(0, 160, 176, 48);

        // Fills the 120×120 map area that the grid lines below divide.
        UiHelper.tileImageGrid(g, spriteSheet, 28, 38, 120, 120, 0, 0, 8, 8);//地图

        g.setColor(0x2B9CFF);
        g.setClip(0, 0, 176, 208);
        // Six lines each way at 24-pixel spacing (x 28..148, y 38..158) split the map into 5×5
        // cells; the four lines one pixel further out frame it.
        for(int i=0;i<6;i++){
            g.drawLine(28+i*24, 38, 28+i*24, 158);
            g.drawLine(28, 38+i*24, 148, 38+i*24);
        }
        g.drawLine(27, 37, 149, 37);
        g.drawLine(27, 159, 149, 159);
        g.drawLine(27, 37, 27, 159);
        g.drawLine(149, 37, 149, 159);

        g.setColor(0xFF210A);
        g.drawString(playerName, 15, 5, 0x14);
        g.drawString(enemyName, 15, 19, 0x14);
        g.setColor(0xFFF16B);
        g.drawString("HP", 105, 7, 0x14);
        g.drawString("HP", 105, 21, 0x14);
        g.setColor(0x492900);
        g.drawLine(119, 8, 170, 8);
        g.drawLine(120, 13, 169, 13);
        g.drawLine(119, 22, 170, 22);
        g.drawLine(120, 27, 169, 27);
        g.drawLine(170,9,170,12);
        g.drawLine(170,23,170,26);
        g.setColor(0x8D4F04);
        g.drawLine(119,9,119,12);
        g.drawLine(119,23,119,26);
        // Colour follows the remaining share with integer division: for max 100, hp above 50 is
        // yellow, 21 to 50 orange, and 20 or below red.
        if (playerHp > (playerMaxHp / 2)) {
            g.setColor(0xFFE100);
        } else if (playerHp > (playerMaxHp / 5)) {
            g.setColor(0xFF7C00);
        } else {
            g.setColor(0xED1A00);
        }
        g.fillRect(120, 9, 50, 3);
        if (enemyHp > (enemyMaxHp / 2)) {
            g.setColor(0xFFE100);
        } else if (enemyHp > (enemyMaxHp / 5)) {
            g.setColor(0xFF7C00);
        } else {
            g.setColor(0xED1A00);
        }
        g.fillRect(120, 23, 50, 3);
        g.setColor(0xED6500);
        g.drawLine(120, 12, 169, 12);
        g.drawLine(120, 26, 169, 26);
        g.setColor(0);
        // Blacks out the lost share from the right end: with max 100 and hp 60 the width is
        // 50*40/100 = 20 starting at x 150, leaving 30 of the 50 pixels lit.
        g.fillRect(120 + 50 - 50 * (playerMaxHp - playerHp) / playerMaxHp, 9, 50 * (playerMaxHp - playerHp) / playerMaxHp, 4);
        g.fillRect(120 + 50 - 50 * (enemyMaxHp - enemyHp) / enemyMaxHp, 23, 50 * (enemyMaxHp - enemyHp) / enemyMaxHp, 4);

        // The phase test comes first so script is read only after a step is taken. On a player
        // step in phase 2, frames 1 and 3 nudge the piece one pixel left and frames 2 and 4 one
        // pixel right.
        if (phase == STATE_ACTING && script[scriptIndex][0] < 30 && (animFrame == 1 || animFrame == 3)) {
            g.drawImage(attackerSprite, 28 + attackerCol * 24 - 1, 40 + attackerRow * 24, 0x14);
        } else if (phase == STATE_ACTING && script[scriptIndex][0] < 30 && (animFrame == 2 || animFrame == 4)) {
            g.drawImage(attackerSprite, 28 + attackerCol * 24 + 1, 40 + attackerRow * 24, 0x14);
        } else {
            g.drawImage(attackerSprite, 28 + attackerCol * 24, 40 + attackerRow * 24, 0x14);
        }
        // On an enemy step in phase 3, the effect frame for animFrame 0 to 2 is drawn over the
        // player's cell 5 pixels above the sprite, and then the clip goes back to the full 176×208
        // screen.
        if (phase == STATE_DONE && script[scriptIndex][0] > 30 && animFrame < 3) {
            UiHelper.drawImageRegion(g, spriteSheet, 28 + attackerCol * 24, 35 + attackerRow * 24, 24 + animFrame * 24, 0, 24, 24);
            g.setClip(0, 0, 176, 208);
        }
        // Shows damage over the player at frame 3 of an enemy hit, or during a player self-damage
        // step; the text rises by shakeOffset.
        if ((phase == STATE_DONE && animFrame == 3 && script[scriptIndex][0] > 30) || (phase == 5 && script[scriptIndex][0] < 30)) {
            g.setColor(0xDAE93F);
            g.drawString("-" + Integer.toString(damage), 28 + attackerCol * 24 + 5, 40 + attackerRow * 24 - 15 - shakeOffset, 0x14);
        } else if (phase == 4 && script[scriptIndex][0] < 30) {
            g.setColor(0xFF8F00);
            g.drawString("+" + Integer.toString(damage), 28 + attackerCol * 24 + 5, 40 + attackerRow * 24 - 15 - shakeOffset, 0x14);
        }

        // Mirror of the player logic for the enemy piece: it shakes on enemy steps and gets the
        // effect and numbers on player steps.
        if (phase == 2 && script[scriptIndex][0] > 30 && (animFrame == 1 || animFrame == 3)) {
            g.drawImage(defenderSprite, 28 + defenderCol * 24 - 1, 40 + defenderRow * 24, 0x14);
        } else if (phase == 2 && script[scriptIndex][0] > 30 && (animFrame == 2 || animFrame == 4)) {
            g.drawImage(defenderSprite, 28 + defenderCol * 24 + 1, 40 + defenderRow * 24, 0x14);
        } else {
            g.drawImage(defenderSprite, 28 + defenderCol * 24, 40 + defenderRow * 24, 0x14);
        }
        if (phase == STATE_DONE && script[scriptIndex][0] < 30 && animFrame < 3) {
            UiHelper.drawImageRegion(g, spriteSheet, 28 + defenderCol * 24, 35 + defenderRow * 24, 24 + animFrame * 24, 0, 24, 24);
            g.setClip(0, 0, 176, 208);
        }
        if ((phase == STATE_DONE && animFrame == 3 && script[scriptIndex][0] < 30) || (phase == 5 && script[scriptIndex][0] > 30)) {
            g.setColor(0xDAE93F);
            g.drawString("-" + Integer.toString(damage), 28 + defenderCol * 24 + 5, 40 + defenderRow * 24 - 15 - shakeOffset, 0x14);
        } else if (phase == 4 && script[scriptIndex][0] > 30) {
            g.setColor(0xFF8F00);
            g.drawString("+" + Integer.toString(damage), 28 + defenderCol * 24 + 5, 40 + defenderRow * 24 - 15 - shakeOffset, 0x14);
        }
        // Log lines are drawn top to bottom from oldest to newest, 13 pixels apart.
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(logLines[0], 5, 166, 0x14);
        g.drawString(logLines[1], 5, 179, 0x14);
        g.drawString(logLines[2], 5, 192, 0x14);
    }

    /**
     * Packet 94 sets up the battle and packet 95 loads the script; other types are ignored.
     */
    public void onPacket(short type, DataInputStream stream) {
        switch (type) {
            case 94:
                // Fields are assigned as they are read, so an IOException, which is swallowed,
                // leaves the setup partly updated.
                try {
                    playerName = stream.readUTF();
                    enemyName = stream.readUTF();
                    // Hit points use the variable-length integer format; names are in readUTF's
                    // length-prefixed form.
                    playerHp = VarIntCodec.readInt(stream);
                    playerMaxHp = VarIntCodec.readInt(stream);
                    enemyHp = VarIntCodec.readInt(stream);
                    enemyMaxHp = VarIntCodec.readInt(stream);
                    attackerCol = stream.readByte();
                    attackerRow = stream.readByte();
                    defenderCol = stream.readByte();
                    defenderRow = stream.readByte();
                    // Each sprite is a length-prefixed image blob; readLength rejects a negative
                    // length before the array is allocated.
                    byte[] bufferAttacker = new byte[readLength(stream)];
                    stream.readFully(bufferAttacker);
                    attackerSprite = UiHelper.loadImageFromBytes(bufferAttacker);
                    byte[] bufferDefender = new byte[readLength(stream)];
                    stream.readFully(bufferDefender);
                    defenderSprite = UiHelper.loadImageFromBytes(bufferDefender);
                    resultCode = stream.readByte();
                    resultText = stream.readUTF();
                    // A blank or whitespace-only result text is replaced by messages[22] so the
                    // end message is never empty.
                    if(resultText.trim().length() == 0) resultText="战斗结束";
                } catch (IOException e) {
                }
                break;
            case 95:
                try {
                    // Step count, checked by readLength; each step is one signed byte code
                    // followed by a short value.
                    int steps = readLength(stream);
                    script = new int[steps][2];
                    for (int i = 0; i < steps; i++) {
                        script[i][0] = stream.readByte();
                        script[i][1] = VarIntCodec.readShort(stream);
                    }
                    // With more than two steps the scene is shown and played by onTick. With two
                    // or fewer, phase 0 stops ticking and the result from packet 94 is shown at
                    // once, so packet 94 must come first.
                    if (steps > 2) {
                        game.inSubView = true;
                    } else {
                        phase = 0;
                        game.showMessageAndReset(resultCode, resultText);
                    }
                } catch (IOException e) {
                }
                break;
            default:
                break;
        }
    }
    /**
     * With tickLimit 2, the calls go frameTick 0→1 (return), 1→2 (return), then reset and act, so
     * the machine acts on every third call.
     */
    public void onTick(long dt) {
        if (frameTick < tickLimit) {
            frameTick++;
            return;
        }
        frameTick = 0;
        switch (phase) {
            case 1:
                advanceScript();
                break;
            case 2:
                // Five acted ticks of shake (frames 0 to 4), then phase 3 starts from frame 0.
                if (animFrame < 4) {
                    animFrame++;
                } else {
                    animFrame = 0;
                    phase = 3;
                }
                break;
            case 3:
                // Frames 0 to 2 show the effect; frame 3 holds while the number rises.
                if (animFrame < 3) {
                    animFrame++;
                } else {
                    // The offset goes 0, 3, …, 18, 21, so seven rising ticks and one more tick to
                    // apply the damage.
                    if (shakeOffset < 20) {
                        shakeOffset += 3;
                    } else {
                        // An enemy step (code above 30) hits the player, and otherwise the enemy;
                        // hit points are clamped at 0.
                        if (script[scriptIndex][0] > 30) {
                            playerHp -= damage;
                            if (playerHp < 0) {
                                playerHp = 0;
                            }
                        } else {
                            enemyHp -= damage;
                            if (enemyHp < 0) {
                                enemyHp = 0;
                            }
                        }
                        // The counters are cleared for the next animation, and phase 1 makes the
                        // next acted tick take another step.
                        shakeOffset = 0;
                        animFrame = 0;
                        phase = 1;
                    }
                }
                break;
            case 4:
                // A heal goes to the acting side itself, so a player step heals the player; hit
                // points are capped at their maximum.
                if (shakeOffset < 20) {
                    shakeOffset += 3;
                } else {
                    if (script[scriptIndex][0] < 30) {
                        playerHp += damage;
                        if (playerHp > playerMaxHp) {
                            playerHp = playerMaxHp;
                        }
                    } else {
                        enemyHp += damage;
                        if (enemyHp > enemyMaxHp) {
                            enemyHp = enemyMaxHp;
                        }
                    }
                    shakeOffset = 0;
                    phase = 1;
                }
                break;
            case 5:
                // Self-damage also lands on the actor, unlike phase 3, where it lands on the
                // opponent.
                if (shakeOffset < 20) {
                    shakeOffset += 3;
                } else {
                    if (script[scriptIndex][0] < 30) {
                        playerHp -= damage;
                        if (playerHp < 0) {
                            playerHp = 0;
                        }
                    } else {
                        enemyHp -= damage;
                        if (enemyHp < 0) {
                            enemyHp = 0;
                        }
                    }
                    shakeOffset = 0;
                    phase = 1;
                }
                break;
        }
        // A repaint is requested only on acted ticks; skipped ticks return early above.
        refresh();
    }

    /**
     * Takes the next step, updates positions, damage and the log, and chooses the phase; codes
     * that match no case only restore tickLimit and are passed over on the next acted tick.
     */
    private void advanceScript() {
        // Once the last step is done, the else branch ends the battle instead.
        if (scriptIndex < script.length - 1) {
            scriptIndex++;
            tickLimit = 2;
            switch (script[scriptIndex][0]) {
                case 0:
                    // Direction value 0 moves up, 1 down, 2 left and 3 right by one cell; other
                    // values leave the piece in place.
                    switch (script[scriptIndex][1]) {
                        case 0:attackerRow--;break;
                        case 1:attackerRow++;break;
                        case 2:attackerCol--;break;
                        case 3:attackerCol++;break;
                    }
                    tickLimit=2;
                    break;
                case 1:
                    // A player attack; a damage of 0 writes the miss line with no amount.
                    damage = script[scriptIndex][1];
                    String messageAttack;
                    if (damage == 0) {
                        messageAttack = messages[0] + messages[1] + messages[2] + enemyName;
                    }else{
                        messageAttack = messages[0] + messages[1] + messages[3] + enemyName + messages[4]+ damage + messages[5];
                    }
                    // Looks ahead one step; if it is an elemental bonus (code 2..7), its amount is
                    // added and consumed with the attack. For example, attack 10 followed by code
                    // 3 with value 4 gives damage 14 and appends elementNames[1]. Otherwise the
                    // index steps back so the look-ahead step plays on its own.
                    scriptIndex++;
                    if (scriptIndex < script.length && script[scriptIndex][0] < 8 && script[scriptIndex][0] > 1) {
                        damage += script[scriptIndex][1];
                        messageAttack += elementNames[script[scriptIndex][0]-2] + messages[4] + script[scriptIndex][1] + messages[5];
                    } else {
                        scriptIndex--;
                    }
                    phase = STATE_ACTING;
                    showMessage(messageAttack);
                    break;
                // A collision hit goes straight to the shake and damage animation with no bonus
                // look-ahead.
                case 8:
                    damage = script[scriptIndex][1];
                    String messageHit = messages[0] + messages[6] + enemyName + messages[4] + damage + messages[5];
                    phase = STATE_ACTING;
                    showMessage(messageHit);
                    break;
                // Codes 9 to 12 only log an outcome: value 0 appends messages[8] and any other
                // value messages[9]. The phase stays 1, so the next step follows on the next acted
                // tick.
                case 9:
                    String messageDemon;
                    if (script[scriptIndex][1] == 0) {
                        messageDemon = messages[0] + messages[10] + messages[8];
                    } else {
                        messageDemon = messages[0] + messages[10] + messages[9];
                    }
                    showMessage(messageDemon);
                    break;
                case 10:
                    String messageBluff;
                    if (script[scriptIndex][1] == 0) {
                        messageBluff = messages[0] + messages[11] + messages[8];
                    } else {
                        messageBluff = messages[0] + messages[11] + messages[9];
                    }
                    showMessage(messageBluff);
                    break;
                case 11:
                    String messageOverawed;
                    if (script[scriptIndex][1] == 0) {
                        messageOverawed = messages[0] + messages[12] + messages[8];
                    } else {
                        messageOverawed = messages[0] + messages[12] + messages[9];
                    }
                    showMessage(messageOverawed);
                    break;
                case 12:
                    String messageEscape;
                    if (script[scriptIndex][1] == 0) {
                        messageEscape = messages[0] + messages[13] + messages[8];
                    } else {
                        messageEscape = messages[0] + messages[13] + messages[9];
                    }
                    showMessage(messageEscape);
                    break;
                // Codes 13 and 14 heal the player through phase 4.
                case 13:
                    damage = script[scriptIndex][1];
                    String messageHeal = messages[0] + messages[14] + messages[15] + damage + messages[16];
                    phase = 4;
                    showMessage(messageHeal);
                    break;
                case 14:
                    damage = script[scriptIndex][1];
                    String messageHealItem = messages[0] + messages[17] + messages[15] + damage + messages[16];
                    phase = 4;
                    showMessage(messageHealItem);
                    break;
                // Codes 15 and 16 damage the player through phase 5.
                case 15:
                    damage = script[scriptIndex][1];
                    String messageCureDeadly = messages[0] + messages[18] + messages[4] + damage + messages[5];
                    phase = 5;
                    showMessage(messageCureDeadly);
                    break;
                case 16:
                    damage = script[scriptIndex][1];
                    String messageCureMinor = messages[0] + messages[19] + messages[4] + damage + messages[5];
                    phase = 5;
                    showMessage(messageCureMinor);
                    break;
                // Codes 17 and 18 only add a log line.
                case 17:
                    String messageSurrendered = messages[0] + messages[20];
                    showMessage(messageSurrendered);
                    break;
                case 18:
                    String messageFled = messages[0] + messages[21];
                    showMessage(messageFled);
                    break;
                // Values 0, 1 and 2 choose messages 23, 24 and 25; any other value chooses
                // messages[27].
                case 19:
                    String messageBattleEnd;
                    if (script[scriptIndex][1] == 0) {
                        messageBattleEnd = messages[22] + messages[0] + messages[23];
                    } else if (script[scriptIndex][1] == 1) {
                        messageBattleEnd = messages[22] + messages[0] + messages[24];
                    } else if (script[scriptIndex][1] == 2) {
                        messageBattleEnd = messages[22] + messages[0] + messages[25];
                    } else {
                        messageBattleEnd = messages[22] + messages[0] + messages[27];
                    }
                    showMessage(messageBattleEnd);
                    break;
                // Enemy movement, with the same direction values as code 0.
                case 30:
                    switch (script[scriptIndex][1]) {
                        case 0:defenderRow--;break;
                        case 1:defenderRow++;break;
                        case 2:defenderCol--;break;
                        case 3:defenderCol++;break;
                    }
                    tickLimit=2;
                    break;
                case 31:
                    damage = script[scriptIndex][1];
                    String messageAttackDefender;
                    String defendAction;
                    // The terrain value chooses the verb for the enemy's attack.
                    if (terrain == 1) {
                        defendAction = messages[26];
                    } else {
                        defendAction = messages[1];
                    }
                    if (damage == 0) {
                        messageAttackDefender = enemyName + defendAction + messages[2] + messages[0];
                    }else{
                        messageAttackDefender = enemyName + defendAction + messages[3] + messages[0] + messages[4] + damage + messages[5];
                    }
                    // Same look-ahead as code 1, but bonus codes run 32..37 and index elementNames
                    // from 32.
                    scriptIndex++;
                    if (scriptIndex < script.length && script[scriptIndex][0] < 38 && script[scriptIndex][0] > 31) {
                        damage += script[scriptIndex][1];
                        messageAttackDefender += elementNames[script[scriptIndex][0]-32] + messages[4] + script[scriptIndex][1] + messages[5];
                    } else {
                        scriptIndex--;
                    }
                    phase = 2;
                    showMessage(messageAttackDefender);
                    break;
                // An enemy collision hit, animated in the same way as code 8.
                case 38:
                    damage = script[scriptIndex][1];
                    String messageHitDefender = messages[0] + messages[7] + messages[4] + damage + messages[5];
                    phase = 2;
                    showMessage(messageHitDefender);
                    break;
                // Codes 39 to 42 mirror 9 to 12 with enemyName as the subject.
                case 39:
                    String messageDefenderDemon;
                    if (script[scriptIndex][1] == 0) {
                        messageDefenderDemon = enemyName + messages[10] + messages[8];
                    } else {
                        messageDefenderDemon = enemyName + messages[10] + messages[9];
                    }
                    showMessage(messageDefenderDemon);
                    break;
                case 40:
                    String messageDefenderBluff;
                    if (script[scriptIndex][1] == 0) {
                        messageDefenderBluff = enemyName + messages[11] + messages[8];
                    } else {
                        messageDefenderBluff = enemyName + messages[11] + messages[9];
                    }
                    showMessage(messageDefenderBluff);
                    break;
                case 41:
                    String messageDefenderOverawed;
                    if (script[scriptIndex][1] == 0) {
                        messageDefenderOverawed = enemyName + messages[12] + messages[8];
                    } else {
                        messageDefenderOverawed = enemyName + messages[12] + messages[9];
                    }
                    showMessage(messageDefenderOverawed);
                    break;
                case 42:
                    String messageDefenderEscape;
                    if (script[scriptIndex][1] == 0) {
                        messageDefenderEscape = enemyName + messages[13] + messages[8];
                    } else {
                        messageDefenderEscape = enemyName + messages[13] + messages[9];
                    }
                    showMessage(messageDefenderEscape);
                    break;
                // Codes 43 to 46 heal or damage the enemy through phases 4 and 5.
                case 43:
                    damage = script[scriptIndex][1];
                    String messageDefenderHeal = enemyName + messages[14] + messages[15] + damage + messages[16];
                    phase = 4;
                    showMessage(messageDefenderHeal);
                    break;
                case 44:
                    damage = script[scriptIndex][1];
                    String messageDefenderHealItem = enemyName + messages[17] + messages[15] + damage + messages[16];
                    phase = 4;
                    showMessage(messageDefenderHealItem);
                    break;
                case 45:
                    damage = script[scriptIndex][1];
                    String messageDefenderCureDeadly = enemyName + messages[18] + messages[4] + damage + messages[5];
                    phase = 5;
                    showMessage(messageDefenderCureDeadly);
                    break;
                case 46:
                    damage = script[scriptIndex][1];
                    String messageDefenderCureMinor = enemyName + messages[19] + messages[4] + damage + messages[5];
                    phase = 5;
                    showMessage(messageDefenderCureMinor);
                    break;
                case 47:
                    String messageDefenderSurrendered = enemyName + messages[20];
                    showMessage(messageDefenderSurrendered);
                    break;
                case 48:
                    String messageDefenderFled = enemyName + messages[21];
                    showMessage(messageDefenderFled);
                    break;
            }
            // Animation phases act on every tick while steps that only log keep tickLimit 2; the
            // fall-through from STATE_ACTING reaches the same assignment.
            switch (phase) {
                case STATE_ACTING:
                    tickLimit = 0;
                case 4:
                case 5:
                    tickLimit = 0;
                    break;
            }
        } else {
            // Phase 0 stops further steps; the stored result is handed to the town screen.
            phase = 0;
            game.showMessageAndReset(resultCode, resultText);
        }
    }

    /**
     * Reads a variable-length count and throws IOException when it is negative, so onPacket
     * abandons the packet before allocating an array.
     */
    private static int readLength(DataInputStream stream) throws IOException {
        int length = VarIntCodec.readInt(stream);
        if (length < 0) {
            throw new IOException("negative length: " + length);
        }
        return length;
    }

    /**
     * Messages over 12 characters are wrapped to 165 pixels. A wrapped message takes two lines:
     * the previous newest line moves to the top, and only the first two wrapped lines are kept.
     */
    private void showMessage(String msg) {
        if (msg.length() > 12) {
            String[] lines = UiHelper.wrapText(msg, 165);
            if (lines.length > 1) {
                logLines[0] = logLines[2];
                logLines[1] = lines[0];
                logLines[2] = lines[1];
            } else {
                // A message that does not wrap scrolls the log up by one line and takes the bottom
                // line.
                logLines[0] = logLines[1];
                logLines[1] = logLines[2];
                logLines[2] = msg;
            }
        } else {
            logLines[0] = logLines[1];
            logLines[1] = logLines[2];
            logLines[2] = msg;
        }
    }
}
