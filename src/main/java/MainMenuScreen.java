/*
 * Shows the city main menu and a quit prompt, with a cursor that wraps around at both ends. onKey
 * turns a key into a command, then either moves selectedIndex or changes the state through
 * setState, and finally asks for a repaint. State 0 is the six-entry destination menu and state 2
 * is the two-entry quit prompt. paint picks the layout from menuState and then draws four outlined
 * header texts on top. Every state change goes through setState, because it also resets the cursor
 * and the item count that the wrap logic uses.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenuScreen extends Screen {
    private GamePanel game;
    private String[] menuItems = new String[]{"市　中　心", "商　业　区",
            "酒　　　馆", "居　民　区",
            "码　　　头", "个人资料档"};
    /**
     * Cursor in the current list; onKey keeps it within 0..itemCount-1.
     */
    private int selectedIndex = 0;
    /**
     * Wrap bound for the cursor: 6 in state 0 and 2 in state 2, as set through setState.
     */
    private int itemCount = 0;
    private int menuState = 0;

    public MainMenuScreen(GamePanel owner) {
        game = owner;
        setState(0, menuItems.length);
    }

    public void onKey(int keyCode) {
        switch (GameScreen.toCommandType(keyCode)) {
            case GameScreen.CMD_UP:
                // Moving up from the first entry wraps to the last, so index 0 with 6 items
                // becomes 5.
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = itemCount - 1;
                }
                break;
            case GameScreen.CMD_DOWN:
                // Moving down from the last entry wraps to the first, so index 5 with 6 items
                // becomes 0.
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                break;
            case GameScreen.CMD_SELECT:
                if (menuState == 0) {
                    // Menu entries map to panels 1 to 6, so entry 0 opens panel 1.
                    game.switchPanel(selectedIndex + 1);
                } else if (menuState == 2) {
                    // In the quit prompt, entry 0 returns to login and any other entry goes back
                    // to the menu.
                    if (selectedIndex == 0) {
                        GameScreen.returnToLogin(true);
                    } else {
                        setState(0, menuItems.length);
                    }
                }
                break;
            case GameScreen.CMD_BACK:
                // Back in the menu opens the quit prompt; back in the prompt cancels it.
                if (menuState == 0) {
                    setState(2, 2);
                } else if (menuState == 2) {
                    setState(0, menuItems.length);
                }
                break;
            default:
                // Unhandled commands return before refresh, so they cause no repaint.
                return;
        }
        refresh();
    }

    public void paint(Graphics g) {
        g.setColor(GameData.colorWhite);
        switch (menuState) {
            case 0:
                g.drawImage(game.tileImage, 0, 0, Graphics.LEFT |
                        Graphics.TOP);
                g.drawImage(game.mapImage, 0, game.maxY,
                        Graphics.LEFT | Graphics.TOP);
                g.drawImage(game.bgImage, game.maxX, game.maxBottom,
                        Graphics.LEFT | Graphics.TOP);
                UiHelper.drawMenuScreen(g, menuItems, selectedIndex);
                break;
            case 2:
                UiHelper.drawInfoPanel(g, GameData.npcImage, "真的要退出游戏吗？");
                UiHelper.drawVerticalList(g, GameData.buttonLabels,
                        selectedIndex);
                break;
        }
        // The header texts are drawn after either layout so that they stay on top of it.
        drawOutlinedText(g, game.cityName,
                20, 3);
        drawOutlinedText(g, GameData.countryNames[game.country],
                20, 16);
        // The text width is subtracted so that the string ends at x 172 and is right-aligned
        // there.
        drawOutlinedText(g,
                GameData.prefixNames[game.language],
                172 - g.getFont().stringWidth(GameData.prefixNames[game.language]), 3);
        drawOutlinedText(g,
                GameData.regionNames[game.regionId],
                172 - g.getFont().stringWidth(GameData.regionNames[game.regionId]), 16);
    }

    /**
     * Draws black copies shifted one pixel right and one pixel down, then the white text on top,
     * so the text stays readable over the images; white is left as the current color.
     */
    private void drawOutlinedText(Graphics g, String text, int x,
                                  int y) {
        g.setColor(0);
        g.drawString(text, x + 1, y,
                Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1,
                Graphics.LEFT | Graphics.TOP);
        g.setColor(GameData.colorWhite);
        g.drawString(text, x, y,
                Graphics.LEFT | Graphics.TOP);
    }

    private void setState(int state, int count) {
        menuState = state;
        selectedIndex = 0;
        itemCount = count;
    }
}
