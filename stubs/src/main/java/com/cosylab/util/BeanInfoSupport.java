/*
 * Stand-in for the Swing helper library's BeanInfoSupport, which no registry serves: a BeanInfo
 * whose bean is the class named like it less "BeanInfo", with its customizer and its properties
 * as the Introspector finds them, where chosen ones get their own editor.
 */
package com.cosylab.util;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

public class BeanInfoSupport extends SimpleBeanInfo {
	private final Class<?> beanClass;
	private BeanDescriptor beanDescriptor;
	private List<PropertyDescriptor> propertyDescriptors;

	public BeanInfoSupport() {
		String name = getClass().getName();
		try {
			this.beanClass = Class.forName(
					name.substring(0, name.length() - "BeanInfo".length()),
					false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No bean class for " + name, e);
		}
	}

	protected void setBeanDescriptor(Class<?> customizerClass) {
		this.beanDescriptor = new BeanDescriptor(this.beanClass, customizerClass);
	}

	/**
	 * The Introspector skips every BeanInfo here, this one too; asking it with the BeanInfo would
	 * create this BeanInfo again, without end.
	 */
	protected void loadDefaultPropertyDescriptors() throws IntrospectionException {
		this.propertyDescriptors = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(
				this.beanClass, Introspector.IGNORE_ALL_BEANINFO)
				.getPropertyDescriptors()) {
			this.propertyDescriptors.add(descriptor);
		}
	}

	/**
	 * A new descriptor of the property, using that editor, takes the place of the one loaded.
	 */
	protected void loadPropertyDescriptor(String property, Class<?> editorClass)
			throws IntrospectionException {
		PropertyDescriptor descriptor = new PropertyDescriptor(property,
				this.beanClass);
		descriptor.setPropertyEditorClass(editorClass);
		if (this.propertyDescriptors == null) {
			this.propertyDescriptors = new ArrayList<PropertyDescriptor>();
		}
		for (int i = 0; i < this.propertyDescriptors.size(); i++) {
			if (property.equals(this.propertyDescriptors.get(i).getName())) {
				this.propertyDescriptors.set(i, descriptor);
				return;
			}
		}
		this.propertyDescriptors.add(descriptor);
	}

	public BeanDescriptor getBeanDescriptor() {
		return this.beanDescriptor;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		if (this.propertyDescriptors == null) {
			return null;
		}
		return this.propertyDescriptors
				.toArray(new PropertyDescriptor[this.propertyDescriptors.size()]);
	}
}
