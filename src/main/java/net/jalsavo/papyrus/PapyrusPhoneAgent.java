/*
 * Asks the user to confirm a phone call with a localized two-button prompt, then opens the dialer
 * with the number. callTo stores the number and shows the prompt under tag 9001.
 * didClickButtonAtIndex handles that tag and passes any other tag to the base agent.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;

public class PapyrusPhoneAgent extends PapyrusServiceAgent {

    private String mNumberToPrompt;

    public void callTo(String number) {
        // Tag 9001 links this prompt to the branch in didClickButtonAtIndex; both places must use
        // the same value.
        int tag = 9001;
        String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
        String message = BKResources.getLocalizedString(R.string.msg_phone_001, "전화를 거시겠습니까?");
        String cancelButtonTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
        String confirmButtonTitle = BKResources.getLocalizedString(R.string.label_call, "전화 걸기");
        promptMessageWithNumber(tag, title, message, cancelButtonTitle, confirmButtonTitle, null);
        // The number is stored after the prompt is shown, but before any button can be tapped. A
        // second callTo before the answer replaces it.
        mNumberToPrompt = number;
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        if (tag == 9001) {
            // Button index 1 starts the dial; any other index closes the prompt without doing
            // anything.
            if (index == 1) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call. It is started from the application object, which is outside any
                // activity, so FLAG_ACTIVITY_NEW_TASK is added.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mNumberToPrompt, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseKit.getApplication().startActivity(intent);
            }
        } else {
            super.didClickButtonAtIndex(index, tag);
        }
    }
}
