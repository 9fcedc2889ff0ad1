/*
 * Holds a fetch response body as a list of bytes and offers it to script code as text, parsed JSON
 * or parsed XML, each through a promise. Every method turns the bytes into an array, decodes them
 * with the given charset and settles its promise once. It rejects with no arguments when the body
 * is null, decoding fails or parsing gives nothing. After settling, it releases both resolve and
 * reject.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKFetchBody extends JSObject implements BKFetchBodyExport {
    private ArrayList<Byte> mData;

    /**
     * A null export class falls back to BKFetchBodyExport, which lets subclasses pass a wider
     * script interface.
     */
    public BKFetchBody(BKScriptContext scriptContext, Class<?> exportClass, ArrayList<Byte> data) {
        super(scriptContext, exportClass == null ? BKFetchBodyExport.class : exportClass);
        mData = data;
    }

    public ArrayList<Byte> getData() {
        return mData;
    }

    /**
     * A null charset decodes with the platform default. A charset name the runtime does not
     * support, or any other decoding exception, gives null, and the callers turn that null into a
     * rejection.
     */
    private String toStringWithCharset(byte[] data, String charset) {
        if (charset != null) {
            try {
                return new String(data, 0, data.length, charset);
            } catch (Exception e) {
                return null;
            }
        } else {
            return new String(data, 0, data.length);
        }
    }

    @Override
    public Object json(Object charset) {
        final BKScriptContext context = (BKScriptContext) getContext();
        return context.createPromiseWithExecutor(
                new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                        // The script charset argument is converted with toString(charset) on the
                        // executor function before decoding.
                        String text = (data != null ? toStringWithCharset(data, this.toString(charset)) : null);
                        // Parsing runs only on decoded text, and a null parse result also rejects.
                        Object result = (text != null ? BKJsonParser.parseText(text) : null);
                        if (result != null) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(result));
                        } else {
                            context.callWithArguments(reject, null);
                        }
                        // Both callbacks are released only after one of them has been called.
                        this.releaseValue(resolve);
                        this.releaseValue(reject);
                    }
                }
        );
    }

    @Override
    public Object text(Object charset) {
        final BKScriptContext context = (BKScriptContext) getContext();
        return context.createPromiseWithExecutor(
                new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                        String text = (data != null ? toStringWithCharset(data, this.toString(charset)) : null);
                        if (text != null) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(text));
                        } else {
                            context.callWithArguments(reject, null);
                        }
                        this.releaseValue(resolve);
                        this.releaseValue(reject);
                    }
                }
        );
    }

    @Override
    public Object xml(HashMap<String, Object> namespaces, Object charset) {
        final BKScriptContext context = (BKScriptContext) getContext();
        return context.createPromiseWithExecutor(
                new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                        String text = (data != null ? toStringWithCharset(data, this.toString(charset)) : null);
                        Object result = null;
                        if (text != null) {
                            // Namespaces, when given, are converted with NSDictionary.toVariables
                            // before parsing; without them the parser gets null.
                            if (namespaces != null) {
                                result = BKXmlParser.parseText(text, NSDictionary.toVariables(namespaces));
                            } else {
                                result = BKXmlParser.parseText(text, null);
                            }
                        } else {
                            result = null;
                        }
                        if (result != null) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(result));
                        } else {
                            context.callWithArguments(reject, null);
                        }
                        this.releaseValue(resolve);
                        this.releaseValue(reject);
                    }
                }
        );
    }
}
