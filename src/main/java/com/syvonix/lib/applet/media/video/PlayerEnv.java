package com.syvonix.lib.applet.media.video;

/** The page side's environment that a player is set up with (IPlayer.setup). */
public interface PlayerEnv {
}
