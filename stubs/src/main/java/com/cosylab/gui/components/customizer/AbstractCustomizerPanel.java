/*
 * Stand-in for the Swing helper library's AbstractCustomizerPanel, which no registry serves: a
 * bean customizer made of named tabs, shown in a dialog.
 */
package com.cosylab.gui.components.customizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractCustomizerPanel extends JPanel implements Customizer {
	private static final long serialVersionUID = 1L;

	private JTabbedPane tabbedPane;
	private JDialog dialog;
	private Object bean;

	public AbstractCustomizerPanel() {
		super(new BorderLayout());
		this.add(getTabbedPane(), BorderLayout.CENTER);
	}

	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			this.tabbedPane = new JTabbedPane();
		}
		return this.tabbedPane;
	}

	protected void addCustomizer(String name, Component customizer) {
		getTabbedPane().addTab(name, customizer);
	}

	/**
	 * A tab with a table of the named properties of the bean.
	 */
	protected void addCustomizerTable(String name, String[] properties) {
		addCustomizer(name, new PropertyTable(properties));
	}

	/**
	 * Every tab that is a Customizer gets the bean too.
	 */
	public void setObject(Object bean) {
		this.bean = bean;
		for (int i = 0; i < getTabbedPane().getTabCount(); i++) {
			Component tab = getTabbedPane().getComponentAt(i);
			if (tab instanceof Customizer) {
				((Customizer) tab).setObject(bean);
			}
		}
	}

	public void selectAspect(String name) {
		int index = getTabbedPane().indexOfTab(name);
		if (index >= 0) {
			getTabbedPane().setSelectedIndex(index);
		}
	}

	public void showDialog() {
		getDialog().setVisible(true);
		getDialog().toFront();
	}

	/**
	 * The dialog stands over the bean's window where there is one. A size set on this panel
	 * becomes the size of its place in the dialog.
	 */
	private JDialog getDialog() {
		if (dialog == null) {
			Window owner = this.bean instanceof Component ? SwingUtilities
					.getWindowAncestor((Component) this.bean) : null;
			this.dialog = new JDialog(owner, this.bean == null ? "Customizer"
					: this.bean.getClass().getSimpleName() + " customizer");
			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AbstractCustomizerPanel.this.dialog.setVisible(false);
				}
			});
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(closeButton);
			if (getWidth() > 0) {
				this.setPreferredSize(getSize());
			}
			this.dialog.add(this, BorderLayout.CENTER);
			this.dialog.add(buttonPanel, BorderLayout.SOUTH);
			this.dialog.pack();
			this.dialog.setLocationRelativeTo(owner);
		}
		return this.dialog;
	}

	/**
	 * The customizer that the bean's BeanInfo names, already given the bean; null where it names
	 * none.
	 */
	public static AbstractCustomizerPanel findCustomizer(Object bean) {
		try {
			Class<?> customizerClass = Introspector.getBeanInfo(bean.getClass())
					.getBeanDescriptor().getCustomizerClass();
			if (customizerClass == null) {
				return null;
			}
			AbstractCustomizerPanel customizer = (AbstractCustomizerPanel) customizerClass
					.getDeclaredConstructor().newInstance();
			customizer.setObject(bean);
			return customizer;
		} catch (IntrospectionException | ReflectiveOperationException e) {
			throw new IllegalArgumentException("No customizer for " + bean, e);
		}
	}

	/**
	 * A two-column table, property and value, of the bean's named properties as its BeanInfo
	 * gives them. Booleans are edited as check boxes and enums as combo boxes, each edit calling
	 * the property's setter; the other values are only shown. Every property change of the bean
	 * refreshes all rows.
	 */
	private static class PropertyTable extends JScrollPane implements Customizer,
			PropertyChangeListener {
		private static final long serialVersionUID = 1L;

		private final String[] names;
		private final PropertyDescriptor[] descriptors;
		private Object bean;
		private AbstractTableModel model;
		private JTable table;

		PropertyTable(String[] names) {
			this.names = names;
			this.descriptors = new PropertyDescriptor[names.length];
			this.setViewportView(getTable());
		}

		public void setObject(Object bean) {
			this.bean = bean;
			try {
				for (PropertyDescriptor descriptor : Introspector.getBeanInfo(
						bean.getClass()).getPropertyDescriptors()) {
					for (int i = 0; i < this.names.length; i++) {
						if (this.names[i].equals(descriptor.getName())) {
							this.descriptors[i] = descriptor;
						}
					}
				}
			} catch (IntrospectionException e) {
				throw new IllegalArgumentException("No properties of " + bean, e);
			}
			if (bean instanceof Component) {
				((Component) bean).addPropertyChangeListener(this);
			}
			getModel().fireTableDataChanged();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			getModel().fireTableRowsUpdated(0, this.names.length - 1);
		}

		private AbstractTableModel getModel() {
			if (model == null) {
				this.model = new AbstractTableModel() {
					private static final long serialVersionUID = 1L;

					public int getRowCount() {
						return PropertyTable.this.names.length;
					}

					public int getColumnCount() {
						return 2;
					}

					public String getColumnName(int column) {
						return column == 0 ? "Property" : "Value";
					}

					public Object getValueAt(int row, int column) {
						PropertyDescriptor descriptor = PropertyTable.this.descriptors[row];
						if (column == 0) {
							return PropertyTable.this.names[row];
						}
						if (descriptor == null || descriptor.getReadMethod() == null) {
							return null;
						}
						return invoke(descriptor.getReadMethod());
					}

					public boolean isCellEditable(int row, int column) {
						return column == 1 && editorFor(row) != null;
					}

					public void setValueAt(Object value, int row, int column) {
						invoke(PropertyTable.this.descriptors[row].getWriteMethod(),
								value);
					}
				};
			}
			return this.model;
		}

		private JTable getTable() {
			if (table == null) {
				this.table = new JTable(getModel()) {
					private static final long serialVersionUID = 1L;

					public TableCellEditor getCellEditor(int row, int column) {
						TableCellEditor editor = editorFor(row);
						return editor != null ? editor : super.getCellEditor(row, column);
					}

					public TableCellRenderer getCellRenderer(int row, int column) {
						if (getValueAt(row, column) instanceof Boolean) {
							return getDefaultRenderer(Boolean.class);
						}
						return super.getCellRenderer(row, column);
					}
				};
			}
			return this.table;
		}

		/**
		 * The editor of the row's value; null where the property can't be edited here.
		 */
		private TableCellEditor editorFor(int row) {
			PropertyDescriptor descriptor = this.descriptors[row];
			if (descriptor == null || descriptor.getWriteMethod() == null) {
				return null;
			}
			Class<?> type = descriptor.getPropertyType();
			if (type == boolean.class || type == Boolean.class) {
				return getTable().getDefaultEditor(Boolean.class);
			}
			if (type.isEnum()) {
				return new DefaultCellEditor(new JComboBox<Object>(type.getEnumConstants()));
			}
			return null;
		}

		private Object invoke(Method method, Object... args) {
			try {
				return method.invoke(this.bean, args);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Calling " + method.getName() + " failed", e);
			}
		}
	}
}
