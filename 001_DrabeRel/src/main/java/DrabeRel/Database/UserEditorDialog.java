/*
 * Builds a modal form over one SingerDatabaseEntry and blocks in the constructor until the user
 * closes it. On OK, validation runs in order: a non-empty trimmed name, a name not held by another
 * account (matched by singerHash, ignoring case), then a balance that parses as a number. The
 * fields are then copied back into that same entry object and saved through dbm.sdb, as an add or
 * an update depending on newUser. Only after a successful save is a rename passed to the rotation
 * engine and the dialog closed; any failure leaves the dialog open for correction.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Utils.SkinnedOptionPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Modal editor for one singer account. The constructor shows the dialog and returns once it is
 * closed. OK writes the entry through the singer database (a new user is added, an existing one
 * updated); a changed karaoke name is passed on to the rotation and playlist when a rotation
 * engine is given.
 */
@SuppressWarnings("serial")
public class UserEditorDialog extends JDialog implements ActionListener {

    /**
     * Mutated in place: actionPerformed writes the form into this object before the save call,
     * whatever that call returns.
     */
    private final SingerDatabaseEntry sdbe;
    private final DatabaseManager dbm;
    private final boolean newUser;
    /**
     * May be null, in which case a rename is saved but not propagated.
     */
    private final RotationEngine re;

    private final JTextField karaokeName = new JTextField(20);
    private final JTextField status = new JTextField(20);
    private final JTextField firstName = new JTextField(20);
    private final JTextField lastName = new JTextField(20);
    private final JTextField idCard = new JTextField(20);
    private final JTextField email = new JTextField(20);
    private final JTextField cellNumber = new JTextField(20);
    private final JTextField pincode = new JTextField(20);
    private final JTextField balance = new JTextField(20);
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Ownerless variant; with a null owner, setLocationRelativeTo centres the dialog on the
     * screen.
     */
    public UserEditorDialog(SingerDatabaseEntry sdbe, DatabaseManager dbm, String title,
            boolean newUser, boolean nameEditable, RotationEngine re) {
        this(null, sdbe, dbm, title, newUser, nameEditable, re);
    }

    /**
     * @param newUser      true to add sdbe as a new account, false to update it
     * @param nameEditable whether the karaoke name may be changed here
     * @param re           rotation to tell about a name change, or null
     */
    public UserEditorDialog(Window owner, SingerDatabaseEntry sdbe, DatabaseManager dbm, String title,
            boolean newUser, boolean nameEditable, RotationEngine re) {
        // APPLICATION_MODAL makes the setVisible(true) at the end block until dispose(), so
        // callers can read the entry as soon as the constructor returns.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.sdbe = sdbe;
        this.dbm = dbm;
        this.newUser = newUser;
        this.re = re;

        // Two columns: right-aligned labels, then fields that stretch with the dialog; addRow's
        // "wrap" ends each row.
        JPanel p = new JPanel(new MigLayout("", "[right][grow,fill]"));
        karaokeName.setText(sdbe.karaokeName);
        // Only editability changes; the name is still validated on OK, changed or not.
        karaokeName.setEditable(nameEditable);
        status.setText(sdbe.status);
        firstName.setText(sdbe.realFirstName);
        lastName.setText(sdbe.realLastName);
        idCard.setText(sdbe.idCard);
        email.setText(sdbe.email);
        cellNumber.setText(sdbe.cellNumber);
        pincode.setText(sdbe.pincode);
        // The balance is kept as integer cents and shown as dollars, e.g. 1250 becomes "12.50".
        balance.setText(getDollarsCents(sdbe.creditBalance));
        addRow(p, "Karaoke Name", karaokeName);
        addRow(p, "Status", status);
        addRow(p, "First Name", firstName);
        addRow(p, "Last Name", lastName);
        addRow(p, "ID Card #", idCard);
        addRow(p, "Email", email);
        addRow(p, "Cell #", cellNumber);
        addRow(p, "Pin Code", pincode);
        addRow(p, "$ Balance", balance);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // span plus split 2 puts both buttons in one right-aligned cell across the row, and the
        // shared size group "sg" gives them equal width.
        p.add(okButton, "span, split 2, right, sg");
        p.add(cancelButton, "sg");
        getContentPane().add(p);
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private static void addRow(JPanel p, String label, JTextField field) {
        p.add(new JLabel(label));
        p.add(field, "wrap");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel leaves the entry untouched, because fields are only copied after every check
        // passes.
        if (e.getSource() == cancelButton) {
            dispose();
            return;
        }
        String name = karaokeName.getText().trim();
        if (name.isEmpty()) {
            SkinnedOptionPane.showMessageDialog(this, "Invalid input - User Name Too Short", "Validation Error");
            return;
        }
        // A match with the same singerHash is the account being edited, so keeping its own name
        // passes.
        SingerDatabaseEntry other = dbm.sdb.getUserByName(name);
        if (other != null && !other.singerHash.equalsIgnoreCase(sdbe.singerHash)) {
            SkinnedOptionPane.showMessageDialog(this, "Invalid input - Karaoke name is already in use!", "Validation Error");
            return;
        }
        int cents;
        try {
            // Parsed as dollars and rounded to whole cents: "12.5" gives 1250, "-0.05" gives -5;
            // blank input throws NumberFormatException and is rejected.
            cents = Math.round(Float.parseFloat(balance.getText().trim()) * 100);
        } catch (NumberFormatException nfe) {
            SkinnedOptionPane.showMessageDialog(this, "Invalid input - Balance must be a dollar amount", "Validation Error");
            return;
        }
        // Compared before the name is overwritten, and case-sensitively, so a change of case alone
        // counts as a rename.
        boolean renamed = !name.equals(sdbe.karaokeName);
        sdbe.karaokeName = name;
        sdbe.status = status.getText().trim();
        sdbe.realFirstName = firstName.getText().trim();
        sdbe.realLastName = lastName.getText().trim();
        sdbe.idCard = idCard.getText().trim();
        sdbe.email = email.getText().trim();
        sdbe.cellNumber = cellNumber.getText().trim();
        sdbe.pincode = pincode.getText().trim();
        sdbe.creditBalance = cents;
        // On failure the dialog stays open so the typed input is kept.
        boolean saved = newUser ? dbm.sdb.addNewUser(sdbe) : dbm.sdb.updateExistingUser(sdbe);
        if (!saved) {
            SkinnedOptionPane.showMessageDialog(this, "The singer account could not be saved.", "Singer Database");
            return;
        }
        // The rotation is told only after the save succeeded, keyed by the hash, which a rename
        // does not change.
        if (renamed && re != null) {
            re.checkNameUpdate(sdbe.singerHash);
        }
        dispose();
    }

    /**
     * Integer division truncates toward zero, so -5 gives dollars 0 and loses its sign; the
     * explicit "-" restores it: -5 gives "-0.05", -1250 gives "-12.50", 7 gives "0.07".
     */
    private static String getDollarsCents(int credit) {
        int dollars = credit / 100;
        int cents = Math.abs(credit % 100);
        return (credit < 0 && dollars == 0 ? "-" : "") + dollars + "." + (cents < 10 ? "0" : "") + cents;
    }
}
