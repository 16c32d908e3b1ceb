import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Role creation form: job, race, gender and nickname, which MenuScreen sends as request 111.
 * Either command returns to the canvas and drops the instance; only OK tells the owner, with key
 * code -57.
 */
public class ServerForm extends Form implements CommandListener {
	// 职业
	public final ChoiceGroup jobChoice;
	// 种族
	public final ChoiceGroup raceChoice;
	// 性别
	public final ChoiceGroup genderChoice;
	// 昵称
	public final TextField nameField;
	private final Command okCommand;
	private final Command cancelCommand;
	private final Screen owner;
	public static ServerForm instance;

	private ServerForm(Screen owner) {
		super("角色创建");
		this.owner = owner;
		jobChoice = new ChoiceGroup("职业:", ChoiceGroup.EXCLUSIVE, GameData.jobNames, null);
		append(jobChoice);
		raceChoice = new ChoiceGroup("种族:", ChoiceGroup.EXCLUSIVE, GameData.nationalityNames, null);
		append(raceChoice);
		genderChoice = new ChoiceGroup("性别:", ChoiceGroup.EXCLUSIVE, GameData.genderNames, null);
		append(genderChoice);
		nameField = new TextField("昵称:", "", 8, TextField.ANY);
		append(nameField);
		okCommand = new Command(GameData.buttonLabels[0], Command.OK, 1);
		addCommand(okCommand);
		cancelCommand = new Command(GameData.buttonLabels[1], Command.CANCEL, 2);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public static ServerForm getInstance(Screen owner) {
		if (instance == null) {
			instance = new ServerForm(owner);
		}
		return instance;
	}

	public void commandAction(Command cmd, Displayable screen) {
		_MIDlet.showScreen(_MIDlet.instance.canvas);
		if (cmd == okCommand) {
			// key code -57 makes the owner send the role creation request
			owner.onKey(-57);
		}
		instance = null;
	}
}
