/*
 * Serves a book's files, images and URLs from two layered loaders. Every lookup asks the loader
 * over the book's data path first and falls back to a loader over the book's assets or resource
 * path, chosen by whether the book is embedded. Both loaders get the same cipher key, which is
 * generated from the book's info dictionary only when it has a "p-code" entry and otherwise stays
 * null. Image sizes can also come from a size map parsed from "imap.bon". When a key exists, file
 * URLs are handed out by relay servers, one per directory, created on first use and kept in a map.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.errs.KeyGenerator;

public class PapyrusBookResourceLoader extends PapyrusResourceLoader {
    private PapyrusBook mBook;
    private byte[] mCipherKey;
    private PapyrusResourceLoader mResourceLoader, mDataLoader;
    private HashMap<String, Object> mImageSizeMap;
    private HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;

    public PapyrusBookResourceLoader(PapyrusBook book, String keySource) {
        mBook = book;
        // Order matters: the loaders are built with mCipherKey, the image size map reads through
        // mResourceLoader, and the relay servers take the key once it is known.
        initCipherKey(keySource);
        initResourceLoaders();
        initImageSizeMap();
        initMediaRelayServers();
    }

    /**
     * Returns the cached server for basePath, or starts a new one with the cipher key; a server
     * that fails to start is not cached and null is returned, so the next call for the same path
     * tries again.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer server = mMediaRelayServers.get(basePath);
        if (server == null) {
            server = new PapyrusMediaRelayServer(basePath, mCipherKey);
            if (server.start()) {
                mMediaRelayServers.put(basePath, server);
            } else {
                server = null;
            }
        }
        return server;
    }

    private void initCipherKey(String keySource) {
        HashMap<String, Object> infoDict = mBook.getInfoDict();
        // Without "p-code" the key stays null, which the loaders receive as is and which makes
        // getFileURLWithPath skip the relay servers.
        if (infoDict.containsKey("p-code")) {
            KeyGenerator keyGenerator = new KeyGenerator(keySource);
            HashMap<String, String> infoDict2 = new HashMap<String, String>();
            // Only String values are passed to the key generator; entries of any other type in the
            // info dictionary are dropped.
            for (String key : infoDict.keySet()) {
                Object value = infoDict.get(key);
                if (value instanceof String) {
                    infoDict2.put(key, (String)value);
                }
            }
            mCipherKey = keyGenerator.generateKey(infoDict2);
        }
    }

    private void initImageSizeMap() {
        String path = mResourceLoader.getResourcePathWithName("imap.bon");
        if (path != null) {
            Object value = PapyrusBonParser.parseText(mResourceLoader.getStringWithContentsOfFile(path));
            // Any other parse result, or a missing file, leaves mImageSizeMap null, and
            // getSizeForImageNamed then skips the map step.
            if (value instanceof HashMap) {
                mImageSizeMap = (HashMap<String, Object>) value;
            }
        }
    }

    private void initMediaRelayServers() {
        // Without a key the servers serve files as they are (object views that ask for a local
        // server); file URLs go through a server only when there is a key.
        mMediaRelayServers = new HashMap<String, PapyrusMediaRelayServer>();
    }

    private void initResourceLoaders() {
        mResourceLoader = mBook.isEmbedded() ? new PapyrusAssetResourceLoader(mBook.getAssetPath(), mCipherKey) : new PapyrusFileResourceLoader(mBook.getResourcePath(), mCipherKey);
        mDataLoader = new PapyrusFileResourceLoader(mBook.getDataPath(), mCipherKey);
    }

    public byte[] getCipherKey() {
        return mCipherKey;
    }

    @Override
    public String getDataPathWithName(String filename) {
        return NSString.getStringByAppendingPathComponent(mBook.getDataPath(), filename);
    }

    /**
     * Unlike the one-argument form, this creates the subdirectory when it is missing: data path
     * /d, subdirectory notes and filename a.txt give /d/notes/a.txt after /d/notes is created, but
     * the file itself is not created.
     */
    @Override
    public String getDataPathWithName(String filename, String subdirectory) {
        String basePath = NSString.getStringByAppendingPathComponent(mBook.getDataPath(), subdirectory);
        String path = NSString.getStringByAppendingPathComponent(basePath, filename);
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        return path;
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path) {
        // Data-path files take precedence over book resources at the same path; only a null result
        // falls through to the resource loader.
        byte[] data = mDataLoader.getDataWithContentsOfFile(path);
        if (data == null) {
            data = mResourceLoader.getDataWithContentsOfFile(path);
        }
        return data;
    }

    @Override
    public Size getSizeForImageNamed(String filename, boolean landscape, boolean hiRes) {
        // A 0 by 0 size counts as unknown and moves on to the next source: first the size map,
        // keyed by the file name the resource loader would select, whose entry must hold exactly
        // two strings, so ["320", "480"] gives 320 by 480; then the resource loader's own
        // measurement.
        Size size = mDataLoader.getSizeForImageNamed(filename, landscape, hiRes);
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
            PapyrusImageSpec spec = mResourceLoader.selectImageNamed(filename, landscape, hiRes);
            if (spec != null && mImageSizeMap != null) {
                ArrayList<Object> value = NSDictionary.getArrayForKey(mImageSizeMap, spec.fileName);
                if (value != null && value.size() == 2) {
                    float w = NSString.floatValue(NSArray.getStringAtIndex(value, 0));
                    float h = NSString.floatValue(NSArray.getStringAtIndex(value, 1));
                    size = new Size(w, h);
                }
            }
        }
        // This also catches a map entry that parsed to 0 by 0, so such an entry never hides the
        // resource loader's size.
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
            size = mResourceLoader.getSizeForImageNamed(filename, landscape, hiRes);
        }
        return size;
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        String str = mDataLoader.getStringWithContentsOfFile(path);
        if (str == null) {
            str = mResourceLoader.getStringWithContentsOfFile(path);
        }
        return str;
    }

    @Override
    public Uri getFileURLWithPath(String path) {
        // With a key, path /a/b/img.png is served by the relay server for /a/b under the name
        // img.png; if that server cannot start, the plain URL from the superclass is used.
        if (mCipherKey != null) {
            PapyrusMediaRelayServer server = getMediaRelayServerForBasePath(NSString.getStringByDeletingLastPathComponent(path));
            if (server != null) {
                return server.getURLWithFilename(NSString.getLastPathComponent(path));
            }
        }
        return super.getFileURLWithPath(path);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Only the data loader's registry is returned; the resource loader's is not consulted.
        return mDataLoader.getImageRegistry();
    }

    @Override
    public String getResourcePathWithName(String filename) {
        String path = mDataLoader.getResourcePathWithName(filename);
        if (path == null) {
            path = mResourceLoader.getResourcePathWithName(filename);
        }
        return path;
    }

    @Override
    public String getResourcePathWithName(String filename, String subdirectory) {
        String path = mDataLoader.getResourcePathWithName(filename, subdirectory);
        if (path == null) {
            path = mResourceLoader.getResourcePathWithName(filename, subdirectory);
        }
        return path;
    }

    @Override
    public Uri getResourceURLWithName(String filename) {
        // A URL from the data loader is returned as is, while a resource-loader path goes through
        // getFileURLWithPath and so through a relay server when a key exists.
        Uri URI = mDataLoader.getResourceURLWithName(filename);
        if (URI == null) {
            String path = mResourceLoader.getResourcePathWithName(filename);
            if (path != null) {
                URI = getFileURLWithPath(path);
            }
        }
        return URI;
    }

    @Override
    public Uri getResourceURLWithName(String filename, String subdirectory) {
        Uri URI = mDataLoader.getResourceURLWithName(filename, subdirectory);
        if (URI == null) {
            String path = mResourceLoader.getResourcePathWithName(filename, subdirectory);
            if (path != null) {
                URI = getFileURLWithPath(path);
            }
        }
        return URI;
    }

    @Override
    public String getUniqueKey() {
        return mBook.getIdentifier();
    }

    @Override
    public UIImage loadImageNamed(String name, boolean landscape, boolean hiRes) {
        UIImage image = mDataLoader.loadImageNamed(name, landscape, hiRes);
        if (image == null) {
            image = mResourceLoader.loadImageNamed(name, landscape, hiRes);
        }
        return image;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String filename, boolean landscape, boolean hiRes) {
        PapyrusImageSpec spec = mDataLoader.selectImageNamed(filename, landscape, hiRes);
        if (spec == null) {
            spec = mResourceLoader.selectImageNamed(filename, landscape, hiRes);
        }
        return spec;
    }
}
