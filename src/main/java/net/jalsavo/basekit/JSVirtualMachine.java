package net.jalsavo.basekit;

/**
 * The virtual machine the script contexts of one runtime belong to. Each JSContext creates its
 * own V8 runtime, so this holds no state; it only groups the contexts, as in iOS.
 */
public class JSVirtualMachine {

    public JSVirtualMachine() {
    }
}
