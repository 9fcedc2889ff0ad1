/*
 * Keeps a registry of script runtimes keyed by identifier and builds the script contexts that run
 * inside them. getScriptRuntimeForIdentifier creates or reuses a runtime and takes a reference,
 * releaseScriptRuntime drops it, and didRelease removes the runtime from the registry.
 * createContextForBasePathWithHandler makes a context on its own operation queue.
 * configureScriptContext then installs the globals scripts call: logging, timers, fetch, encoding,
 * hashing, random bytes, clipboard, speech and device queries. All contexts of one runtime share
 * its virtual machine, storage, document, keychain, context data and speech engines, and timer and
 * speech results are posted back to the calling context with addOperation.
 */
package net.jalsavo.basekit;

import android.net.Uri;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class BKScriptRuntime extends BKSingleInstance
implements BKTextToSpeech.Delegate, BKSpeechToText.Delegate {

    /**
     * Returns the root runtime stored under "__MAIN__", whose files live under the library
     * directory's Runtime folder. Like every lookup, it takes a reference that
     * releaseScriptRuntime must drop.
     */
    public static BKScriptRuntime getScriptRuntime() {
        return BKScriptRuntime.getScriptRuntimeForIdentifier(null, null);
    }

    /**
     * Lookup is by identifier alone. A later call with the same identifier but another libraryPath
     * gets the runtime already created, so the new libraryPath plays no part.
     */
    public static BKScriptRuntime getScriptRuntimeForIdentifier(String identifier, String libraryPath) {
        // The map is created once, before the synchronized block, because that block locks on the
        // map object itself and cannot lock on null.
        sScriptRuntimesOnce.dispatchOnce(new RunBlock() {
            public void run(Object target) {
                BKScriptRuntime.sScriptRuntimes = new HashMap<>();
            }
        });
        synchronized (BKScriptRuntime.sScriptRuntimes) {
            final String IDENTIFIER_ROOT = "__MAIN__";
            String key = (identifier != null ? identifier : IDENTIFIER_ROOT);
            BKScriptRuntime scriptRuntime = BKScriptRuntime.sScriptRuntimes.get(key);
            if (scriptRuntime == null) {
                // Base path examples: identifier "abc" with no libraryPath gives
                // <library>/Runtime/abc. With libraryPath "/data/x" it gives /data/x/Runtime,
                // without the identifier. With both null it gives <library>/Runtime.
                String basePath = (libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory());
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Runtime");
                if (identifier != null && libraryPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                scriptRuntime = new BKScriptRuntime(basePath, libraryPath, identifier);
                BKScriptRuntime.sScriptRuntimes.put(key, scriptRuntime);
            }
            // A reference is taken on every call, for a new or a reused runtime, while the map
            // lock is still held, so each caller must pair it with one releaseScriptRuntime.
            scriptRuntime.lockRef();
            return scriptRuntime;
        }
    }

    /**
     * Drops the reference taken by getScriptRuntimeForIdentifier. The map it locks exists once any
     * runtime has been obtained through that method.
     */
    public static void releaseScriptRuntime(BKScriptRuntime scriptRuntime) {
        // The last reference is dropped while the map is locked, so a lookup cannot take a
        // reference between the count reaching zero and didRelease removing the runtime.
        synchronized (BKScriptRuntime.sScriptRuntimes) {
            scriptRuntime.unlockRef();
        }
    }

    /**
     * Creates the services that one runtime shares among all its contexts. These are one virtual
     * machine, storage rooted at basePath, a keychain keyed by identifier, and speech engines
     * whose delegate is this runtime so that their callbacks reach mListenHandler.
     */
    public BKScriptRuntime(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        mVirtualMachine = new JSVirtualMachine();
        mContextData = new HashMap<>();
        mStorage = new BKScriptStorage(basePath);
        mDocument = new BKScriptDocument();
        mKeychain = new BKScriptKeychain(identifier);
        mTextToSpeech = new BKTextToSpeech();
        mTextToSpeech.setDelegate(this);
        mSpeechToText = new BKSpeechToText();
        mSpeechToText.setDelegate(this);
    }

    /**
     * Each context gets a fresh operation queue. The context is built, configured and passed to
     * handler inside one block on that queue, and the same queue is handed to the context itself.
     */
    public void createContextForBasePathWithHandler(final String basePath, final RunBlock handler) {
        final NSOperationQueue queue = new NSOperationQueue();
        Runnable block = new Runnable() {
            @Override
            public void run() {
                BKScriptContext scriptContext = new BKScriptContext(mVirtualMachine, basePath, queue);
                configureScriptContext(scriptContext);
                handler.run(scriptContext);
            }
        };
        // Single operation mode is set before the block is added, so the setting already applies
        // when the first operation is queued.
        queue.setSingleOperationMode(true);
        queue.addOperation(block);
    }

    /**
     * Installs every global on the given context. The storage, document and keychain globals are
     * new bridges per context but wrap this runtime's single objects, so data written by one
     * context is visible to the other contexts of the same runtime. "global" refers to the
     * context's own global object.
     */
    public void configureScriptContext(BKScriptContext scriptContext) {
        // Set exception handler.
        scriptContext.setExceptionHandler(new JSContext.ExceptionHandler() {
            public void handle(Exception exception) {
                scriptContextHandleException(scriptContext, exception);
            }
        });
        // Define __internal_console_log() function.
        scriptContext.setObjectForKeyedSubscript("__internal_console_log", new JSFunction(scriptContext, "function") {
            // Converts each argument with getStringWithValue and joins them with single spaces.
            // For example, console.log("a", "b") in main.js of runtime "abc" logs "[main.js - abc]
            // a b".
            public void function(ArrayList<Object> objects) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                ArrayList<String> strings = new ArrayList<String>();
                for (Object object : objects) {
                    strings.add(NSString.getStringWithValue(object));
                }
                String message = NSString.joinValues(strings, " ");
                scriptContextWriteLogMessage(scriptContext, message);
            }
        });
        // Create console.log() object.
        scriptContext.evaluateScript(
            "var console = {" +
                "log: function(...objects) {" +
                    "__internal_console_log(objects);" +
                "}" +
            "}"
        );
        // Define timeout() function.
        scriptContext.setObjectForKeyedSubscript("timeout", new JSFunction(scriptContext, "function") {
            // The delay arrives in milliseconds and is passed on in seconds, and
            // scriptContextPerformHandlerAfterDelay multiplies back and truncates. So 1500 becomes
            // 1.5 and then 1500 again, while 2.7 ends as 2.
            public void function(Number milliseconds, Object handler) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                scriptContextPerformHandlerAfterDelay(scriptContext, handler, milliseconds.floatValue() / 1000);
            }
        });
        // Define __internal_create_promise() function.
        scriptContext.evaluateScript(
            "var __internal_create_promise = function(executor) {" +
                "return new Promise(executor);" +
            "}"
        );
        // Define fetch() function.
        scriptContext.setObjectForKeyedSubscript("fetch", new JSFunction(scriptContext, "function") {
            // Returns null when the URL string cannot be parsed, otherwise the promise built by
            // scriptContextFetchURL.
            public Object function(String url, HashMap<String,Object> options) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                Uri fetchURL = NSURL.getURLWithString(url);
                return (fetchURL != null ? scriptContextFetchURL(scriptContext, fetchURL, options) : null);
            }
        });
        // Define device() function.
        scriptContext.setObjectForKeyedSubscript("device", new JSFunction(scriptContext, "function") {
            // Answers one device property per call. "os" is the constant "Android", and any name
            // not listed yields null. propName must not be null because equals is called on it.
            public Object function(String propName) {
                if (propName.equals("id")) {
                    return UIDevice.getCurrentDevice().getUniqueIdentifier();
                } else if (propName.equals("name")) {
                    return UIDevice.getCurrentDevice().getName();
                } else if (propName.equals("model")) {
                    return UIDevice.getCurrentDevice().getModel();
                } else if (propName.equals("token")) {
                    return UIDevice.getCurrentDevice().getDeviceToken();
                } else if (propName.equals("os")) {
                    return "Android";
                } else if (propName.equals("version")) {
                    return UIDevice.getCurrentDevice().getSystemVersion();
                } else if (propName.equals("language")) {
                    return NSLocale.getCurrentLocale().getLanguageCode();
                } else if (propName.equals("country")) {
                    return NSLocale.getCurrentLocale().getCountryCode();
                } else {
                    return null;
                }
            }
        });
        // Define directory() function.
        scriptContext.setObjectForKeyedSubscript("directory", new JSFunction(scriptContext, "function") {
            // Maps a directory name to a BaseKit location; unknown names yield null.
            public Object function(String identifier) {
                if (identifier.equals("document")) {
                    return BaseKit.getPathForDocumentDirectory();
                } else if (identifier.equals("library")) {
                    return BaseKit.getPathForLibraryDirectory();
                } else if (identifier.equals("cache")) {
                    return BaseKit.getPathForCacheDirectory();
                } else if (identifier.equals("temporary")) {
                    return BaseKit.getPathForTemporaryDirectory();
                } else if (identifier.equals("books")) {
                    return BaseKit.getPathForBooksDirectory();
                } else if (identifier.equals("removable-storage")) {
                    return BaseKit.getRemovableStorageDirectories();
                } else {
                    return null;
                }
            }
        });
        // Define encode() function.
        scriptContext.setObjectForKeyedSubscript("encode", new JSFunction(scriptContext, "function") {
            // The string, base64, base64url and hex cases read the value as a byte list, except
            // that base64 and base64url first encode a JavaScript string as UTF-8. The url and
            // html cases escape the value's string form.
            public Object function(String encoding, Object value, Object options) {
                if (encoding.equals("string")) {
                    ArrayList<Integer> value_bytes = toByteArray(value);
                    byte[] data = NSData.getDataFromByteArray(value_bytes);
                    return NSString.getStringWithData(data);
                } else if (encoding.equals("url")) {
                    String value_string = toString(value);
                    return NSString.URLEncodedString(value_string);
                } else if (encoding.equals("html")) {
                    String value_string = toString(value);
                    return NSString.HTMLEncodedString(value_string);
                } else if (encoding.equals("base64")) {
                    // For example, encode("base64", "hi") takes the UTF-8 bytes 0x68 0x69 and
                    // yields "aGk=".
                    if (value instanceof String) {
                        String value_string = toString(value);
                        byte[] data1 = NSString.getDataUsingEncoding(value_string, "UTF-8");
                        return NSData.base64String(data1);
                    } else {
                        ArrayList<Integer> value_bytes = toByteArray(value);
                        byte[] data2 = NSData.getDataFromByteArray(value_bytes);
                        return NSData.base64String(data2);
                    }
                } else if (encoding.equals("base64url")) {
                    if (value instanceof String) {
                        String value_string = toString(value);
                        byte[] data1 = NSString.getDataUsingEncoding(value_string, "UTF-8");
                        return NSData.base64UrlString(data1);
                    } else {
                        ArrayList<Integer> value_bytes = toByteArray(value);
                        byte[] data2 = NSData.getDataFromByteArray(value_bytes);
                        return NSData.base64UrlString(data2);
                    }
                } else if (encoding.equals("hex")) {
                    ArrayList<Integer> value_bytes = toByteArray(value);
                    byte[] data = NSData.getDataFromByteArray(value_bytes);
                    return NSData.hexString(data);
                } else {
                    // An unrecognised encoding returns the input unchanged, whereas decode returns
                    // null in the same case.
                    return value;
                }
            }
        });
        // Define decode() function.
        scriptContext.setObjectForKeyedSubscript("decode", new JSFunction(scriptContext, "function") {
            public Object function(String encoding, Object value, Object options) {
                // The "string" and "base64" cases take the same path: the text is read as Base64
                // and a byte list comes back.
                if (encoding.equals("string")) {
                    String value_string = toString(value);
                    byte[] data = NSData.getDataFromBase64String(value_string);
                    return NSData.byteArray(data);
                } else if (encoding.equals("url")) {
                    String value_string = toString(value);
                    return NSString.URLDecodedString(value_string);
                } else if (encoding.equals("html")) {
                    String value_string = toString(value);
                    return NSString.HTMLDecodedString(value_string);
                } else if (encoding.equals("base64")) {
                    String value_string = toString(value);
                    byte[] data = NSData.getDataFromBase64String(value_string);
                    return NSData.byteArray(data);
                } else if (encoding.equals("base64url")) {
                    String value_string = toString(value);
                    byte[] data = NSData.getDataFromBase64UrlString(value_string);
                    return NSData.byteArray(data);
                } else if (encoding.equals("hex")) {
                    String value_string = toString(value);
                    byte[] data = NSData.getDataFromHexString(value_string);
                    return NSData.byteArray(data);
                } else {
                    return null;
                }
            }
        });
        // Define parse() function.
        scriptContext.setObjectForKeyedSubscript("parse", new JSFunction(scriptContext, "function") {
            // Only "url" is recognised. It wraps the parsed Uri in a BKFetchUrl bound to this
            // context, and every other encoding yields null.
            public Object function(String encoding, Object value) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                if (encoding.equals("url")) {
                    String string = toString(value);
                    Uri uri = NSURL.getURLWithString(string);
                    return new BKFetchUrl(scriptContext, uri);
                } else {
                    return null;
                }
            }
        });
        // Define __internal_normalize() function.
        scriptContext.setObjectForKeyedSubscript("__internal_normalize", new JSFunction(scriptContext, "function") {
            // Only NFC is applied. A null form or "NFC" returns the precomposed form, so "e"
            // followed by U+0301 becomes U+00E9. NFD, NFKC, NFKD or any other value returns str
            // unchanged.
            public Object function(String str, Object type) {
                return (toString(type) == null || toString(type).equals("NFC")
                        ? NSString.getPrecomposedStringWithCanonicalMapping(str)
                        : str);
            }
        });
        // Replaces the built-in String.prototype.normalize in this context, so every normalize
        // call on a string goes through __internal_normalize.
        scriptContext.evaluateScript(
            "String.prototype.normalize = function(type) {" +
                "return __internal_normalize(this, type);" +
            "}"
        );
        // Define hash() function.
        scriptContext.setObjectForKeyedSubscript("hash", new JSFunction(scriptContext, "function") {
            // Strings go to the NSString hash helpers, and anything else is read as a byte list
            // first. The result is a list of 16 bytes for md5 or 32 for sha256, and any other
            // algorithm gives null.
            public ArrayList<Integer> function(String algorithm, Object input) {
                if (algorithm.equals("md5")) {
                    if (input instanceof String) {
                        byte[] data = NSString.md5Hash(toString(input));
                        return NSData.byteArray(data);
                    } else {
                        ArrayList<Integer> input_bytes = toByteArray(input);
                        byte[] data1 = NSData.getDataFromByteArray(input_bytes);
                        byte[] data2 = NSData.md5Hash(data1);
                        return NSData.byteArray(data2);
                    }
                } else if (algorithm.equals("sha256")) {
                    if (input instanceof String) {
                        byte[] data = NSString.sha256Hash((String) input);
                        return NSData.byteArray(data);
                    } else {
                        ArrayList<Integer> input_bytes = toByteArray(input);
                        byte[] data1 = NSData.getDataFromByteArray(input_bytes);
                        byte[] data2 = NSData.sha256Hash(data1);
                        return NSData.byteArray(data2);
                    }
                } else {
                    return null;
                }
            }
        });
        // Define random() function.
        scriptContext.setObjectForKeyedSubscript("random", new JSFunction(scriptContext, "function") {
            // Returns nwords bytes from a new SecureRandom on each call, so random(16) yields 16
            // values. A negative nwords makes the array allocation throw
            // NegativeArraySizeException.
            public ArrayList<Integer> function(int nwords) {
                byte[] bytes = new byte[nwords];
                SecureRandom random = new SecureRandom();
                random.nextBytes(bytes);
                return NSData.byteArray(bytes);

            }
        });
        // Define clipboard() function.
        scriptContext.setObjectForKeyedSubscript("clipboard", new JSFunction(scriptContext, "function") {
            // Only the "text" format does anything. A null object reads the clipboard string, and
            // a String writes it and returns null. Other values or formats return null and change
            // nothing.
            public Object function(String format, Object object) {
                if (format.equals("text")) {
                    if (object == null) {
                        return UIPasteboard.getString();
                    } else if (object instanceof String) {
                        UIPasteboard.setString((String) object);
                    }
                }
                return null;
            }
        });
        // Define speak() function.
        scriptContext.setObjectForKeyedSubscript("speak", new JSFunction(scriptContext, "function") {
            // Non-empty text is spoken, and the engine's language is changed only when it differs.
            // Null or empty text stops current speech instead, so speak("") acts as a stop.
            public void function(String text, String language, boolean force) {
                if (text != null && text.length() > 0) {
                    if (!mTextToSpeech.getLanguage().equals(language)) {
                        mTextToSpeech.setLanguage(language);
                    }
                    mTextToSpeech.speakText(text, force);
                } else {
                    mTextToSpeech.stopSpeaking();
                }
            }
        });
        // Define listen() function.
        scriptContext.setObjectForKeyedSubscript("listen", new JSFunction(scriptContext, "function") {
            // A non-empty language installs the runtime's single mListenHandler and starts
            // recognition. Null or empty stops recognition and clears the handler. The handler
            // field is shared by all contexts, so a later listen from another context replaces the
            // earlier script callback.
            public void function(String language, Object handler) {
                final BKScriptContext context = (BKScriptContext) getContext();
                if (language != null && language.length() > 0) {
                    // Results from the speech delegate arrive here as a list of matches, or as
                    // null after a failure. They are posted to this context with addOperation, and
                    // the script handler receives them as its single argument.
                    mListenHandler = new RunBlock() {
                        @Override
                        public void run(Object target) {
                            final ArrayList matches = (ArrayList) target;
                            Runnable block = new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<Object> arguments = NSArray.getArrayWithObjects(new Object[] {
                                            matches
                                    });
                                    context.callWithArguments(handler, arguments);
                                }
                            };
                            context.addOperation(block);
                        }
                    };
                    if (!mSpeechToText.getLanguage().equals(language)) {
                        mSpeechToText.setLanguage(language);
                    }
                    mSpeechToText.startListening();
                } else {
                    mSpeechToText.stopListening();
                    mListenHandler = null;
                }
            }
        });
        // Create storage global bridge.
        scriptContext.setObjectForKeyedSubscript("storage", new BKScriptStorage.Bridge(scriptContext, mStorage));
        // Create document global bridge.
        scriptContext.setObjectForKeyedSubscript("document", new BKScriptDocument.Bridge(scriptContext, mDocument));
        // Create keychain global bridge.
        scriptContext.setObjectForKeyedSubscript("keychain", new BKScriptKeychain.Bridge(scriptContext, mKeychain));
        // Set 'global' object.
        scriptContext.setObjectForKeyedSubscript("global", scriptContext.getGlobalObject());
    }

    /**
     * Runs when the last reference is dropped and removes the runtime under the same key rule as
     * getScriptRuntimeForIdentifier. Both places must derive the key from the identifier or
     * "__MAIN__" identically, or an entry would stay in the map.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        // Java monitors are reentrant, so this lock does not block when the call comes from inside
        // releaseScriptRuntime's synchronized block.
        synchronized (BKScriptRuntime.sScriptRuntimes) {
            final String IDENTIFIER_ROOT = "__MAIN__";
            String key = (mIdentifier != null ? mIdentifier : IDENTIFIER_ROOT);
            BKScriptRuntime.sScriptRuntimes.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Context data is one plain map per runtime, shared by every context created from it, and read
     * and written here without locking.
     */
    public Object getContextDataForIdentifier(String identifier) {
        return mContextData.get(identifier);
    }

    public BKScriptDocument getDocument() {
        return mDocument;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public BKScriptKeychain getKeychain() {
        return mKeychain;
    }

    /**
     * Builds a request from optional "method", "body" and "headers" entries. A missing method or
     * body leaves the request's own value, and each header entry becomes one header field.
     */
    public NSURLRequest getRequestForURL(Uri url, HashMap<String, Object> options) {
        NSURLRequest urlRequest = new NSURLRequest();
        String httpMethod = NSDictionary.getStringForKey(options, "method");
        String httpBody = NSDictionary.getStringForKey(options, "body");
        HashMap<String,String> httpHeaders = NSDictionary.getDictionaryForKey(options, "headers");
        urlRequest.setURL(url);
        if (httpMethod != null) {
            urlRequest.setHTTPMethod(httpMethod);
        }
        if (httpBody != null) {
            // String.getBytes() encodes with the platform default charset, which is UTF-8 on
            // Android.
            urlRequest.setHTTPBody(httpBody.getBytes());
        }
        for (String key : NSDictionary.safeDictionary(httpHeaders).keySet()) {
            urlRequest.setValueForHTTPHeaderField(key, httpHeaders.get(key));
        }
        return urlRequest;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public BKSpeechToText getSpeechToText() {
        return mSpeechToText;
    }

    public BKScriptStorage getStorage() {
        return mStorage;
    }

    public BKTextToSpeech getTextToSpeech() {
        return mTextToSpeech;
    }

    public boolean hasContextDataForIdentifier(String identifier) {
        return mContextData.containsKey(identifier);
    }

    public void removeContextDataForIdentifier(String identifier) {
        mContextData.remove(identifier);
    }

    /**
     * Clears only storage; document, keychain and context data keep their contents.
     */
    public void reset() {
        mStorage.clear();
    }

    /**
     * The promise executor receives resolve and reject and sends the request built from options.
     * On completion it calls resolve with the response, or reject with the error.
     */
    public Object scriptContextFetchURL(final BKScriptContext context, final Uri fetchURL, final HashMap<String,Object> options) {
        Object promise = context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(final Object resolve, final Object reject) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                NSURLRequest urlRequest = getRequestForURL(fetchURL, options);
                BKFetchRequest fetchRequest = new BKFetchRequest(scriptContext, urlRequest);
                // Redirect handling is read from the same options map before sending.
                fetchRequest.setRedirectMode(fetchRequest.getRedirectModeForOptions(options));
                fetchRequest.sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
                    @Override
                    public void onComplete(BKFetchResponse response, BKFetchError error) {
                        if (error == null) {
                            ArrayList<Object> arguments = NSArray.getArrayWithObjects(new Object[] {
                                    response
                            });
                            scriptContext.callWithArguments(resolve, arguments);
                        } else {
                            ArrayList<Object> arguments = NSArray.getArrayWithObjects(new Object[] {
                                    error
                            });
                            scriptContext.callWithArguments(reject, arguments);
                        }
                        // Both functions are released after either outcome, because a promise
                        // settles once and neither is called again.
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });
        return promise;
    }

    /**
     * Formats a multi-line report and indents each line of the exception text by two spaces. For
     * main.js in runtime "abc", an exception whose text is "E: x" becomes "Exception in main.js -
     * abc:\n  E: x\n". Without a filename "unknown" is used, and without an identifier the " -
     * abc" part is left out.
     */
    public void scriptContextHandleException(BKScriptContext context, Exception exception) {
        StringBuilder writer = new StringBuilder();
        String filename = (context.getFilename() != null ? context.getFilename() : "unknown");
        String exceptionDescription = exception.toString();
        writer.append("Exception in ");
        writer.append(filename);
        if (mIdentifier != null) {
            writer.append(" - ");
            writer.append(mIdentifier);
        }
        writer.append(":\n");
        for (String line : NSString.getComponentsSeparatedByString(exceptionDescription, "\n")) {
            writer.append("  ");
            writer.append(line);
            writer.append("\n");
        }
        String message = writer.toString();
        BKAppDelegate.getSharedDelegate().writeLogMessage(message);
        // The report goes both to the app delegate's log and to Android's error log under the tag
        // ScriptRuntime.
        Log.e("ScriptRuntime", message);
    }

    /**
     * The timer is scheduled from the main thread. When it fires, the call is posted back to the
     * context with addOperation, so the script handler is invoked through the context and with no
     * arguments.
     */
    public void scriptContextPerformHandlerAfterDelay(final BKScriptContext context, final Object handler, final float seconds) {
        Runnable block1 = new Runnable() {
            @Override
            public void run() {
                // Seconds are turned back into whole milliseconds by truncation, so any fraction
                // of a millisecond is dropped.
                BaseKit.performBlockAfterDelay((int) (seconds * 1000), new Runnable() {
                    @Override
                    public void run() {
                        Runnable block2 = new Runnable() {
                            @Override
                            public void run() {
                                context.callWithArguments(handler, null);
                            }
                        };
                        context.addOperation(block2);
                    }
                });
            }
        };
        BaseKit.performBlockOnMainThread(block1);
    }

    /**
     * Prefixes the message with the filename, or "unknown", and with the runtime identifier when
     * set, as in "[unknown - abc] hi". Ordinary console output is sent to Android's log at error
     * level too.
     */
    public void scriptContextWriteLogMessage(BKScriptContext context, String message) {
        StringBuilder writer = new StringBuilder();
        String filename = (context.getFilename() != null ? context.getFilename() : "unknown");
        writer.append("[");
        writer.append(filename);
        if (mIdentifier != null) {
            writer.append(" - ");
            writer.append(mIdentifier);
        }
        writer.append("] ");
        writer.append(message);
        String logMessage = writer.toString();
        BKAppDelegate.getSharedDelegate().writeLogMessage(logMessage);
        Log.e("ScriptRuntime", logMessage);
    }

    public void setContextDataForIdentifier(String identifier, Object object) {
        mContextData.put(identifier, object);
    }

    public void setSourcePath(String sourcePath) {
        mSourcePath = sourcePath;
    }

    /**
     * A recognition failure reaches the script handler as a null result; the error code is not
     * passed on.
     */
    public void speechToTextDidFailToRecognizeText(BKSpeechToText textToSpeech, int error) {
        if (mListenHandler != null) {
            mListenHandler.run(null);
        }
    }

    /**
     * Forwards the recognised matches to whichever listen handler is installed; with none set, the
     * results are dropped.
     */
    public void speechToTextDidRecognizeText(BKSpeechToText textToSpeech, ArrayList<String> matches) {
        if (mListenHandler != null) {
            mListenHandler.run(matches);
        }
    }

    /**
     * Forwards to storage only.
     */
    public void synchronize() {
        mStorage.synchronize();
    }

    /**
     * Speech progress is not reported to scripts; both text-to-speech callbacks are empty.
     */
    @Override
    public void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String text, boolean completed) {
    }

    @Override
    public void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String text) {
    }

    private String mBasePath;
    private String mIdentifier;
    private String mSourcePath;
    /**
     * One virtual machine shared by every context created through
     * createContextForBasePathWithHandler.
     */
    private JSVirtualMachine mVirtualMachine;
    /**
     * Set and cleared by the listen global and called by the speech delegate methods; null means
     * no handler is installed.
     */
    private RunBlock mListenHandler;

    private HashMap<String, Object> mContextData;
    private BKScriptStorage mStorage;
    private BKScriptDocument mDocument;
    private BKScriptKeychain mKeychain;
    private BKTextToSpeech mTextToSpeech;
    private BKSpeechToText mSpeechToText;

    /**
     * Live runtimes by identifier, or by "__MAIN__" for the root. The map is created once through
     * sScriptRuntimesOnce, and access is guarded by locking on the map itself.
     */
    private static HashMap<String, BKScriptRuntime> sScriptRuntimes;
    private static DispatchOnce sScriptRuntimesOnce = new DispatchOnce();
}
