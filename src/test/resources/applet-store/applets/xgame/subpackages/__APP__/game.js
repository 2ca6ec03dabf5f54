GameGlobal.started = true;
