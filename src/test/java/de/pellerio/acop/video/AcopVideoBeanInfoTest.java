/*
 * Checks through java.beans.Introspector that AcopVideo's bean info names AcopVideoCustomizer as
 * its customizer, gives a 16 by 16 colour icon, and sets SelectorPropertyEditor as the editor of
 * connectionParameters.
 */
package de.pellerio.acop.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.pellerio.acop.displayers.selector.SelectorPropertyEditor;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.junit.jupiter.api.Test;

class AcopVideoBeanInfoTest {

	@Test
	void introspectorSeesCustomizerIconAndConnectionEditor() throws Exception {
		BeanInfo info = Introspector.getBeanInfo(AcopVideo.class);
		assertEquals(AcopVideoCustomizer.class, info.getBeanDescriptor().getCustomizerClass());
		assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
		// Stays null if no property has that name, which the last assert then reports.
		Class<?> editor = null;
		for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
			if ("connectionParameters".equals(descriptor.getName())) {
				editor = descriptor.getPropertyEditorClass();
			}
		}
		assertEquals(SelectorPropertyEditor.class, editor);
	}
}
