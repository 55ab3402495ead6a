package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import se.dradedex.util.Multilingual;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The texts of the program, read from <code>texts/texts.properties</code> in the program directory
 * and the language files beside it (<code>texts_&lt;lang&gt;[_&lt;COUNTRY&gt;].properties</code>),
 * chained so that a text missing in a language falls back to English. A key that is missing
 * everywhere gives the key itself, so a window never fails for want of a text.
 *
 * <p>Fields of a window can be texted through annotations (see {@link #setTexts(Object)}).</p>
 */
public class Msg {

	private static SmartResourceBundle bundle;
	private static boolean loaded = false;

	/** Objects whose annotated fields are texted again after a language change. */
	private static final Set<Object> maintained = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	/** Class-path bundles of the owners passed to getString(owner, key); null when there is none. */
	private static final Map<Class<?>, SmartResourceBundle> ownerBundles = new HashMap<Class<?>, SmartResourceBundle>();

	private Msg() {
	}

	/**
	 * Reads the texts again for the current default locale (Config.setLanguage sets it).
	 */
	public static synchronized void reloadBundle() {
		loaded = true;
		ownerBundles.clear();
		try {
			bundle = SmartResourceBundle.getBundle(new File(Config.getConfig().progDir, "texts"), "texts", Locale.getDefault());
		} catch (MissingResourceException ex) {
			bundle = null;
			System.err.println("No texts: " + ex.getMessage());
		}
	}

	/**
	 * The bundle of the current language, chained to the English one.
	 */
	public static synchronized SmartResourceBundle getResourceBundle() {
		if (!loaded) {
			reloadBundle();
		}
		return bundle;
	}

	/**
	 * The text of the key, or the key itself when there is no such text.
	 */
	public static String get(String key) {
		SmartResourceBundle rb = getResourceBundle();
		if (rb != null) {
			try {
				return rb.getString(key);
			} catch (MissingResourceException ex) {
			}
		}
		return key;
	}

	/**
	 * The text of the key with {0}, {1} ... replaced by the arguments (MessageFormat).
	 */
	public static String get(String key, Object... args) {
		return new MessageFormat(get(key), Locale.getDefault()).format(args);
	}

	public static String getString(String key) {
		return get(key);
	}

	/**
	 * The text of the key from the texts bundle beside the owner's class (a plugin's own texts),
	 * else from the program's texts.
	 */
	public static String getString(Object owner, String key) {
		SmartResourceBundle rb = getOwnerBundle(owner.getClass());
		if (rb != null) {
			try {
				return rb.getString(key);
			} catch (MissingResourceException ex) {
			}
		}
		return get(key);
	}

	private static synchronized SmartResourceBundle getOwnerBundle(Class<?> ownerClass) {
		if (!ownerBundles.containsKey(ownerClass)) {
			SmartResourceBundle rb = null;
			try {
				rb = SmartResourceBundle.getBundle(ownerClass, "texts");
			} catch (RuntimeException ex) {
				// No texts beside the class
			}
			ownerBundles.put(ownerClass, rb);
		}
		return ownerBundles.get(ownerClass);
	}

	/**
	 * True when the key has a text in any language of the chain (English included).
	 */
	public static boolean isPresent(String key) {
		SmartResourceBundle rb = getResourceBundle();
		if (rb == null) {
			return false;
		}
		try {
			rb.getObject(key);
			return true;
		} catch (MissingResourceException ex) {
			return false;
		}
	}

	/**
	 * True when the key has a text in the current language itself, not only through fallback.
	 */
	public static boolean isTranslated(String key) {
		SmartResourceBundle rb = getResourceBundle();
		return rb != null && rb.isTranslated(key);
	}

	/**
	 * The key stroke text (for KeyStroke.getKeyStroke) given by the texts for an action command
	 * (key <code>shortcut.&lt;actionCommand&gt;</code>), or null when there is none. "cmd" stands
	 * for the menu shortcut key of the platform.
	 */
	public static String getShortcut(String actionCommand) {
		String key = "shortcut." + actionCommand;
		return isPresent(key) ? keyStrokeText(get(key)) : null;
	}

	private static String keyStrokeText(String shortcut) {
		boolean mac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
		return shortcut.trim().replaceAll("\\bcmd\\b", mac ? "meta" : "ctrl");
	}

	/**
	 * The names of the character sets available for text files.
	 */
	public static String[] getCharsetNames() {
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}

	/**
	 * Gives the annotated fields of the object their icons (@Icon: a name for Icons.get).
	 */
	public static void setIcons(Object obj) {
		for (Class<?> c = obj.getClass(); !isPlatformClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Icon icon = field.getAnnotation(Icon.class);
				Object value = icon != null ? valueOf(obj, field) : null;
				if (value instanceof Action) {
					((Action) value).putValue(Action.SMALL_ICON, Icons.get(icon.value()));
				} else if (value != null) {
					invoke(value, "setIcon", javax.swing.Icon.class, Icons.get(icon.value()));
				}
			}
		}
	}

	/**
	 * Gives the annotated fields of the object their texts. The annotation's value is a key, in
	 * which "~" stands for the field name (without a trailing "Label", so that a label and its
	 * field share a key); an empty value means "ui.~". Text sets the text (an action's name) and
	 * adds the postfix, ToolTipText the tool tip (empty: the text key plus "ToolTip"), Title the
	 * title of a panel or window, TabTitle the title of the component's tab (and its name, which
	 * JTabbedPane.add uses), Shortcut the accelerator ("cmd" is the menu shortcut key; a shortcut
	 * in the texts for the action command wins unless override is set) and ActionCommand the
	 * action command (empty: the field name).
	 */
	public static void setTexts(Object obj) {
		for (Class<?> c = obj.getClass(); !isPlatformClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Text text = field.getAnnotation(Text.class);
				ToolTipText toolTip = field.getAnnotation(ToolTipText.class);
				Title title = field.getAnnotation(Title.class);
				TabTitle tabTitle = field.getAnnotation(TabTitle.class);
				Shortcut shortcut = field.getAnnotation(Shortcut.class);
				ActionCommand actionCommand = field.getAnnotation(ActionCommand.class);
				if (text == null && toolTip == null && title == null && tabTitle == null && shortcut == null && actionCommand == null) {
					continue;
				}
				Object value = valueOf(obj, field);
				if (value == null) {
					continue;
				}
				String textKey = text != null ? keyOf(text.value(), field) : null;
				if (text != null) {
					String s = get(textKey) + text.postfix();
					if (value instanceof Action) {
						((Action) value).putValue(Action.NAME, s);
					} else {
						invoke(value, "setText", String.class, s);
					}
				}
				if (toolTip != null) {
					String s = get(toolTip.value().isEmpty() && textKey != null ? textKey + "ToolTip" : keyOf(toolTip.value(), field));
					if (value instanceof Action) {
						((Action) value).putValue(Action.SHORT_DESCRIPTION, s);
					} else if (value instanceof JComponent) {
						((JComponent) value).setToolTipText(s);
					}
				}
				if (title != null) {
					invoke(value, "setTitle", String.class, get(keyOf(title.value(), field)));
				}
				if (tabTitle != null && value instanceof Component) {
					Component comp = (Component) value;
					String s = get(keyOf(tabTitle.value(), field));
					comp.setName(s);
					if (comp.getParent() instanceof JTabbedPane) {
						JTabbedPane tabs = (JTabbedPane) comp.getParent();
						int index = tabs.indexOfComponent(comp);
						if (index != -1) {
							tabs.setTitleAt(index, s);
						}
					}
				}
				String command = null;
				if (actionCommand != null) {
					command = actionCommand.value().isEmpty() ? field.getName() : actionCommand.value();
					if (value instanceof Action) {
						((Action) value).putValue(Action.ACTION_COMMAND_KEY, command);
					} else if (value instanceof AbstractButton) {
						((AbstractButton) value).setActionCommand(command);
					}
				}
				if (shortcut != null) {
					String s = shortcut.override() || command == null ? null : getShortcut(command);
					KeyStroke keyStroke = KeyStroke.getKeyStroke(s != null ? s : keyStrokeText(shortcut.value()));
					if (value instanceof Action) {
						((Action) value).putValue(Action.ACCELERATOR_KEY, keyStroke);
					} else if (value instanceof JMenuItem) {
						((JMenuItem) value).setAccelerator(keyStroke);
					}
				}
			}
		}
	}

	/**
	 * Texts all objects passed to maintainTranslated again, after a change of language, and tells
	 * those of them and of their fields that are Multilingual.
	 */
	public static void setTexts() {
		Object[] objects;
		synchronized (maintained) {
			objects = maintained.toArray();
		}
		Set<Multilingual> multilinguals = Collections.newSetFromMap(new IdentityHashMap<Multilingual, Boolean>());
		for (Object obj : objects) {
			setTexts(obj);
			if (obj instanceof Multilingual) {
				multilinguals.add((Multilingual) obj);
			}
			for (Class<?> c = obj.getClass(); !isPlatformClass(c); c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!field.isSynthetic() && !field.getType().isPrimitive()) {
						Object value = valueOf(obj, field);
						if (value instanceof Multilingual) {
							multilinguals.add((Multilingual) value);
						}
					}
				}
			}
		}
		for (Multilingual m : multilinguals) {
			m.languageUpdated();
		}
	}

	/**
	 * Gives the annotated fields of the object their icons and texts now, and their texts again
	 * whenever the language changes (setTexts()). The object is held weakly.
	 */
	public static void maintainTranslated(Object obj) {
		setIcons(obj);
		setTexts(obj);
		synchronized (maintained) {
			maintained.add(obj);
		}
	}

	private static String keyOf(String value, Field field) {
		String name = field.getName();
		if (name.endsWith("Label") && name.length() > 5) {
			name = name.substring(0, name.length() - 5);
		}
		return (value.isEmpty() ? "ui.~" : value).replace("~", name);
	}

	private static boolean isPlatformClass(Class<?> c) {
		return c == null || c.getName().startsWith("java.") || c.getName().startsWith("javax.");
	}

	private static Object valueOf(Object obj, Field field) {
		try {
			field.setAccessible(true);
			return field.get(obj);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Calls the public one-argument method if the object has it.
	 */
	private static void invoke(Object obj, String methodName, Class<?> type, Object arg) {
		try {
			Method m = obj.getClass().getMethod(methodName, type);
			m.setAccessible(true);
			m.invoke(obj, arg);
		} catch (NoSuchMethodException ex) {
			// Not a component with this property
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}
}
