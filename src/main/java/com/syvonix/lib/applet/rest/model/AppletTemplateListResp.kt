package com.syvonix.lib.applet.rest.model

/** The store's message templates of an applet for a user (with the user's answers so far). */
class AppletTemplateListResp(val list: List<TemplateInfo>?)
