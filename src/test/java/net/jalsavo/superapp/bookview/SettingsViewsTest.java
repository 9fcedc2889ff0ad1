package net.jalsavo.superapp.bookview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.superapp.R;

/**
 * The story and webtoon readers' settings views bind their tagged parts as they inflate, so their
 * own layout code finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewsTest {

    @Test
    public void storyAndWebtoonSettingsLayOutTheirBoundParts() {
        for (String layout : new String[] { "storyview_controller_phone", "webtoonview_controller_phone" }) {
            PapyrusBookSettingsView settingsView = (PapyrusBookSettingsView) BaseKit.loadFromXml(layout)
                    .findViewById(R.id.settingsView);
            settingsView.layoutWithOrientation(PapyrusBook.Orientation.PORTRAIT);
            settingsView.layoutWithOrientation(PapyrusBook.Orientation.LANDSCAPE);
        }
    }
}
