package com.syvonix.lib.applet.canvas.size

/** A canvas context's attributes (getContextAttributes); no caller reads one yet. */
class CanvasContextAttributes
