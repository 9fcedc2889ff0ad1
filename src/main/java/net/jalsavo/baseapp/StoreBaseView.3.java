package net.jalsavo.baseapp;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptDownloader;
import net.jalsavo.basekit.BKScriptUploader;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.JSObjectUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.ZipArchive;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExportImpl {

    private StoreCatalog mCatalog;
    private ArrayList<ContainerObjectView> mContainerViews;
    private Delegate mDelegate;
    private String mLayout;
    private ArrayList<PapyrusObject> mObjectCache;

    public void configureScriptContext(final BKScriptContext context) {
        context.setObjectForKeyedSubscript("require", new JSFunction(context, "function") {
            public Object function(String name) {
                BKScriptContext _context = (BKScriptContext) getContext();

                String basePath = null;
                String moduleName = name;
                String modulePath = null;

                if (mCatalog.isEmbedded()) basePath = mCatalog.getAssetPath();
                else basePath = mCatalog.getResourcePath();

                modulePath = getScriptPathForModuleName(moduleName, mCatalog, _context);

                if (modulePath == null) {
                    if (!mCatalog.getName().equals("MainApp")) {
                        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp"); // 디폴트 모듈

                        if (catalog.isEmbedded()) basePath = catalog.getAssetPath();
                        else basePath = catalog.getResourcePath();

                        modulePath = getScriptPathForModuleName(moduleName, catalog, _context);
                    }
                }

                if (modulePath != null) {
                    // modules are cached under their standardized path
                    String cacheKey = NSString.getStringByStandardizingPath(modulePath);

                    Object moduleObj = _context.getCachedModuleForKey(cacheKey);
                    if (moduleObj == null) {
                        PapyrusResourceLoader resourceLoader = getResourceLoader();
                        String moduleData = resourceLoader.getStringWithContentsOfFile(modulePath);
                        if (moduleData != null) {
                            if (NSString.getPathExtension(modulePath).toLowerCase().equals("json")) {
                                moduleObj = _context.evaluateJsonText(moduleData);
                            } else {
                                moduleObj = _context.evaluateScriptAtPath(moduleData, modulePath, moduleName);
                            }
                        }
                        if (moduleObj != null) {
                            HashMap __ENV__ = new HashMap();

                            String relPath = getRelativePathForScriptPath(modulePath, basePath);
                            __ENV__.put("path", relPath);
                            __ENV__.put("dir-path", NSString.getStringByDeletingLastPathComponent(relPath));
                            __ENV__.put("module", moduleName);
                            JSObjectUtils.setValueForKey(_context, moduleObj, "__ENV__", __ENV__);

                            _context.cacheModuleForKey(cacheKey, moduleObj);
                        }
                    }
                    return moduleObj;
                }
                return null;
            }
        });

        context.setObjectForKeyedSubscript("include", new JSFunction(context, "function") {
            public Object function(String name) {
                BKScriptContext _context = (BKScriptContext) getContext();

                String modulePath = getScriptPathForRelativePath(name, _context);
                if (modulePath != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String moduleData = resourceLoader.getStringWithContentsOfFile(modulePath);
                    if (moduleData != null) {
                        if (NSString.getPathExtension(modulePath).toLowerCase().equals("json")) {
                            return _context.evaluateJsonText(moduleData);
                        } else {
                            return _context.evaluateScriptAtPath(moduleData, modulePath);
                        }
                    }
                }
                return null;
            }
        });

        // the native fetch stays reachable so the wrapper below can add session headers
        context.setObjectForKeyedSubscript("__internal_fetch", context.getObjectForKeyedSubscript("fetch"));
        context.setObjectForKeyedSubscript("fetch", new JSFunction(context, "function") {
            public Object function(String url, HashMap<String, Object> params, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();

                ArrayList args = new ArrayList();
                HashMap _params = params;
                boolean includesSessionHeaders = NSDictionary.getBoolForKey(options, "includes-session-headers");
                if (includesSessionHeaders) _params = getFetchParamsAddingSessionHeaders(_params);

                args.add(url);
                if (_params != null) args.add(_params);

                return callWithArguments(_context, "__internal_fetch", args);
            }
        });

        context.setObjectForKeyedSubscript("read", new JSFunction(context, "function") {
            public Object function(String rootName, String path, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        PapyrusResourceLoader resourceLoader = getResourceLoaderForVariables(options);
                        String srcPath = getPathForRootPath(rootName, path);
                        if (srcPath != null) {
                            String srcText = resourceLoader.getStringWithContentsOfFile(srcPath);
                            if (srcText == null) srcText = BKFileManager.getStringWithContentsOfFile(srcPath);

                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcText));
                        } else {
                            _context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("write", new JSFunction(context, "function") {
            public Object function(String rootName, String path, String str) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        String distDirPath = NSString.getStringByDeletingLastPathComponent(distPath);
                        if (!BKFileManager.directoryExistsAtPath(distDirPath)) {
                            BKFileManager.createDirectoryAtPath(distDirPath, true);
                        }
                        if (NSString.writeToFile(str, distPath, true)) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("exist", new JSFunction(context, "function") {
            public Object function(String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String srcPath = getPathForRootPath(rootName, path);
                        if (srcPath != null && (BKAssetManager.fileExistsAtPath(srcPath) || BKFileManager.fileExistsAtPath(srcPath))) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("download", new JSFunction(context, "function") {
            public Object function(String srcStr, String rootName, String path, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        BKScriptDownloader downloader = new BKScriptDownloader(_context);

                        String distPath = getPathForRootPath(rootName, path);
                        String distDirPath = NSString.getStringByDeletingLastPathComponent(distPath);
                        if (!BKFileManager.directoryExistsAtPath(distDirPath)) {
                            BKFileManager.createDirectoryAtPath(distDirPath, true);
                        }
                        downloader.downloadFileAtURL(NSURL.getURLWithString(srcStr), distPath, options, new RunBlock() {
                            @Override
                            public void run(Object response) {
                                byte[] data = (byte[]) response;
                                if (data != null) {
                                    _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                                } else {
                                    _context.callWithArguments(reject, null);
                                }
                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("upload", new JSFunction(context, "function") {
            public Object function(String distStr, String srcPath, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        BKScriptUploader uploader = new BKScriptUploader(_context);

                        uploader.uploadFileToURL(NSURL.getURLWithString(distStr), srcPath, options, new RunBlock() {
                            @Override
                            public void run(Object response) {
                                byte[] data = (byte[]) response;
                                if (data != null) {
                                    _context.callWithArguments(resolve, NSArray.getArrayWithObjects(srcPath));
                                } else {
                                    _context.callWithArguments(reject, null);
                                }
                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("zip", new JSFunction(context, "function") {
            public Object function(String srcPath, String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        if (distPath != null) {
                            ZipArchive.createZipFileAtPath(distPath, srcPath);
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("unzip", new JSFunction(context, "function") {
            public Object function(String srcPath, String rootName, String path) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        String distPath = getPathForRootPath(rootName, path);
                        if (distPath != null) {
                            ZipArchive.unzipFileAtPath(srcPath, distPath);
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(distPath));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("media", new JSFunction(context, "function") {
            public Object function(String dir, String filename, HashMap<String, Object> options) {
                BKScriptContext _context = (BKScriptContext) getContext();
                return _context.createPromiseWithExecutor(new JSFunction(_context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext _context = (BKScriptContext) getContext();

                        Object media = getScriptMediaForType(dir, filename, options, _context);
                        if (media != null) {
                            _context.callWithArguments(resolve, NSArray.getArrayWithObjects(media));
                        } else {
                            _context.callWithArguments(reject, null);
                        }
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        context.setObjectForKeyedSubscript("$data", getTemplateVariables());
        context.setObjectForKeyedSubscript("$env", getEnvironment());

        if (mDelegate instanceof StoreViewBaseController)
            context.setObjectForKeyedSubscript("controller", new StoreViewBaseController.Bridge(context, (StoreViewBaseController) mDelegate));
        context.setObjectForKeyedSubscript("view", new Bridge(context, this));
        if (getOwner() != null)
            context.setObjectForKeyedSubscript("owner", new PapyrusObjectView.Bridge(context, getOwner()));
    }

    public void deactivateScriptContext(final BKScriptContext context) {
        context.addOperation(new Runnable() {
            public void run() {
                StoreViewBaseController.Bridge controller = (StoreViewBaseController.Bridge) context.getObjectForKeyedSubscript("controller");
                if (controller != null) {
                    controller.deactivate();
                    context.releaseValue(controller);
                }
                Bridge view = (Bridge) context.getObjectForKeyedSubscript("view");
                if (view != null) {
                    view.deactivate();
                    context.releaseValue(view);
                }
                PapyrusObjectView.Bridge owner = (PapyrusObjectView.Bridge) context.getObjectForKeyedSubscript("owner");
                if (owner != null) {
                    owner.deactivate();
                    context.releaseValue(owner);
                }
                getScriptRuntime().removeContextDataForIdentifier(context.getIdentifier());
                context.deactivate();
                context.release();
            }
        });
    }

    public void detachDataBinding() {
        PapyrusTopSection topSection = getTopSection();
        ArrayList<String> bindingIds = null;
        if (topSection != null) {
            bindingIds = topSection.valuesForProperty("data-binding");
        }
        if (bindingIds != null && getDelegate() != null)
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingIds);
    }

    public void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject obj : NSArray.safeArray(getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) obj.getView();
            if (objectView != null && obj.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(obj.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    public void cacheObjects() {
        mObjectCache = new ArrayList<PapyrusObject>();
        for (PapyrusObject obj : getReusableObjects()) {
            mObjectCache.add(obj);
        }
        for (PapyrusObject obj : NSArray.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView) obj.getView();
            if (objectView != null && objectView.suspendsWhenReuse()) {
                objectView.suspend();
            }
        }
    }

    public boolean canOpenItem(StoreItem item) {
        return getBooksStorage().getItemForIdentifier(item.getIdentifier()).hasValidBook();
    }

    public boolean canPlayWithURLForMedia(Uri url, String label) {
        if (getDelegate() != null) {
            return getDelegate().storeViewCanPlayWithURLForMedia(url, label);
        }
        return false;
    }

    public boolean canUpdateItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().canUpdateItem(booksItem);
    }

    public void cancelReloadingSubviews() {
        ArrayList<ContainerObjectView> reloadingViews = new ArrayList<ContainerObjectView>();
        for (ContainerObjectView containerView : mContainerViews) {
            if (containerView.reloadsWhenAppear()) {
                reloadingViews.add(containerView);
            }
        }
        if (mDelegate != null) {
            for (ContainerObjectView containerView : reloadingViews) {
                mDelegate.storeViewDidCancelReloadingView(this, containerView);
            }
        }
    }

    @Override
    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index) {
        CardPageView pageView = cardView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    @Override
    public CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView cardView, DisplayUnit displayUnit, int index) {
        CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());
        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(18); // flexible width and height
        if (displayUnit != null && cardView.extendsData() && !displayUnit.isExtended()) {
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object result) {
                    pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
                    cardView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        }
        return pageView;
    }

    @Override
    public void cellViewDidSelectCell(CellObjectView cellView) {}

    @Override
    public StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView cellView, DisplayUnit displayUnit) {
        StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());
        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        cell.setAutoresizingMask(18); // flexible width and height
        if (displayUnit != null && cellView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object result) {
                    cell.setDisplayUnit(displayUnit, cellView.getCatalog());
                    cellView.didExtendDisplayUnitForCell(cell);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        }
        return cell;
    }

    public boolean containsItemInDownloadQueue(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().containsItemInDownloadQueue(booksItem);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean useSyntheticsIdentifier) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, useSyntheticsIdentifier);
        }
        return getMainStore().containsItemInPurchasedProducts(item, useSyntheticsIdentifier);
    }

    public boolean containsItemsForProductInBookcase(StoreProduct product, String bookcase) {
        for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, bookcase)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean useSyntheticsIdentifier) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, useSyntheticsIdentifier);
        }
        return getMainStore().containsItemsForProductInPurchasedProducts(product, useSyntheticsIdentifier);
    }

}
