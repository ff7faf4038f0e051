/*
 * A Customizer panel that shows a receiver's connection parameters in five fields and writes them
 * back to it. setObject binds the receiver, moves the shared property-change listener from the old
 * receiver to the new one when each is a Component, and fills the fields through showParameters,
 * which the listener also calls on each event. The Apply button's handler parses the rate, builds
 * new ConnectionParameters from the fields and hands them to the receiver, reporting a bad rate or
 * a failed set in a dialog. setObject has to run before the fields are shown or applied, since
 * both paths read the receiver without a null check.
 */
package de.pellerio.acop.displayers.selector;

import de.pellerio.acop.displayers.tools.ConnectionParametersReceiver;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <code>ConnectionCustomizer</code> edits the connection parameters of a
 * ConnectionParametersReceiver: context, group, name, access mode and rate. Apply sets them on the
 * receiver as a TINE connection.
 */
public class ConnectionCustomizer extends JPanel implements Customizer {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setObject runs; showParameters and apply dereference it as it is.
	 */
	private ConnectionParametersReceiver receiver;
	/**
	 * A single instance is kept so that setObject removes the very listener it added earlier; a
	 * fresh listener each time would not match on removal, and the old receiver would keep
	 * refilling these fields.
	 */
	private PropertyChangeListener receiverListener;

	private JTextField contextField;
	private JTextField groupField;
	private JTextField nameField;
	private JComboBox accessModeBox;
	private JTextField rateField;
	private JButton applyButton;

	public ConnectionCustomizer() {
		super();
		initialize();
	}

	/**
	 * The Apply button's weighty of 1.0 takes all spare height, so rows 0 to 4 stay packed at the
	 * top and the button sits at the upper right of its cell.
	 */
	private void initialize() {
		this.setLayout(new GridBagLayout());
		addRow(0, "Context:", getContextField());
		addRow(1, "Group:", getGroupField());
		addRow(2, "Name:", getNameField());
		addRow(3, "Access mode:", getAccessModeBox());
		addRow(4, "Rate (ms):", getRateField());
		this.add(getApplyButton(), new GridBagConstraints(1, 5, 1, 1, 0.0,
				1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(5, 2, 2, 2), 0, 0));
	}

	/**
	 * Labels go right-aligned in column 0; the field's weightx of 1.0 and HORIZONTAL fill make
	 * column 1 take all spare width.
	 */
	private void addRow(int row, String label, Component field) {
		this.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		this.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 2, 2), 0, 0));
	}

	private JTextField getContextField() {
		if (contextField == null) {
			this.contextField = new JTextField();
		}
		return this.contextField;
	}

	private JTextField getGroupField() {
		if (groupField == null) {
			this.groupField = new JTextField();
		}
		return this.groupField;
	}

	private JTextField getNameField() {
		if (nameField == null) {
			this.nameField = new JTextField();
		}
		return this.nameField;
	}

	private JComboBox getAccessModeBox() {
		if (accessModeBox == null) {
			// The combo lists every AccessMode constant, so a new constant appears here with no
			// change to this class.
			this.accessModeBox = new JComboBox(AccessMode.values());
		}
		return this.accessModeBox;
	}

	private JTextField getRateField() {
		if (rateField == null) {
			this.rateField = new JTextField();
		}
		return this.rateField;
	}

	private JButton getApplyButton() {
		if (applyButton == null) {
			this.applyButton = new JButton("Apply");
			this.applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					apply();
				}
			});
		}
		return this.applyButton;
	}

	/**
	 * A receiver that is a component keeps the fields up to date through its
	 * "connectionParameters" events, so the fields show its parameters whenever the tab opens.
	 */
	private PropertyChangeListener getReceiverListener() {
		if (receiverListener == null) {
			this.receiverListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					showParameters();
				}
			};
		}
		return this.receiverListener;
	}

	/**
	 * On the first call the receiver is null, so nothing is removed. A bean that is not a
	 * ConnectionParametersReceiver fails the cast with ClassCastException, and a null bean makes
	 * showParameters throw NullPointerException.
	 */
	public void setObject(Object bean) {
		if (this.receiver instanceof Component) {
			((Component) this.receiver).removePropertyChangeListener(
					"connectionParameters", getReceiverListener());
		}
		this.receiver = (ConnectionParametersReceiver) bean;
		if (this.receiver instanceof Component) {
			((Component) this.receiver).addPropertyChangeListener(
					"connectionParameters", getReceiverListener());
		}
		showParameters();
	}

	/**
	 * Without parameters the fields are empty and the rate is 1000 ms, the rate that
	 * AcopVideoApplication gives a typed address.
	 */
	private void showParameters() {
		ConnectionParameters p = this.receiver.getConnectionParameters();
		getContextField().setText(p == null ? "" : p.getDeviceContext());
		getGroupField().setText(p == null ? "" : p.getDeviceGroup());
		getNameField().setText(p == null ? "" : p.getDeviceName());
		getAccessModeBox().setSelectedItem(
				p == null ? AccessMode.POLL : p.getAccessMode());
		getRateField().setText(
				String.valueOf(p == null ? 1000 : p.getAccessRate()));
	}

	private void apply() {
		int rate;
		try {
			// Surrounding spaces are dropped, so " 500 " gives 500. "1.5" and empty text fail,
			// while "-5" is accepted as it stands.
			rate = Integer.parseInt(getRateField().getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The rate '"
					+ getRateField().getText()
					+ "' is not a whole number of milliseconds.",
					"Invalid rate", JOptionPane.ERROR_MESSAGE);
			// On a bad rate the receiver is left unchanged and the fields keep what was typed.
			return;
		}
		try {
			// Field text is passed as typed, so an empty name field gives the name "" rather than
			// null; the property is always null.
			this.receiver.setConnectionParameters(new ConnectionParameters(
					"TINE", getContextField().getText(), getGroupField()
							.getText(), getNameField().getText(), null,
					(AccessMode) getAccessModeBox().getSelectedItem(), rate));
		} catch (Exception e) {
			// This catches the CommonException and PropertyVetoException the receiver declares as
			// well as runtime failures; the fields keep the typed values.
			JOptionPane.showMessageDialog(this,
					"Error setting the connection parameters.\n"
							+ e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
