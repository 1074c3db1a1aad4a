package meldedex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user would: actions run on the event thread, and each modal dialog they
 * open is answered by a watcher thread, as a user would click it away.
 */
class Ui {

	/** Answers one dialog: gets its JOptionPane or JFileChooser, returns the option or File to choose (null cancels a chooser). */
	interface Answer {
		Object answer(JComponent dialogContent);
	}

	static final Answer OK = new Answer() {
		public Object answer(JComponent c) {
			return JOptionPane.OK_OPTION;
		}
	};

	/** The texts of the message dialogs answered during the last run. */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	static MeldeDex start() {
		return call(new Callable<MeldeDex>() {
			public MeldeDex call() {
				MeldeDex editor = new MeldeDex();
				editor.setVisible(true);
				return editor;
			}
		});
	}

	static <T> T call(final Callable<T> callable) {
		final AtomicReference<T> result = new AtomicReference<T>();
		run(new Runnable() {
			public void run() {
				try {
					result.set(callable.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, OK);
		return result.get();
	}

	static void run(Runnable action) {
		run(action, OK);
	}

	/** How the watcher answers the dialogs that open now. */
	private static volatile Answer answer = OK;

	static {
		// Answers every modal message, confirm or file dialog, as a user would click it away.
		Thread watcher = new Thread() {
			public void run() {
				Map<Object, Boolean> answered = new IdentityHashMap<Object, Boolean>();
				while (true) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						final JOptionPane pane = find(w, JOptionPane.class);
						final JFileChooser chooser = find(w, JFileChooser.class);
						final JComponent content = pane != null ? pane : chooser;
						if (content == null || answered.containsKey(content)) continue;
						answered.put(content, true);
						final Answer current = answer;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (pane != null && pane.getMessage() instanceof String) messages.add((String) pane.getMessage());
								Object choice = current.answer(content);
								if (pane != null) {
									pane.setValue(choice);
								} else if (choice instanceof java.io.File) {
									chooser.setSelectedFile((java.io.File) choice);
									chooser.approveSelection();
								} else {
									chooser.cancelSelection();
								}
							}
						});
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Runs the action on the event thread, then what it queued, while the answer closes every
	 * dialog that opens.
	 */
	static void run(Runnable action, Answer answer) {
		messages.clear();
		Ui.answer = answer;
		try {
			SwingUtilities.invokeAndWait(action);
			for (int i = 0; i < 3; i++) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts an action that leaves a dialog of its own open, such as the merged results. */
	static void later(Runnable action, Answer answer) {
		messages.clear();
		Ui.answer = answer;
		SwingUtilities.invokeLater(action);
	}

	/** Waits for the showing dialog whose title holds the text. */
	static JDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) return (JDialog) w;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The first component of that type in the container, depth first. */
	static <T> T find(Container container, Class<T> type) {
		List<T> all = findAll(container, type);
		return all.isEmpty() ? null : all.get(0);
	}

	static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(findAll((Container) c, type));
		}
		return found;
	}
}
