package com.eltevel.models

/** The server's initial JSON object, kept whole. */
class InitialResponse : HashMap<String, Any>()
