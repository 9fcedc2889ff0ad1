/*
 * Row view for one audio mark. Once the base view has inflated, it looks up a background view and
 * five labels by tag and hands each to the base cell's setters; no actions are attached.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusAudioMarkTableViewCell;

public class AudioMarkTableViewCell extends PapyrusAudioMarkTableViewCell {
    public AudioMarkTableViewCell(Context context) {
        super(context);
    }
    public AudioMarkTableViewCell(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioMarkTableViewCell(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    public void onInflateView() {
        // Tags are searched only within this cell, so each row finds its own labels even though
        // the same tags repeat in every row.
        super.onInflateView();

        this.setBackgroundView((UIView)this.findViewWithTag("backgroundView", UIView.class));
        this.setTitleLabel((UILabel)this.findViewWithTag("titleLabel", UILabel.class));
        this.setTimeLabel((UILabel)this.findViewWithTag("timeLabel", UILabel.class));
        this.setPositionLabel((UILabel)this.findViewWithTag("positionLabel", UILabel.class));
        this.setNoteTextLabel((UILabel)this.findViewWithTag("noteTextLabel", UILabel.class));
        this.setDateLabel((UILabel)this.findViewWithTag("dateLabel", UILabel.class));
    }
}
