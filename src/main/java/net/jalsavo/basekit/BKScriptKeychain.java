/*
 * Reads and writes passwords stored under this keychain's identifier and an account. Bridge
 * exposes this to scripts as password(account, password): a non-null password is stored and null
 * is returned, otherwise the stored password is returned.
 */
package net.jalsavo.basekit;

public class BKScriptKeychain implements BKScriptKeychainExportImpl {

	public static class Bridge extends JSObject implements BKScriptKeychainExport {
		private BKScriptKeychain mKeychain;
		public Bridge(BKScriptContext scriptContext, BKScriptKeychain keychain) {
			super(scriptContext, BKScriptKeychainExport.class);
			mKeychain = keychain;
		}

		public BKScriptKeychain getKeychain() {
			return mKeychain;
		}

        @Override
        public Object password(String account, Object password) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            // The script's password argument is converted with toString, and the result is
            // converted back with toValue.
            return toValue(mKeychain.scriptPasswordForIdentifier(scriptContext, account, toString(password)));
        }
	}

    protected String mIdentifier;

	public BKScriptKeychain(String identifier) {
		mIdentifier = identifier;
	}

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public Object scriptPasswordForIdentifier(BKScriptContext scriptContext, String account, String password) {
        String identifier = mIdentifier;
        if (password != null) {
            KeychainItem.setPasswordForIdentifier(identifier, account, password);
            return null;
        } else {
            return KeychainItem.getPasswordForIdentifier(identifier, account);
        }
    }

}
