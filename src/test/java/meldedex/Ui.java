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

	/**
	 * Runs the action on the event thread, then what it queued, while the answer closes every
	 * dialog that opens.
	 */
	static void run(Runnable action, final Answer answer) {
		messages.clear();
		final boolean[] done = { false };
		final Map<Object, Boolean> answered = new IdentityHashMap<Object, Boolean>();
		Thread watcher = new Thread() {
			public void run() {
				while (!done[0]) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						final JOptionPane pane = find(w, JOptionPane.class);
						final JFileChooser chooser = find(w, JFileChooser.class);
						final JComponent content = pane != null ? pane : chooser;
						if (content == null || answered.containsKey(content)) continue;
						answered.put(content, true);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (pane != null && pane.getMessage() instanceof String) messages.add((String) pane.getMessage());
								Object choice = answer.answer(content);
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
		watcher.start();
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
		} finally {
			done[0] = true;
		}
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
