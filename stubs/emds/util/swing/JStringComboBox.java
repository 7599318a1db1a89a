// Stand-in for the host platform's API: a combo box of strings.
package emds.util.swing;

import javax.swing.JComboBox;

public class JStringComboBox extends JComboBox<String> {
    private static final long serialVersionUID = 1L;

    public JStringComboBox(String[] items) {
        super(items);
    }
}
