package emds.epi.impl.adapter.ftp;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import javax.swing.JTextField;

/** Reaches the components an editor keeps in private fields, and types into text fields. */
final class GuiAccess {
    private GuiAccess() {
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Sets the text and tells the key listeners, as typing does. */
    static void type(JTextField field, String text) {
        field.setText(text);
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_UNDEFINED, 'x');
        for (KeyListener l : field.getKeyListeners()) {
            l.keyReleased(e);
        }
    }
}
