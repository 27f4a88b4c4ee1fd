package com.quamefen.interparts.toolbar;

import java.util.Observer;

/** Observes models
*/

public interface ToolbarModelObserver
extends Observer {

} // EOF
