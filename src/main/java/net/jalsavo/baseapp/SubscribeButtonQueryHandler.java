package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.StoreMembership;

class StoreBaseView$59 implements RunBlock {
    final StoreBaseView this$0;
    final PapyrusButton val$button;
    final String val$membershipIdentifier;
    
    public StoreBaseView$59(StoreBaseView this$0, PapyrusButton val$button, String val$membershipIdentifier) {
        this.this$0 = this$0;
        this.val$button = val$button;
        this.val$membershipIdentifier = val$membershipIdentifier;
    }
    
    @Override
    public void run(final Object o) {
        final StoreMembership storeMembership = (StoreMembership)o;
        // Product identifiers come from the button's product and pricing-product properties. The
        // membership update runs only after this product list query calls back.
        final ArrayList arrayWithObjects = NSArray.getArrayWithObjects(new String[]{"product", "pricing-product"});
        final ArrayList<String> valuesForProperties = this.val$button.valuesForProperties(arrayWithObjects);
        // ignores-cache defaults to false when the button lacks it.
        final boolean boolValueForProperty = this.val$button.boolValueForProperty("ignores-cache", false);
        this.this$0.getMainStore().queryProductListForIdentifiers(valuesForProperties, boolValueForProperty, new StoreBaseView$59$1(this, storeMembership));
    }
}
