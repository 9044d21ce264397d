// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry
// serves: a Canvas that covers the whole screen, with no room for Commands.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
