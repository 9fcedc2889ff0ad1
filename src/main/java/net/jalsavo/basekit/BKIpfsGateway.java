/*
 * Connects to an IPFS node with bindAddress and adds files with addFileAtPath, which returns the
 * added file's hash as base-58 text. Each method returns null on failure and keeps the exception
 * in mError. The script methods wrap each call in a promise that resolves with the value or
 * rejects with mError, and Bridge exposes them to scripts as add and bind. Adding before any
 * successful bind fails, because no client exists yet.
 */
package net.jalsavo.basekit;

import java.io.File;
import java.math.BigInteger;

import io.ipfs.api.IPFS;
import io.ipfs.api.MerkleNode;
import io.ipfs.api.NamedStreamable;

public class BKIpfsGateway implements BKIpfsGatewayExportImpl {
	
	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	
	private IPFS mIPFS;
	
	/**
	 * Holds the last failure of either method; it is shared, and a later failure replaces it.
	 */
	private Exception mError;
	
	/**
	 * Reads the hash of the first node the client returns and converts its bytes to base-58
	 * digits, each used as an index into ALPHABET.
	 */
	public String addFileAtPath(String path) {
		try {
            NamedStreamable.FileWrapper add = new NamedStreamable.FileWrapper(new File(path));
			MerkleNode file = mIPFS.add(add).get(0);

			byte[] bytes = file.hash.toBytes();
			// Digits are produced in the radix held by base (58). Each digit indexes ALPHABET.
			BigInteger base = BigInteger.valueOf(58);
			StringBuffer result = new StringBuffer();

			// The bytes are read as an unsigned number, so a set top bit never makes it negative.
			BigInteger n = new BigInteger(1, bytes);
			boolean isZero = n.equals(BigInteger.ZERO);
			// Takes the lowest digit each round and inserts it at the front. Example: 59 gives
			// remainder 1 and leaves 1, which is written after the loop, so the digits are 1, 1.
			while (n.compareTo(base) >= 0) {
				final BigInteger mod = n.mod(base);
				result.insert(0, ALPHABET.charAt(mod.intValue()));
				n = n.subtract(mod).divide(base);
			}
			// A zero value writes no digit here, so zero bytes show up only through the
			// leading-zero loop below.
			if (!isZero) {
				result.insert(0, ALPHABET.charAt(n.intValue()));
			}
			// Add leading zeroes
			for (int i = 0; i < bytes.length; i++) {
				// Each leading zero byte adds one digit of index 0; the first non-zero byte stops
				// this. Example: bytes 0x00 0x3B give digit indices 0, 1, 1.
				if (bytes[i] == 0) {
					result.insert(0, ALPHABET.charAt(0));
				} else {
					break;
				}
			}
			return result.toString();
		} catch (Exception e) {
			mError = e;
		}
		return null;
	}
	
	/**
	 * Makes a new client for the address and returns the node's version; on failure it returns
	 * null, and any client created before the failure is kept.
	 */
	public String bindAddress(String address) {
		try {
			mIPFS = new IPFS(address);
			return mIPFS.version();
		} catch (Exception e) {
			mError = e;
		}
		return null;
	}
	
	@Override
	public Object scriptAddFileAtPath(BKScriptContext context, final String path) {
		// The executor resolves with the file hash or rejects with the error that addFileAtPath
		// stored.
		return context.createPromiseWithExecutor(new JSFunction(context, "function") {
			public void function(Object resolve, Object reject) {
				BKScriptContext context = (BKScriptContext)getContext();
				String value = addFileAtPath(path);
				if (value!=null) {
					context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{value}));
				}
				else {
					context.callWithArguments(reject, NSArray.getArrayWithObjects(new Object[]{mError}));
				}
			}
		});
	}
	
	@Override
	public Object scriptBindAddress(BKScriptContext context, final String address) {
		return context.createPromiseWithExecutor(new JSFunction(context, "function") {
			public void function(Object resolve, Object reject) {
				BKScriptContext context = (BKScriptContext)getContext();
				String value = bindAddress(address);
				if (value!=null) {
					context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{value}));
				}
				else {
					context.callWithArguments(reject, NSArray.getArrayWithObjects(new Object[]{mError}));
				}
			}
		});
	}
	
	/**
	 * Script object that forwards add and bind to the wrapped gateway, using its own script
	 * context.
	 */
	public static class Bridge extends JSObject implements BKIpfsGatewayExport {
		
		private BKIpfsGateway mIpfsGateway;
		
		public Bridge(BKScriptContext context, BKIpfsGateway ipfsGateway) {
			super(context, BKIpfsGatewayExport.class);
			mIpfsGateway = ipfsGateway;
		}
		
		@Override
		public Object add(String path) {
			BKScriptContext context = (BKScriptContext)getContext();
			return mIpfsGateway.scriptAddFileAtPath(context, path);
		}

		@Override
		public Object bind(String address) {
			BKScriptContext context = (BKScriptContext)getContext();
			return mIpfsGateway.scriptBindAddress(context, address);
		}
	}
}
