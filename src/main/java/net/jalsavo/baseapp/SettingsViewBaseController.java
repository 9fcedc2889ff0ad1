/*
 * Drives a settings screen whose on/off switches and storage limit are kept in the user settings.
 * When checkbox views are built, storeViewCreateViewForObject asks isSelectedObject to preselect
 * them from four boolean settings. saveUserSettings copies the "settings" form back into the user
 * settings. It runs on the "save-settings" action and whenever the view disappears, unless
 * mSkipsSaving is set. didResetApp sets that flag, so a reset is not followed by the form writing
 * its old values back.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SettingsViewBaseController extends StoreViewBaseController {

    /**
     * Once true, viewDidDisappear no longer saves; set by didResetApp or setSkipsSaving.
     */
    private boolean mSkipsSaving;

    public SettingsViewBaseController(MainViewBaseController owner) {
        super(owner);
    }

    @Override
    public void release() {
        super.release();
    }

    //----------------------------------------------------------------------------
    @Override
    public String getXmlName() {
        // Picks the layout resource by device class, so tablets and phones load different
        // controller descriptions.
        return BaseKit.isTablet() ? "settingsview_controller_tablet" : "settingsview_controller_phone";
    }

    //----------------------------------------------------------------------------
    @Override
    public StoreCatalog getDefaultCatalog() {
        // Settings objects come from the "MainApp" catalog of the main store, within the
        // "settings" subcatalog below.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "settings";
    }

    //----------------------------------------------------------------------------
    @Override
    public void didResetApp() {
        mSkipsSaving = true;
    }

    //----------------------------------------------------------------------------
    public boolean isSelectedObject(PapyrusObject object) {
        // An object matches by its own identifier or by its group, so any object grouped under a
        // setting name reflects that setting too.
        if ( object.getIdentifier().equals("RemoteNotificationEnabled") || object.getGroup().equals("RemoteNotificationEnabled") ) {
            return getUserSettings().isRemoteNotificationEnabled() ? true : false;
        }else if ( object.getIdentifier().equals("BiometricEnabled") || object.getGroup().equals("BiometricEnabled") ) {
            return getUserSettings().isBiometricEnabled() ? true : false;
        }else if ( object.getIdentifier().equals("ScreenLockEnabled") || object.getGroup().equals("ScreenLockEnabled") ) {
            return getUserSettings().isScreenLockEnabled() ? true : false;
        }else if ( object.getIdentifier().equals("HomeScreenLockerEnabled") || object.getGroup().equals("HomeScreenLockerEnabled") ) {
            return getUserSettings().isHomeScreenLockerEnabled() ? true : false;
        }
        // Any other object, including the storage-size field, starts unselected.
        return false;
    }

    //----------------------------------------------------------------------------
    @Override
    public void viewDidDisappear() {
        if ( !mSkipsSaving )
            saveUserSettings();
        super.viewDidDisappear();
    }

    //----------------------------------------------------------------------------
    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // A box without an action of its own (the lock) writes the form when it is switched.
        if ( action.equals("save-settings") ) {
            // Saves before the script runs, so the script sees the updated user settings.
            saveUserSettings();
            // Queues the script named in the action parameters, then runs it at once with a null
            // result.
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
        }
        else {
            // Every other action keeps the inherited handling.
            super.didFireAction(action, dispatcher, params);
        }
    }

    //----------------------------------------------------------------------------
    public void saveUserSettings() {
        // With no "settings" form, nothing is written.
        HashMap<String,Object> formData = getCatalogView().getFormDataForIdentifier("settings");
        if ( formData != null ) {
            Object rawNotificationEnabled = formData.get("RemoteNotificationEnabled");
            // Each key is applied only when the form holds it, so a field missing from the layout
            // leaves the stored value unchanged.
            if ( rawNotificationEnabled != null ) {
                boolean isNotificationEnabled = NSDictionary.getBoolForKey(formData,"RemoteNotificationEnabled");
                getUserSettings().setRemoteNotificationEnabled(isNotificationEnabled);
            }
            Object rawEnabled = formData.get("BiometricEnabled");
            if ( rawEnabled != null ) {
                boolean isEnabled = NSDictionary.getBoolForKey(formData, "BiometricEnabled");
                getUserSettings().setBiometricEnabled(isEnabled);
            }
            Object rawScreenLockEnabled = formData.get("ScreenLockEnabled");
            if ( rawScreenLockEnabled != null ) {
                boolean screenLockEnabled = NSDictionary.getBoolForKey(formData, "ScreenLockEnabled");
                getUserSettings().setScreenLockEnabled(screenLockEnabled);
            }
            Object rawMaximumStorageSize = formData.get("MaximumStorageSize");
            if ( rawMaximumStorageSize != null ) {
                // The stored number is converted with intValue(), so the setting is an int.
                int maximumStorageSize = NSDictionary.getNumberForKey(formData, "MaximumStorageSize").intValue();
                getUserSettings().setMaximumStorageSize(maximumStorageSize);
            }
            Object rawHomeScreenLockerEnabled = formData.get("HomeScreenLockerEnabled");
            if ( rawHomeScreenLockerEnabled != null ) {
                boolean homeScreenLockerEnabled = NSDictionary.getBoolForKey(formData, "HomeScreenLockerEnabled");
                getUserSettings().setHomeScreenLockerEnabled(homeScreenLockerEnabled);
            }
        }
    }

    //----------------------------------------------------------------------------
    public void setSkipsSaving(boolean skipsSaving) {
        // Lets callers turn saving off or back on; true stops the save in viewDidDisappear.
        mSkipsSaving = skipsSaving;
    }

    public boolean skipsSaving() {
        return mSkipsSaving;
    }

    //----------------------------------------------------------------------------
    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView view, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper delegate) {
        // Only "checkbox" objects get a view here; for every other type this returns null.
        if ( object.getType().equals("checkbox") ) {
            // The stock view for a checkbox is cast to PapyrusCheckBox, so it can be preselected
            // before it is returned.
            PapyrusCheckBox checkBox = (PapyrusCheckBox) sbmlView.createViewForStockObject(object, view, delegate);
            if ( isSelectedObject(object) ) {
                checkBox.setSelected(true);
            }
            return checkBox;
        }
        return null;
    }
}
