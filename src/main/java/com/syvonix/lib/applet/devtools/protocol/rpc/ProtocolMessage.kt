package com.syvonix.lib.applet.devtools.protocol.rpc

/** A message of the debugger's JSON-RPC protocol (its fields marked with JsonField). */
interface ProtocolMessage
