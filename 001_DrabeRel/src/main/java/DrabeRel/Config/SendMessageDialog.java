package DrabeRel.Config;

import DrabeRel.Utils.ScrollText;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * App menu ▸ Send Message: shows a typed message once on the singer screen's scroller, the same
 * way as the message Send buttons of the scroller settings (ScrollText.showTemporaryMessage).
 * With no scroller (CDG window not built yet) Send does nothing.
 */
@SuppressWarnings("serial")
public class SendMessageDialog extends JDialog {

    private final JTextField tf_message = new JTextField(40);

    public SendMessageDialog(JFrame parent, ScrollText st) {
        // Modal, so setVisible(true) blocks the caller until the dialog is disposed.
        super(parent, "Send Message", true);
        JPanel p = new JPanel(new MigLayout("", "[][grow,fill]"));
        JButton btn_send = new JButton("Send");
        JButton btn_close = new JButton("Close");
        // Blank or whitespace-only text is ignored; the dialog closes after a message is sent.
        btn_send.addActionListener(e -> {
            String msg = tf_message.getText();
            if (msg == null || msg.trim().isEmpty()) return;
            // The text is sent as typed, leading and trailing spaces included.
            if (st != null) st.showTemporaryMessage(msg);
            dispose();
        });
        btn_close.addActionListener(e -> dispose());
        p.add(new JLabel("Message:"));
        p.add(tf_message, "wrap");
        // "sg" gives both buttons the same size. "split 2" puts them in one right-aligned cell.
        p.add(btn_send, "span, split 2, right, sg");
        p.add(btn_close, "sg");
        getContentPane().add(p);
        // Enter in the message field sends.
        getRootPane().setDefaultButton(btn_send);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }
}
