package de.pellerio.acop.displayers.selector;

import java.beans.PropertyEditorSupport;

/** SKELETON: issue 6 fills it. */
public class SelectorPropertyEditor extends PropertyEditorSupport {
}
