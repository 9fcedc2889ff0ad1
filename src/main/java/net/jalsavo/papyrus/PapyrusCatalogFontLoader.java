/*
 * Serves one catalog's fonts: it takes the catalog as delegate along with the catalog's font list,
 * and reports the catalog's identifier.
 */
package net.jalsavo.papyrus;

public class PapyrusCatalogFontLoader extends PapyrusFontLoader {

    private PapyrusCatalog mCatalog;

    public PapyrusCatalogFontLoader(PapyrusCatalog catalog) {
        super(catalog, catalog.getFontsData());
        mCatalog = catalog;
    }

    @Override
    public String getIdentifier() {
        return mCatalog.getIdentifier();
    }
}
