/* SKELETON: issue 5 fills it. */
package com.cosylab.util;

import java.beans.IntrospectionException;
import java.beans.SimpleBeanInfo;

public class BeanInfoSupport extends SimpleBeanInfo {
	protected void setBeanDescriptor(Class<?> customizerClass) {
	}

	protected void loadDefaultPropertyDescriptors() throws IntrospectionException {
	}

	protected void loadPropertyDescriptor(String property, Class<?> editorClass)
			throws IntrospectionException {
	}
}
