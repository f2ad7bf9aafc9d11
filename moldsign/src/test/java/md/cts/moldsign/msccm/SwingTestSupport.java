package md.cts.moldsign.msccm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and drives Swing windows and components from a test thread.
 */
public final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /** Waits up to 60 s for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    /** The first component of the type under root that matches, or null. */
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The component named name under root, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T named(Component root, String name) {
        return (T) find(root, Component.class, c -> name.equals(c.getName()));
    }

    /** The button with the text under root, or null. */
    public static AbstractButton button(Component root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Waits for a component of the type in a showing window and returns it. */
    public static <T extends Component> T window(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        await(() -> {
            for (Window window : Window.getWindows()) {
                T component = window.isShowing() ? find(window, type, c -> true) : null;
                if (component != null) {
                    return found.add(component);
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Clicks on the event thread without waiting, since the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the showing JOptionPane (OK_OPTION, YES_OPTION, NO_OPTION); returns its message. */
    public static String answer(int value) throws InterruptedException {
        JOptionPane pane = window(JOptionPane.class);
        SwingUtilities.invokeLater(() -> pane.setValue(value));
        await(() -> !pane.isShowing());
        return String.valueOf(pane.getMessage());
    }
}
