/*
 * Its one method gives the value that a cut takes from this node while it has the focus.
 */
package com.oe.common.framework;

/**
 * A focusable node whose value is taken into the InternalSelection while it has the focus.
 */
public interface IClipboardable {

	Object getValueForCut();
}
