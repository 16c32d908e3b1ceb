/*
 * Collects an account or mobile number and a password, checks their format, saves them and passes
 * control to the owning screen to log in. getInstance keeps one live form, and commandAction
 * clears it after either command, so the next call builds a fresh form filled from the saved
 * values. Both strings go into GameData before owner.onKey(-55), which reads them from there.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form implements CommandListener {
	private final TextField userIdField;
	private final TextField passwordField;
	private final StringItem messageItem;
	private final Command loginCommand;
	private final Command cancelCommand;
	private final Screen owner;
	public static LoginForm instance;

	private LoginForm(Screen owner) {
		super("海神");
		this.owner = owner;
		userIdField = new TextField("注册请填手机号，登录可填手机号或邦号:", "", 11,
				TextField.ANY);
		append(userIdField);
		passwordField = new TextField("密码(新玩家自由填写，6到8位字母或数字):", "", 16,
				TextField.ANY);
		append(passwordField);
		messageItem = new StringItem("", "");
		append(messageItem);
		append("发ZH到5550100000找回邦号密码，该服务免费。"); 
		append(GameData.notice);
		loginCommand = new Command("登录/注册", Command.OK, 1);
		addCommand(loginCommand);
		cancelCommand = new Command("取消", Command.CANCEL, 2);
		addCommand(cancelCommand);
		setCommandListener(this);
		// Saved values fill the fields in advance; any exception while loading leaves them empty.
		try {
			userIdField.setString(UiHelper.loadString("userid"));
			passwordField.setString(UiHelper.loadString("passwd"));
		} catch (Exception ignored) {
		}
	}

	/**
	 * The owner argument only counts when no form is alive; an existing form keeps its first
	 * owner.
	 */
	public static LoginForm getInstance(Screen owner) {
		if (instance == null) {
			instance = new LoginForm(owner);
		}
		return instance;
	}

	public void commandAction(Command cmd, Displayable screen) {
		if (cmd == loginCommand) {
			String userId = userIdField.getString();
			try {
				// The parse only rejects non-numeric input; an empty field also fails here.
				Long.parseLong(userId);
			} catch (NumberFormatException nfe) {
				messageItem.setText("手机号或邦号必须是数字");
				return;
			}
			// 6-8 digit account numbers or 11-digit mobile numbers starting with 13 or 159
			if (userId.length() <= 5 || userId.length() >= 9) {
				// Example: "15912345678" passes, "15012345678" is rejected, and a 7-character
				// number never reaches this check.
				if (userId.length() != 11
						|| (!userId.substring(0, 2).equals("13") && !userId
								.substring(0, 3).equals("159"))) {
					messageItem.setText("邦号或手机号错误，请重填");
					return;
				}
			}
			String password = passwordField.getString();
			if (password.length() <= 5) {
				// Pads the password with zeros to six characters ("abc" becomes "abc000") but
				// still stops, so the user must press login again.
				passwordField.setString(password
						+ "000000".substring(password.length()));
				messageItem.setText("密码太短");
				return;
			}
			GameData.userId = userId;
			GameData.password = password;
			UiHelper.saveString("userid", userIdField.getString());
			UiHelper.saveString("passwd", passwordField.getString());
			_MIDlet.showScreen(_MIDlet.instance.canvas);
			// A missing userProxy flag marks a first run; handleLoginResponse saves the flag
			// afterwards, so later logins take the first branch.
			if (UiHelper.loadBytes("userProxy") != null) {
				GameData.useLocalServer =  UiHelper.loadBoolean("userProxy");
			} else {
				GameData.useLocalServer = true;
				GameData.newUser = true;
			}
			// key code -55 makes the owner send the login request
			owner.onKey(-55);
		} else {
			_MIDlet.showScreen(_MIDlet.instance.canvas);
		}
		instance = null;
	}
}
