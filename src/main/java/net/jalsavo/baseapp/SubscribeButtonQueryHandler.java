/*
 * Receives a membership from the store, then reads the button's product identifiers and cache flag
 * and asks the store for that product list. SubscribeProductListHandler carries the membership on
 * to the main-thread button update.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.StoreMembership;

class SubscribeButtonQueryHandler implements RunBlock {
    final StoreBaseView owner;
    final PapyrusButton button;
    final String membershipIdentifier;
    
    public SubscribeButtonQueryHandler(StoreBaseView owner, PapyrusButton button, String membershipIdentifier) {
        this.owner = owner;
        this.button = button;
        this.membershipIdentifier = membershipIdentifier;
    }
    
    @Override
    public void run(final Object result) {
        // The result must be a StoreMembership or null, or the cast throws.
        final StoreMembership storeMembership = (StoreMembership)result;
        // Identifiers from both the "product" and "pricing-product" properties feed one product
        // list query.
        final ArrayList productProperties = NSArray.getArrayWithObjects(new String[]{"product", "pricing-product"});
        final ArrayList<String> productIdentifiers = this.button.valuesForProperties(productProperties);
        // The cache flag comes from the button's "ignores-cache" property, with false as the
        // default.
        final boolean ignoresCache = this.button.boolValueForProperty("ignores-cache", false);
        this.owner.getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoresCache, new SubscribeProductListHandler(this, storeMembership));
    }
}
