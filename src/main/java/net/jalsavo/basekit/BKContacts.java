/*
 * Gives script code, and native callers, a cursor-backed walk over the device's contacts once
 * contact-reading permission is held. A shared instance is made lazily, and iterate checks or
 * requests the permission, queries the contacts table and passes a BKContactsIterator, or null, to
 * a callback. scriptIterate wraps that flow in a promise. The Bridge is the script object whose
 * iterate forwards to scriptIterate with its own script context.
 */
package net.jalsavo.basekit;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

public class BKContacts implements BKContactsExportImpl {
    /**
     * Created on the first call to getSharedInstance, guarded by the once-dispatcher that the
     * static block builds before any call can reach it.
     */
    private static BKContacts sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce;

    static {
        sSharedInstanceOnce = new DispatchOnce();
    }

    /**
     * Script-visible object; it holds the BKContacts it forwards to.
     */
    static public class Bridge extends JSObject implements BKContactsExport {
        private BKContacts mContacts;

        public Bridge(BKScriptContext scriptContext, BKContacts contacts) {
            super(scriptContext, BKContactsExport.class);
            mContacts = contacts;
        }

        @Override
        public Object iterate() {
            BKScriptContext scriptContext = (BKScriptContext) this.getContext();
            return mContacts.scriptIterate(scriptContext);
        }
    }

    public BKContacts() {
    }

    /**
     * Queries every column of every contact, ordered by sort_key ascending. The returned iterator
     * owns the cursor, and closing it is left to the iterator's close. Returns null when the
     * resolver yields no cursor.
     */
    private BKContactsIterator getContactIterator() {
        ContentResolver resolver = BaseKit.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "sort_key ASC");
        BKContactsIterator iterator = null;
        if (cursor != null) {
            iterator = new BKContactsIterator(cursor);
        }
        return iterator;
    }

    public static BKContacts getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object result) {
                sSharedInstance = new BKContacts();
            }
        });
        return sSharedInstance;
    }

    public void iterate(RunBlock handler) {
        final String permission = Manifest.permission.READ_CONTACTS;
        boolean permitted = BaseKit.checkPermission(permission);
        // Without READ_CONTACTS, the query runs only after the request callback reports at least
        // one permission; otherwise the handler gets null.
        if (!permitted) {
            BaseKit.requestPermissions(new String[]{permission}, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The callback result is taken as the array of permissions reported back, and
                    // an empty array means nothing was granted.
                    String[] permissions = (String[]) result;
                    BKContactsIterator iterator = null;
                    if (permissions.length > 0) {
                        iterator = getContactIterator();
                    }
                    handler.run(iterator);
                }
            });
        } else {
            BKContactsIterator iterator = getContactIterator();
            handler.run(iterator);
        }
    }

    @Override
    public Object scriptIterate(final BKScriptContext context) {
        // The promise resolves with a script-side iterator Bridge. It rejects with no arguments
        // when permission was refused or the query gave no cursor.
        return context.createPromiseWithExecutor(
                new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        iterate(new RunBlock() {
                            @Override
                            public void run(Object result) {
                                final BKContactsIterator iterator = (BKContactsIterator) result;
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (iterator != null) {
                                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new BKContactsIterator.Bridge(context, iterator)));
                                        } else {
                                            context.callWithArguments(reject, null);
                                        }
                                        releaseValue(resolve);
                                        releaseValue(reject);
                                    }
                                };
                                // Settling is queued on the script context instead of being done
                                // inside the permission callback. Resolve and reject are released
                                // only after one of them has been called.
                                context.addOperation(runnable);
                            }
                        });
                    }
                }
        );
    }
}
