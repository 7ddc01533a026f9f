package com.melnovo.stub;

import com.melnovo.MelnovoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native engine (absent): its menu tree, its texts (LcString handles) and what
 * its leaves do. A leaf runs on the native thread. Adding a leaf's action is one line in ACTIONS.
 */
public final class Engine {

	/** The application, known from jniOnCreate on. */
	public static MelnovoApplication app;
	/** The language index that LcString chose. */
	public static int language;

	static final class Menu {
		long title;
		boolean autoSelect;
		final ArrayList<long[]> items = new ArrayList<long[]>(); // {text, icon, submenu}
	}

	private static final ArrayList<String[]> texts = new ArrayList<String[]>();
	private static final ArrayList<Menu> menus = new ArrayList<Menu>();
	private static final Map<Long, String> leaves = new HashMap<Long, String>();

	/** What a leaf does, by its text. A leaf without an entry does nothing. */
	public static final Map<String, Runnable> ACTIONS = new HashMap<String, Runnable>();

	/** Service handles that the service leaves ask the front end to serve. */
	public static final long LIVE_DATA = 0x5001, FAULT_CODES = 0x5002, TABLE_DATA = 0x5003, K5_TEST = 0x5004;

	public static final long root;

	static {
		root = menu("Diagnostics", false);
		long vehicle = submenu(root, "Vehicle", 1, false);
		leaf(vehicle, "Live data", 2);
		leaf(vehicle, "Fault codes", 3);
		leaf(vehicle, "Table data", 4);
		leaf(vehicle, "K5 test", 5);
		long dialogs = submenu(root, "Engine dialogs", 6, false);
		leaf(dialogs, "Message box", 7);
		leaf(dialogs, "Status message", 8);
		long values = submenu(dialogs, "Value entry", 9, false);
		for (String type : new String[] { "Integer", "Decimal", "Text", "Capitals", "Multiline",
				"Hex number", "Hex string", "List" })
			leaf(values, type, 0);
		leaf(dialogs, "Progress", 10);
		leaf(dialogs, "Wait cursor", 11);
		leaf(dialogs, "Open file", 12);
		leaf(dialogs, "Save file", 12);
		leaf(dialogs, "Utilities", 13);
		long adapter = submenu(root, "Adapter", 14, false);
		leaf(adapter, "Connect adapter", 15);
		leaf(adapter, "Adapter settings on/off", 16);
		// A menu of one item that the engine chooses at once.
		long quick = submenu(root, "Quick check", 17, true);
		long checks = submenu(quick, "Checks", 18, false);
		leaf(checks, "Battery", 19);
		leaf(checks, "Ignition", 20);

		// The root's texts in Russian (language 1) too, so that a language switch shows.
		russian(menuOf(root).title, "Диагностика");
		russian(menuOf(root).items.get(0)[0], "Автомобиль");

		ACTIONS.put("Message box", Engine::messageBoxes);
		ACTIONS.put("Status message", () -> app.nativeCb_messageBoxForStatus(-3));
		String[] types = { "Integer", "Decimal", "Text", "Capitals", "Multiline", "Hex number", "Hex string", "List" };
		int[] codes = { 0, 4, 1, 7, 3, 5, 6, 2 };
		for (int i = 0; i < types.length; i++) {
			final String type = types[i];
			final int code = codes[i];
			ACTIONS.put(type, () -> valueEntry(type, code));
		}
		ACTIONS.put("Progress", Engine::progress);
		ACTIONS.put("Wait cursor", () -> {
			app.nativeCb_beginWaitCursor();
			message("Working; the wait cursor shows until this box is closed.");
			app.nativeCb_endWaitCursor();
		});
		ACTIONS.put("Open file", () -> message("Open: " + app.nativeCb_getFileName(false, 1, "Reports\n*.sm2\nAll files\n*", null, "sm2")));
		ACTIONS.put("Save file", () -> message("Save: " + app.nativeCb_getFileName(true, 1, "Reports\n*.sm2", "new", "sm2")));
		ACTIONS.put("Utilities", Engine::utilities);
		ACTIONS.put("Adapter settings on/off", Engine::toggleAdapterSettings);
		ACTIONS.put("Live data", new Service(LIVE_DATA));
		ACTIONS.put("Fault codes", new Service(FAULT_CODES));
		ACTIONS.put("Table data", new Service(TABLE_DATA));
		ACTIONS.put("K5 test", new Service(K5_TEST));
		ACTIONS.put("Connect adapter", new com.melnovo.sm2lib.AdapterLinks());
	}

	/** A new text handle (non-zero), with its text per language (index 0 is the default). */
	public static synchronized long text(String... perLanguage) {
		texts.add(perLanguage);
		return texts.size();
	}

	static void russian(long handle, String text) {
		texts.set((int) handle - 1, new String[] { texts.get((int) handle - 1)[0], text });
	}

	public static synchronized String textOf(long handle) {
		if (handle <= 0 || handle > texts.size())
			return null;
		String[] t = texts.get((int) handle - 1);
		return language < t.length && t[language] != null ? t[language] : t[0];
	}

	static long menu(String title, boolean autoSelect) {
		Menu m = new Menu();
		m.title = text(title);
		m.autoSelect = autoSelect;
		menus.add(m);
		return menus.size();
	}

	static long submenu(long parent, String name, int icon, boolean autoSelect) {
		long sub = menu(name, autoSelect);
		menuOf(parent).items.add(new long[] { text(name), icon, sub });
		return sub;
	}

	static void leaf(long parent, String name, int icon) {
		long t = text(name);
		leaves.put(t, name);
		menuOf(parent).items.add(new long[] { t, icon, 0 });
	}

	static Menu menuOf(long handle) {
		return menus.get((int) handle - 1);
	}

	public static int itemCount(long menu) {
		return menuOf(menu).items.size();
	}

	public static long itemText(long menu, int index) {
		return menuOf(menu).items.get(index)[0];
	}

	public static int itemIcon(long menu, int index) {
		return (int) menuOf(menu).items.get(index)[1];
	}

	public static long title(long menu) {
		return menuOf(menu).title;
	}

	public static boolean autoSelect(long menu) {
		return menuOf(menu).autoSelect;
	}

	/** jniOnMenuItemSelected, on the native thread: a submenu is shown, a leaf runs. */
	public static void select(long menu, int index) {
		long[] item = menuOf(menu).items.get(index);
		if (item[2] != 0) {
			app.nativeCb_doMenuActivityCheckQuickSettings(item[2], false);
			return;
		}
		Runnable action = ACTIONS.get(leaves.get(item[0]));
		if (action != null)
			action.run();
	}

	/** The engine's main loop: the root menu until the user leaves it (a Stop shows it again). */
	public static void mainLoop(MelnovoApplication app) {
		boolean first = true;
		do {
			app.nativeCb_doMenuActivityCheckQuickSettings(root, first);
			first = false;
		} while (app.pendingResult.cancelled);
	}

	/** What the front end handed back to the engine. */
	public static volatile double lastValue;
	public static volatile String lastText;
	public static volatile int valueChanges;
	public static volatile boolean progressCancelled;
	static boolean adapterSettings;

	/** Rows of the list that the name/value box of type list shows. */
	static final String[] ROWS = { "Petrol", "Diesel", "Gas" };

	public static String row(int index) {
		return ROWS[index];
	}

	/** An information box (OK) with the text; returns the button pressed. */
	public static int message(String text) {
		return app.nativeCb_messageBox(text(text), 0x40, 0);
	}

	static void messageBoxes() {
		int button = app.nativeCb_messageBox(text("Save the changes?"), 0x20, 3);
		message("You pressed " + button + ".");
	}

	/** The name/value box of one type; the entered value is shown next. */
	static void valueEntry(String type, int code) {
		int result = app.nativeCb_nameValueBox(code, text(type), 0, code == 6 ? 4 : 16, code == 2 ? 1 : 12,
				0, 100, 0.5, code == 4 ? 1 : 0, code == 6 ? "00FF" : "abc", text("V"), 0x7001,
				code == 2 ? 0x7002 : 0, code == 2 ? ROWS.length : 1);
		if (result != 0)
			message(type + ": cancelled (" + result + ")");
		else if (code == 2)
			message(type + ": " + ROWS[(int) lastValue]);
		else
			message(type + ": " + (code == 0 || code == 4 || code == 5 ? String.valueOf(lastValue) : lastText));
	}

	static void toggleAdapterSettings() {
		adapterSettings = !adapterSettings;
		app.nativeCb_setAdapterSettingsEnabled(adapterSettings);
		message("Adapter settings " + (adapterSettings ? "enabled." : "disabled."));
	}

	/** A bar that counts to 10; the user may cancel it. */
	static void progress() {
		progressCancelled = false;
		app.nativeCb_beginProgressDialog(0x02, text("Reading"), text("Starting"), 0, 10, 0);
		int step = 0;
		for (; step < 10 && !progressCancelled; step++) {
			app.nativeCb_progressDialog_SetState(0x02, text("Step " + step + " of 10"), step, 10, true);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				break;
			}
		}
		app.nativeCb_endProgressDialog();
		message(progressCancelled ? "Cancelled at step " + step + "." : "Done.");
	}

	/** Preferences, UUID64 values and a temporary file name, as the engine reads them. */
	static void utilities() {
		int count = app.nativeCb_loadUUID64Value_int32(42, 0) + 1;
		app.nativeCb_saveUUID64Value_int32(42, count);
		message("Power saving: " + app.nativeCb_getPreferenceBool(0) + ", idle sleep: "
				+ app.nativeCb_getPreferenceUlong(1) + " ms, adapter address: "
				+ app.nativeCb_getPreferenceLongLong(6) + ", run " + count + ", temp file: "
				+ app.nativeCb_getTempFileName());
	}

	/** A service leaf: the front end serves the handle; its hidden factory fails, the menu stays. */
	static final class Service implements Runnable {
		final long handle;

		Service(long handle) {
			this.handle = handle;
		}

		public void run() {
			try {
				app.nativeCb_service(handle);
			} catch (Throwable e) {
				System.out.println("Engine: service " + handle + " not served: " + e);
			}
		}
	}
}
