package com.tallaren.mango.util.script;

/** Stand-in core: an object put in a script's context under its key. */
public abstract class ScriptUtility {
    public abstract String getContextKey();
}
