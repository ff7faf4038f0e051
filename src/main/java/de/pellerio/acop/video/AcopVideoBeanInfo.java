/*
 * Describes AcopVideo to bean introspection. It passes AcopVideoCustomizer to setBeanDescriptor,
 * loads the default property descriptors, and gives connectionParameters a SelectorPropertyEditor.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.BeanInfoSupport;

import de.pellerio.acop.displayers.selector.SelectorPropertyEditor;

import java.awt.Image;
import java.beans.IntrospectionException;

/**
 * <code>AcopVideoBeanInfo</code> handles the investigation of the AcopVideo
 * class by the Java reflection API.
 *
 *
 */
public class AcopVideoBeanInfo extends BeanInfoSupport {

	public AcopVideoBeanInfo() throws IntrospectionException {
		setBeanDescriptor(AcopVideoCustomizer.class);

		loadDefaultPropertyDescriptors();

		loadPropertyDescriptor("connectionParameters",
				SelectorPropertyEditor.class);
	}

	public Image getIcon(int iconKind) {
		// iconKind is ignored, so the same image is returned for every kind.
		return IconHelper.createImage("icons/media/Movie16.gif");
	}
}
