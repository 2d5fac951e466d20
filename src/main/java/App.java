/*
 * Runs a MIDP application that keeps a stored list of picture addresses in categories, loads a
 * chosen picture through a Downloader into an ImageCanvas, and registers the user with a server.
 * App is the listener for every screen: commandAction dispatches on the displayable and the
 * command, rebuilds lists and forms, and calls loader.start with a URL and a mode (0 picture, 1
 * registration, 3 id lookup). handleResult takes a success flag, reads the loader's mode, data and
 * error, and branches on the same modes. Texts, icons, commands, the result list and the message
 * form are static fields filled by startApp. loadTexts must run before any command or screen is
 * built, because every label comes from getText. The static instance field lets static helpers
 * such as showMessage reach the display.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet implements CommandListener {

    /**
     * UI strings by text index 0..59, filled by loadTexts and read through getText.
     */
    public static String[] menuTexts = new String[60];
    /**
     * Labels and icons are parallel arrays: slot N holds the label and the icon for category
     * "c=N", and loadTexts fills the labels from text indices 60..111.
     */
    public static String[] categoryLabels = new String[52];
    public static Image[] categoryIcons = new Image[52];
    /**
     * platformName must stay declared before platformCode: static initializers run in text order,
     * so detectPlatform's assignment comes after this null initializer; swapping the two lines
     * would reset the name to null.
     */
    public static String platformName = null;
    public static String platformCode = detectPlatform();
    public static Image categoryStrip = null;
    public static Image buttonIcons = null;
    /**
     * Key string handed to StoreUtil.cropFrame together with a three-letter key to pick an icon
     * out of buttonIcons.
     */
    public String iconKeys = "wrdoptinfexifavfld";
    public static String codeList = "andantatiargarmaruausavsbelbracanchechicrocubdenegyespestfinfragbrgergrehunislindinzirnirlizritajaplatmalmltmexmonnedneznorphipolporrusscosweturukrusawrlzoo";

    /**
     * Set by the constructor and cleared by exit; static helpers such as showMessage reach the
     * display through it.
     */
    public static App instance;
    public Display display = Display.getDisplay(this);
    /**
     * Maps an entry id to the address the server returned for it, so each id is requested at most
     * once while the MIDlet runs.
     */
    public Hashtable idCache = new Hashtable();

    public ImageCanvas mainScreen = null;

    public Downloader loader = null;

    public List mainMenu = null;
    /**
     * Action codes parallel to the mainMenu entries, looked up by selected index in commandAction.
     */
    public String[] menuCodes = null;

    public List webcamList = null;
    /**
     * Category number as text for each webcamList row; rows 0 and 1 are the fixed back and
     * favourites entries and stay null.
     */
    public String[] categoryIndices = null;

    public static List resultList = null;
    /**
     * Id and attribute string of each result entry; resultList position p maps to index p - 1,
     * because entry 0 is the back item.
     */
    public String[] itemKeys = null;
    public String[] itemValues = null;
    /**
     * Source of the current resultList as set by buildResultList: 0 category, 1 favourites, 2
     * search.
     */
    public static int listMode;

    public static Form messageForm = null;
    /**
     * Screen shown when OK is pressed on messageForm or on optionsForm.
     */
    public static Displayable returnScreen = null;

    public static Form loginForm = null;
    public TextField loginField = null;
    public TextField passwordField = null;
    public TextField emailField = null;
    public String login = null;
    /**
     * Credentials come from the record store or the login form and are sent URL-encoded with every
     * server request.
     */
    public String password = null;

    public Alert deleteAlert = null;
    /**
     * Id whose address is being fetched in mode 3; handleResult stores the reply under this key in
     * idCache.
     */
    public String pendingId = null;

    public static Command okCommand = null;
    public static Command addCommand = null;
    public static Command deleteCommand = null;
    public static Command editCommand = null;
    public static Command backCommand = null;
    public static Command cancelCommand = null;
    public static Command helpCommand = null;
    public static Command stopCommand = null;
    public static Command refreshCommand = null;
    public static Command startCommand = null;
    public static Command connectCommand = null;
    public static Command findCommand = null;
    public static Command optionsCommand = null;
    public static Command favouriteCommand = null;
    public static Command saveCommand = null;
    public static Command nextCommand = null;
    public static Command previousCommand = null;
    public static Command infoCommand = null;
    public static Command extraCommand = null;
    public static Command exitCommand = null;

    public Form cameraForm = new Form("");
    public TextField addressField = null;
    public TextField titleField = null;
    public ChoiceGroup categoryGroup = null;
    /**
     * 0 while cameraForm adds a new entry, 1 while it edits the selected result entry.
     */
    public int cameraFormMode = 0;

    public Form optionsForm;
    public ChoiceGroup optionsGroup = null;
    public TextField intervalField = null;
    /**
     * Holds at most one pending auto refresh; handleResult cancels the old timer before it arms a
     * new one.
     */
    public Timer refreshTimer = null;

    public App() {
        instance = this;
    }

    /**
     * The order of steps matters here. The canvas and loader are created first, so the loader can
     * be linked to both. Texts load before any command or screen, because their labels come from
     * getText. messageForm exists before showMessage is first called at the end.
     */
    public void startApp() {
        mainScreen = new ImageCanvas(0);
        display.setCurrent(mainScreen);

        loader = new Downloader();
        loader.canvas = mainScreen;
        loader.app = this;

        loadTexts("txt_eng.ini");
        categoryStrip = StoreUtil.loadImage("11.png");
        buttonIcons = StoreUtil.loadImage("16.png");
        // Cuts one icon per category index out of the strip through cropRow with 16 and 11, so
        // categoryIcons[i] belongs to categoryLabels[i].
        for (int i = 0; i < categoryIcons.length; ++i) {
            categoryIcons[i] = StoreUtil.cropRow(categoryStrip, i, 16, 11);
        }

        // Every command has type ITEM and priority 1, so commandAction tells them apart only by
        // identity; labels come from fixed text indices.
        okCommand = new Command(getText(14), Command.ITEM, 1);
        addCommand = new Command(getText(15), Command.ITEM, 1);
        deleteCommand = new Command(getText(16), Command.ITEM, 1);
        editCommand = new Command(getText(17), Command.ITEM, 1);
        backCommand = new Command(getText(18), Command.ITEM, 1);
        cancelCommand = new Command(getText(19), Command.ITEM, 1);
        helpCommand = new Command(getText(20), Command.ITEM, 1);
        stopCommand = new Command(getText(21), Command.ITEM, 1);
        refreshCommand = new Command(getText(22), Command.ITEM, 1);
        startCommand = new Command(getText(23), Command.ITEM, 1);
        connectCommand = new Command(getText(24), Command.ITEM, 1);
        findCommand = new Command(getText(2), Command.ITEM, 1);
        optionsCommand = new Command(getText(3), Command.ITEM, 1);
        favouriteCommand = new Command(getText(25), Command.ITEM, 1);
        saveCommand = new Command(getText(26), Command.ITEM, 1);
        nextCommand = new Command(getText(27), Command.ITEM, 1);
        previousCommand = new Command(getText(28), Command.ITEM, 1);
        infoCommand = new Command(getText(29), Command.ITEM, 1);
        extraCommand = new Command(getText(50), Command.ITEM, 1);
        exitCommand = new Command(getText(5), Command.ITEM, 1);

        // The bundled webcams.txt is imported only when no "camlist" record exists yet.
        if (null == StoreUtil.readRecord("camlist")) {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("webcams.txt"));
            CameraList.importList(dis);
        }

        messageForm = new Form("");
        messageForm.addCommand(okCommand);
        messageForm.setCommandListener(this);

        buildMainMenu();
        buildOptionsForm();

        // If javax.microedition.io.Connection can be loaded, ImageCanvas.hasExtraCommand is set;
        // otherwise the exception is swallowed and the flag keeps its value.
        try {
            Class.forName("javax.microedition.io.Connection");
            ImageCanvas.hasExtraCommand = true;
        } catch (ClassNotFoundException e) {
        }

        deleteAlert = new Alert("Delete Record");
        deleteAlert.setTimeout(Alert.FOREVER);
        deleteAlert.addCommand(okCommand);
        deleteAlert.addCommand(cancelCommand);
        deleteAlert.setCommandListener(this);

        // Stored credentials are read back as bytes and decoded with the platform default
        // encoding.
        byte[] bl = StoreUtil.readRecord("login");
        if (null != bl) {
            login = new String(bl);
        }
        byte[] bp = StoreUtil.readRecord("passw");
        if (null != bp) {
            password = new String(bp);
        }

        // no stored credentials yet: ask the user to register first
        if (null == login && null == password) {
            buildLoginForm(true, getText(33));
            showMessage(getText(40),
                    getText(41) + '\n' + getText(42),
                    loginForm);
        } else {
            // A single stored value, login or password, is enough to skip registration and open
            // the main menu.
            display.setCurrent(mainMenu);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Calls destroyApp before notifyDestroyed, as the MIDlet lifecycle expects, then clears
     * instance so static helpers no longer reach this MIDlet.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Rebuilt from CameraList.loadAll on each call. Entry 0 leads back, entry 1 opens favourites,
     * and list items from index 2 onward follow, so list position i corresponds to cams[i] and to
     * categoryIndices[i].
     */
    public final void buildWebcamList() {
        webcamList = new List(getText(45), Choice.IMPLICIT);
        CameraList[] cams = CameraList.loadAll();
        int index, n = cams.length;
        categoryIndices = new String[n];
        webcamList.append(getText(51), StoreUtil.cropFrame(buttonIcons, iconKeys, "fld", 16, 16));
        webcamList.append(getText(1), StoreUtil.cropFrame(buttonIcons, iconKeys, "fvr", 16, 16));
        for (int i = 2; i < n; ++i) {
            CameraList cl = cams[i];
            // The "c" attribute must parse as an integer from 0 to 51 to index categoryIcons.
            index = Integer.parseInt(StoreUtil.getAttribute(cl.attrs, "c"));
            webcamList.append(cl.title + " (" + cl.id + ")", categoryIcons[index]);
            categoryIndices[i] = index + "";
        }
        webcamList.addCommand(okCommand);
        webcamList.addCommand(addCommand);
        webcamList.addCommand(findCommand);
        webcamList.addCommand(backCommand);
        webcamList.setCommandListener(this);
    }

    /**
     * Fills resultList with the entries picked by source (0 category given by data, 1 favourites,
     * 2 search) behind a leading back entry, recording each id and attribute string at index
     * position - 1.
     */
    public final void buildResultList(int source, String title, String data) {
        resultList = new List(title, Choice.IMPLICIT);
        listMode = source;
        Vector vc = null;
        if (source == 0) {
            vc = CameraList.findByCategory(data);
        } else if (source == 1) {
            vc = CameraList.findFavourites();
        } else if (source == 2) {
            vc = CameraList.search();
        }

        int index, n = vc.size();
        itemKeys = new String[n];
        itemValues = new String[n];
        resultList.append(getText(51), StoreUtil.cropFrame(buttonIcons, iconKeys, "fld", 16, 16));
        for (int i = 0; i < n; ++i) {
            CameraList cl = (CameraList) vc.elementAt(i);
            index = Integer.parseInt(StoreUtil.getAttribute(cl.attrs, "c"));
            resultList.append(cl.title, categoryIcons[index]);
            itemKeys[i] = cl.id;
            itemValues[i] = cl.attrs;
        }

        resultList.addCommand(okCommand);
        // Add and favourite are offered only in a category list, source 0.
        if (0 == source) {
            resultList.addCommand(addCommand);
        }
        resultList.addCommand(editCommand);
        resultList.addCommand(deleteCommand);
        resultList.addCommand(findCommand);
        if (0 == source) {
            resultList.addCommand(favouriteCommand);
        }
        resultList.addCommand(backCommand);
        resultList.setCommandListener(this);
    }

    /**
     * One form serves both adding and editing: its fields and choice group are created on the
     * first call only, then cleared and refilled each time. The category argument selects index i
     * only when it equals "c=" + i exactly, so "c=7" selects 7, while any other value, such as "no
     * find", keeps the previous selection.
     */
    public final void buildCameraForm(String title, String category, String address, String cameraTitle) {
        final int n = categoryLabels.length;
        if (null == categoryGroup) {
            categoryGroup = new ChoiceGroup(getText(46), Choice.POPUP, categoryLabels, categoryIcons);
            addressField = new TextField(getText(35), "", 200, TextField.ANY);
            titleField = new TextField(getText(36), "", 200, TextField.ANY);
            cameraForm.addCommand(okCommand);
            cameraForm.addCommand(cancelCommand);
            cameraForm.setCommandListener(this);
        }
        for (int i = 0; i < n; ++i) {
            if (("c=" + i).equals(category)) {
                categoryGroup.setSelectedIndex(i, true);
                break;
            }
        }
        cameraForm.setTitle(title);
        // Clearing before appending stops the shared form from collecting duplicate items across
        // calls.
        cameraForm.deleteAll();
        addressField.setString("");
        titleField.setString("");
        // addresses starting with a digit (server ids) are not shown for editing
        boolean addAddress = true;
        if (null != address) {
            // An address such as "42" leaves the address field off the form, while an address
            // starting with a letter is shown prefilled for editing.
            char c = address.charAt(0);
            if ('0' <= c && '9' >= c) {
                addAddress = false;
            } else {
                addressField.setString(address);
            }
        }
        if (addAddress) {
            cameraForm.append(addressField);
        }
        if (null != cameraTitle) {
            titleField.setString(cameraTitle);
        }
        cameraForm.append(titleField);
        cameraForm.append(categoryGroup);
    }

    /**
     * A single check box turns auto refresh on, and a numeric field, default "15", holds the
     * interval in seconds; handleResult reads both after each picture loads.
     */
    public final void buildOptionsForm() {
        optionsForm = new Form(getText(3));
        optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{getText(9)}, null);
        optionsForm.append(optionsGroup);
        intervalField = new TextField(getText(10), "15", 600, TextField.NUMERIC);
        optionsForm.append(intervalField);
        optionsForm.addCommand(okCommand);
        optionsForm.setCommandListener(this);
    }

    /**
     * Titles and codes are parallel arrays; icon i is row i of buttonIcons, so the four entries
     * use its first four rows.
     */
    public final void buildMainMenu() {
        mainMenu = new List(getText(6), Choice.IMPLICIT);
        String[] title = {getText(0), getText(3), getText(4), getText(5)};
        String[] code = {"wrl", "opt", "abt", "exi"};
        for (int i = 0; i < title.length; ++i) {
            mainMenu.append(title[i], StoreUtil.cropRow(buttonIcons, i, 16, 16));
        }
        menuCodes = code;
        mainMenu.addCommand(okCommand);
        mainMenu.setCommandListener(this);
    }

    /**
     * With create true, builds a new registration form and returns it. With false, drops the form
     * and its fields and returns null, which handleResult does once the server accepts the
     * registration.
     */
    public final Displayable buildLoginForm(boolean create, String title) {
        if (create) {
            loginForm = new Form(title);
            loginField = new TextField(getText(31), "", 25, TextField.ANY);
            loginForm.append(loginField);
            passwordField = new TextField(getText(32), "", 25, TextField.ANY);
            loginForm.append(passwordField);
            emailField = new TextField(getText(7), "", 25, TextField.ANY);
            loginForm.append(emailField);
            loginForm.addCommand(okCommand);
            loginForm.setCommandListener(this);
            return loginForm;
        } else {
            loginForm = null;
            loginField = null;
            passwordField = null;
            emailField = null;
            return loginForm;
        }
    }

    /**
     * Reuses the one shared messageForm, so a new message replaces the previous text and its
     * return screen; OK on the form goes back to return_.
     */
    public static void showMessage(String title, String message, Displayable return_) {
        messageForm.deleteAll();
        messageForm.setTitle(title);
        messageForm.append(message);
        returnScreen = return_;
        instance.display.setCurrent(messageForm);
    }

    /**
     * Reads bytes up to '\n' or end of stream and drops every byte below space, so a '\r' before
     * the newline disappears; each byte becomes one char. Returns null at end of stream with
     * nothing read, or on a read error; an empty line comes back as "".
     */
    public static String readLine(DataInputStream dis) {
        int ch;
        StringBuffer sb = new StringBuffer();
        try {
            while ((ch = dis.read()) != '\n' && ch != -1) {
                if (ch >= ' ') {
                    sb.append((char) ch);
                }
            }
            if (-1 == ch && 0 == sb.length()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Blank lines, lines starting with ';' or '#', and lines without '=' are skipped. A later line
     * with the same index overwrites an earlier one, and indices never given stay null. A
     * non-numeric index, or one outside 0..111, throws out of loadTexts, since only IOException is
     * caught.
     */
    public final void loadTexts(String lang) {
        DataInputStream dis;
        // lines are "index=text": the first 60 are UI texts, the rest category labels
        String[] texts = new String[menuTexts.length + categoryLabels.length];
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(lang));
            String line;
            while (null != (line = readLine(dis))) {
                if ("".equals(line) || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                // Only the first '=' splits the line, so the text may itself contain '='; for
                // example "14=OK" stores "OK" at index 14.
                int p = line.indexOf("=");
                if (-1 != p) {
                    texts[Integer.parseInt(line.substring(0, p))] = line.substring(p + 1);
                }
            }
            dis.close();
        } catch (IOException e) {
        }

        for (int i = 0; i < menuTexts.length; ++i) {
            menuTexts[i] = texts[i];
        }

        // Shifts indices down by 60: text index 60 becomes categoryLabels[0] and 111 becomes
        // categoryLabels[51].
        for (int i = menuTexts.length; i < texts.length; ++i) {
            categoryLabels[i - menuTexts.length] = texts[i];
        }
    }

    /**
     * Returns null for any index outside 0..59, and also for an in-range index that the text file
     * never set.
     */
    public static String getText(int codeIndex) {
        if (0 <= codeIndex && codeIndex < menuTexts.length) {
            return menuTexts[codeIndex];
        } else {
            return null;
        }
    }

    /**
     * True when the named class can be loaded, false when Class.forName throws
     * ClassNotFoundException.
     */
    public static boolean classExists(String name) {
        boolean success = false;
        try {
            Class.forName(name);
            success = true;
        } catch (ClassNotFoundException e) {
            success = false;
        }
        return success;
    }

    /**
     * A missing property gives null, and any exception from System.getProperty is also turned into
     * null.
     */
    public static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs during class initialization through platformCode. The lowercased platform string is
     * tested first, in the order shown, and the first match wins; a null property becomes "",
     * which matches none of these tests and falls through to the class probes, ending in
     * "UNKNOWN".
     */
    public static String detectPlatform() {
        platformName = getSystemProperty("microedition.platform");
        String pname = (null != platformName) ? platformName.toLowerCase().trim() : "";

        if (pname.endsWith("javasdk") || pname.endsWith("wtk")) {
            return "EMULATOR";
        }

        if (pname.indexOf("nokia") != -1) {
            return "NOKIA";
        }

        if (pname.indexOf("sagem") != -1) {
            return "SAGEM";
        }

        if (pname.startsWith("sonyericsson")) {
            return "SONYERIC";
        }

        // vendors without a telling platform string are recognised by their API classes
        if (classExists("com.siemens.mp.lcdui.Image")) {
            return "SIEMENS";
        }

        if (classExists("com.motorola.phonebook.PhoneBookRecord")
                || classExists("com.motorola.phonebook.PhoneBookRecord")
                || classExists("com.motorola.Dialer")
                || classExists("com.motorola.phone.Dialer")
                || classExists("com.motorola.graphics.j3d.Light")
                || classExists("com.motorola.lwt.ComponentScreen")
                || classExists("com.motorola.game.GameScreen")
                || classExists("com.motorola.funlight.FunLight")
                || classExists("com.motorola.multimedia.Lighting")
                || classExists("com.motorola.io.ConnectorEvent")
                || classExists("com.motorola.extensions.ScalableJPGImage")) {
            return "MOTOROLA";
        }

        if (classExists("com.samsung.util.AudioClip")
                || classExists("com.samsung.util.LCDLight")
                || classExists("com.samsung.util.SM")
                || classExists("com.samsung.util.SMS")
                || classExists("com.samsung.util.Vibration")) {
            return "SAMSUNG";
        }

        return "UNKNOWN";
    }

    /**
     * Acts only while Downloader.worker is set. Mode 3 resolves an id and then starts loading the
     * address in mode 0. Mode 0 shows a picture and arms auto refresh. Mode 1 handles the
     * registration reply. On failure, loader.error is shown with a return to the result list or
     * the login form.
     */
    public final void handleResult(boolean status) {
        if (null != Downloader.worker) {
            int type = loader.mode;
            String error = loader.error;

            if (type == 3) {
                if (status) {
                    // The trimmed reply is the address for pendingId; caching it lets a later
                    // selection of the same entry skip the request.
                    String code = new String(Downloader.data).trim();
                    idCache.put(pendingId, code);
                    loader.start(code, 0);
                    return;
                }
                showMessage(getText(34), error, resultList);
            } else if (type == 0) {
                if (status) {
                    mainScreen.setImage(Downloader.data);
                    // auto refresh: reload the shown picture after the interval, while it is still shown
                    if (null != refreshTimer) {
                        refreshTimer.cancel();
                    }
                    String interval = intervalField.getString();
                    // An empty interval becomes 0, which leaves refresh off; "15" schedules one
                    // reload 15000 ms later.
                    int seconds = "".equals(interval) ? 0 : Integer.parseInt(interval);
                    if (optionsGroup.isSelected(0) && 0 < seconds) {
                        refreshTimer = new Timer();
                        // The task fires once; further refreshes need this branch to run again
                        // after each reload.
                        refreshTimer.schedule(new TimerTask() {
                            public void run() {
                                // This runs on the timer thread, so the reload is skipped when the
                                // user has left the canvas or its mode is no longer 2.
                                if (display.getCurrent() == mainScreen && 2 == ImageCanvas.mode) {
                                    loader.start(loader.url, 0);
                                }
                            }
                        }, 1000L * seconds);
                    }
                } else {
                    showMessage(getText(34), error, resultList);
                }
            } else if (type == 1) {
                if (status) {
                    // registration reply: leading '1' means accepted, the rest is a message
                    String response = new String(Downloader.data).trim();
                    // For example "1Welcome" is accepted with the message "Welcome"; any other
                    // first character is a refusal whose remaining text is shown.
                    boolean accept = (response.charAt(0) == '1');
                    String result = response.substring(1);
                    if (accept) {
                        // Credentials are written to the record store only after the server
                        // accepts them.
                        StoreUtil.writeRecord("login", login.getBytes());
                        StoreUtil.writeRecord("passw", password.getBytes());
                        if (!result.equals("")) {
                            showMessage(getText(37), result, mainMenu);
                        } else {
                            display.setCurrent(mainMenu);
                        }
                        buildLoginForm(false, null);
                    } else {
                        showMessage(getText(37), result, loginForm);
                    }
                } else {
                    showMessage(getText(34), error, loginForm);
                }
            }
        }
    }

    /**
     * Checks a trimmed, lowercased copy of s: it must have at least minimum characters, each a
     * letter, digit, '_' or '.'. Uppercase passes because of the lowercasing. For example "Ab_1"
     * with minimum 3 becomes "ab_1" and is valid, "ab" fails on length, and "a-b" fails on '-'.
     */
    public static boolean isValidLogin(String s, int minimum) {
        if (null == s) {
            return false;
        }
        s = s.trim();
        s = s.toLowerCase();
        if (minimum > s.length()) {
            return false;
        }
        char p;
        for (int i = s.length() - 1; i >= 0; --i) {
            p = s.charAt(i);
            if ((p >= 'a' && p <= 'z') || (p >= '0' && p <= '9') || p == '_' || p == '.') {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String email) {
        int n;
        if (null == email) {
            return false;
        }
        n = email.length();
        int arobase = -1;
        int point = -1;
        int count = 0;
        for (int i = 0; i < n; ++i) {
            if ('@' == email.charAt(i)) {
                ++count;
                arobase = i;
            } else if ('.' == email.charAt(i)) {
                point = i;
            }
        }
        if (1 != count || arobase >= point || n <= 6 || (point != n - 3 && point != n - 4)) {
            return false;
        }
        return true;
    }

    /**
     * Finds which displayable fired, compares the command, acts and returns. Any combination not
     * handled falls through to the end, which shows a generic message and returns to the current
     * screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        String cl = command.getLabel();
        // A command with an empty label is treated exactly as okCommand.
        if (cl.equals("")) {
            command = okCommand;
        }

        if (displayable.equals(mainMenu)) {
            if (command.equals(okCommand)) {
                int position = mainMenu.getSelectedIndex();
                cl = menuCodes[position];
                if (cl.equals("wrl")) {
                    buildWebcamList();
                    display.setCurrent(webcamList);
                    return;
                } else if (cl.equals("opt")) {
                    returnScreen = mainMenu;
                    display.setCurrent(optionsForm);
                    return;
                } else if (cl.equals("abt")) {
                    showMessage(getText(4), "MobiGlaz v.1.2 \n"
                            + "(C) Pavel Sorokin.\n"
                            + "Russia, Moscow 2006\n"
                            + "Last version of this product you can find at\n"
                            + "www.camviewer.example", mainMenu);
                    return;
                } else if (cl.equals("exi")) {
                    exit();
                    return;
                }
            }
        } else if (displayable.equals(webcamList)) {
            int position = webcamList.getSelectedIndex();
            // Entry 0 of webcamList is the back entry, so OK on it works like Back.
            if (command.equals(backCommand)
                    || (command.equals(okCommand) && 0 == position)) {
                display.setCurrent(mainMenu);
                return;
            } else if (command.equals(addCommand)) {
                buildCameraForm(getText(48), "no find", null, null);
                cameraFormMode = 0;
                display.setCurrent(cameraForm);
                return;
            } else if (command.equals(okCommand)) {
                // the second entry is the favourites list
                if (1 == position) {
                    buildResultList(1, getText(1), null);
                } else {
                    buildResultList(0, getText(45), categoryIndices[position]);
                }
                display.setCurrent(resultList);
                return;
            } else if (command.equals(findCommand)) {
                System.out.println("SEARCH");
            }
        } else if (displayable.equals(resultList)) {
            int position = resultList.getSelectedIndex();
            if (command.equals(backCommand)) {
                display.setCurrent(mainMenu);
                return;
            } else if (command.equals(addCommand)) {
                buildCameraForm(getText(48), "no find", null, null);
                cameraFormMode = 0;
                display.setCurrent(cameraForm);
                return;
            } else if (command.equals(editCommand)) {
                if (0 != position) {
                    // The back entry cannot be edited. The attribute string is passed as the
                    // category, so a category is preselected only when the attributes are exactly
                    // "c=N".
                    String id = itemKeys[position - 1];
                    String title = resultList.getString(position);
                    String attrs = itemValues[position - 1];
                    buildCameraForm(getText(49), attrs, id, title);
                    cameraFormMode = 1;
                    display.setCurrent(cameraForm);
                    return;
                }
            } else if (command.equals(deleteCommand)) {
                // Only asks for confirmation here; the record changes when OK is pressed on
                // deleteAlert, which reads the selected index again.
                if (0 != position) {
                    String title = resultList.getString(position) + "\n" + getText(47);
                    deleteAlert.setString(title);
                    display.setCurrent(deleteAlert);
                }
                return;
            } else if (command.equals(okCommand)) {
                if (0 == position) {
                    display.setCurrent(webcamList);
                } else {
                    // an entry is a direct URL, "name=URL", or an id resolved by the server
                    String r = itemKeys[position - 1];
                    if (r.startsWith("http://")) {
                        loader.start(r, 0);
                    } else {
                        // For "name=address" everything after the first '=' is loaded as the
                        // address.
                        int q = r.indexOf("=");
                        if (-1 == q) {
                            String res = (String) idCache.get(r);
                            if (null != res) {
                                loader.start(res, 0);
                            } else {
                                pendingId = r;
                                // Login, app version, password and id go into the query, encoded
                                // by StoreUtil.encode; mode 3 makes handleResult treat the reply
                                // as the address.
                                r = "http://www.camserver.example:80/mg/getid.php?login=" + StoreUtil.encode(login)
                                        + "&version=" + getAppProperty("MIDlet-Version")
                                        + "&passw=" + StoreUtil.encode(password)
                                        + "&id=" + StoreUtil.encode(r);
                                loader.start(r, 3);
                            }
                        } else {
                            loader.start(r.substring(q + 1), 0);
                        }
                    }
                }
                return;
            } else if (command.equals(favouriteCommand)) {
                if (0 != position) {
                    String key = itemKeys[position - 1];
                    String title = resultList.getString(position);
                    // If addFavourite returns true, the top list is rebuilt; if false, a message
                    // with a different title is shown instead.
                    if (CameraList.addFavourite(key)) {
                        showMessage(getText(54), getText(11) + '\n' + title + '\n' + getText(12), resultList);
                        buildWebcamList();
                    } else {
                        showMessage(getText(37), getText(13) + '\n' + title + '\n' + getText(53), resultList);
                    }
                    return;
                }
            }
        } else if (displayable.equals(mainScreen)) {
            // Clearing Downloader.worker makes handleResult do nothing when it is next called; the
            // screen shown next depends on the mode that was loading.
            if (command.equals(stopCommand)) {
                int type = loader.mode;
                Downloader.worker = null;
                if (type == 0) {
                    if (null != ImageCanvas.photo) {
                        mainScreen.setMode(2);
                    } else {
                        display.setCurrent(resultList);
                    }
                } else if (type == 1) {
                    display.setCurrent(loginForm);
                } else if (type == 3) {
                    display.setCurrent(resultList);
                }
                return;
            } else if (command.equals(backCommand)) {
                display.setCurrent(resultList);
                return;
            } else if (command.equals(refreshCommand)) {
                loader.start(loader.url, 0);
                return;
            } else if (command.equals(nextCommand) || command.equals(previousCommand)) {
                // Moves the selection one step and reuses the OK path. The bounds keep it off the
                // back entry, so with 5 entries only positions 1..4 can be reached.
                int position = resultList.getSelectedIndex() + (command.equals(nextCommand) ? 1 : -1);
                if (0 < position && position < resultList.size()) {
                    resultList.setSelectedIndex(position, true);
                    commandAction(okCommand, resultList);
                }
                return;
            } else if (command.equals(infoCommand)) {
                // Shows the current address, the image size in pixels and the byte count received.
                showMessage(getText(29), loader.url + '\n' + ImageCanvas.imageWidth + " x " + ImageCanvas.imageHeight
                        + '\n' + Downloader.received + " bytes", mainScreen);
                return;
            } else if (command.equals(exitCommand)) {
                exit();
                return;
            }
        } else if (displayable.equals(cameraForm)) {
            if (command.equals(okCommand)) {
                String address = addressField.getString();
                String title = titleField.getString();
                int n = categoryGroup.getSelectedIndex();
                // "wrl" is stored as the category when nothing is selected in the choice group.
                String category = "wrl";
                if (-1 != n) {
                    category = "c=" + n;
                }
                if (0 == cameraFormMode) {
                    CameraList.appendEntry(address, title, category);
                    buildWebcamList();
                    display.setCurrent(webcamList);
                    return;
                }
                // the address field is empty or not shown: the id stays as it was
                String id = itemKeys[resultList.getSelectedIndex() - 1];
                // replaceEntry takes address, title and category in that order; edit mode works on
                // the entry selected in resultList, at index position - 1.
                CameraList.replaceEntry(id, new String[]{"".equals(address) ? id : address, title, category});
                buildWebcamList();
            }
            display.setCurrent(webcamList);
            return;
        } else if (displayable.equals(messageForm)) {
            // returnScreen was set either by showMessage or by the options entry in the main menu.
            display.setCurrent(returnScreen);
            return;
        } else if (displayable.equals(deleteAlert)) {
            if (command.equals(okCommand)) {
                int position = resultList.getSelectedIndex();
                // Passes null as the replacement for the selected entry's id; position - 1 again
                // skips the back entry.
                CameraList.replaceEntry(itemKeys[position - 1], null);
                buildWebcamList();
            }
            display.setCurrent(webcamList);
            return;
        } else if (displayable.equals(optionsForm)) {
            display.setCurrent(returnScreen);
            return;
        } else if (displayable.equals(loginForm)) {
            if (command.equals(okCommand)) {
                login = loginField.getString();
                password = passwordField.getString();
                String email = emailField.getString();
                // The login needs at least 3 characters and the password 6. Only then is the
                // registration sent, with the platform name, the detected platform code, screen
                // size and free memory.
                if (isValidLogin(login, 3) && isValidLogin(password, 6) && isValidEmail(email)) {
                    String url = "http://www.camserver.example:80/mg/reg.php?login=" + StoreUtil.encode(login)
                            + "&passw=" + StoreUtil.encode(password) + "&email=" + StoreUtil.encode(email)
                            + "&version=" + getAppProperty("MIDlet-Version")
                            + "&platform=" + platformName + "&myp=" + platformCode
                            + "&w=" + ImageCanvas.screenWidth + "&h=" + ImageCanvas.screenHeight
                            + "&mem=" + Runtime.getRuntime().freeMemory();
                    loader.start(url, 1);
                } else {
                    showMessage(getText(37),
                            getText(38) + '\n' + getText(39) + '\n' + getText(8),
                            loginForm);
                }
            }
            return;
        }
        // Reached by any screen and command pair not handled above.
        showMessage(getText(37),
                getText(43) + '\n' + getText(44),
                display.getCurrent());
    }
}
