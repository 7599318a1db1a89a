// Stand-in for the host platform's API: the designer's windows that keep their place between openings.
package emds.epi.graph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

public enum PositionedWindow {
    ADD_FTP_COMMAND(560, 420), NEW_ENVIRONMENT_ENTRY(520, 560);

    private final Dimension defaultSize;
    private Rectangle lastBounds;

    PositionedWindow(int width, int height) {
        defaultSize = new Dimension(width, height);
    }

    /** Puts the window where it was last closed, or centred at least at its default size. */
    public void place(Window window) {
        if (lastBounds != null) {
            window.setBounds(lastBounds);
        } else {
            window.pack();
            window.setSize(Math.max(defaultSize.width, window.getWidth()), Math.max(defaultSize.height,
                    window.getHeight()));
            window.setLocationRelativeTo(null);
        }
    }

    /** Remembers where the window is, for the next opening. */
    public void remember(Window window) {
        lastBounds = window.getBounds();
    }
}
