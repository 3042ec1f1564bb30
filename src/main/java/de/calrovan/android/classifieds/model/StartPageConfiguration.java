/*
 * Serializable holder for the list of start page buttons, which is stored and returned as given,
 * without copying.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.List;

public class StartPageConfiguration implements Serializable {

	private static final long serialVersionUID = -8537715901305477892L;
	
	private final List<StartPageButton> buttons;
	
	public StartPageConfiguration(final List<StartPageButton> buttons) {
		this.buttons = buttons;
	}
	
	public List<StartPageButton> getButtons() {
		return buttons;
	}
}
