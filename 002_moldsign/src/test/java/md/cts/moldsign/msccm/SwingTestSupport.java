package md.cts.moldsign.msccm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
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

    /** Waits for a showing window of the type and returns it. */
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        await(() -> (found[0] = showing(type, w -> true)) != null);
        return type.cast(found[0]);
    }

    private static <T extends Component> T showing(Class<T> type, Predicate<T> matches) {
        for (Window window : Window.getWindows()) {
            T found = window.isShowing() ? find(window, type, matches) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks on the event thread without waiting, since the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a showing JOptionPane, answers it (JOptionPane.OK_OPTION, YES_OPTION, NO_OPTION),
     * waits until it is gone and returns its message.
     */
    public static String answer(int value) throws InterruptedException {
        JOptionPane[] found = new JOptionPane[1];
        await(() -> (found[0] = showing(JOptionPane.class, p -> true)) != null);
        SwingUtilities.invokeLater(() -> found[0].setValue(value));
        await(() -> !found[0].isShowing());
        return String.valueOf(found[0].getMessage());
    }
}
