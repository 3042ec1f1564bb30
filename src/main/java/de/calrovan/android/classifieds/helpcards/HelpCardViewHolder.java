/*
 * Holds the views of one help card item and fills them from a card's image, title and description
 * resources.
 */
package de.calrovan.android.classifieds.helpcards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;

public class HelpCardViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final TextView title;
    private final TextView description;
    private final Button buttonGotIt;

    /**
     * The four child views are looked up once here, and setHelpCard relies on the inflated layout
     * containing all four ids.
     */
    public HelpCardViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.helpcard_image);
        title = (TextView) itemView.findViewById(R.id.helpcard_title);
        description = (TextView) itemView.findViewById(R.id.helpcard_description);
        buttonGotIt = (Button) itemView.findViewById(R.id.helpcard_button_gotit);
    }

    public void setHelpCard(HelpCardManager.HelpCard helpCard, View.OnClickListener gotItListener) {
        image.setImageResource(helpCard.imageRes);
        title.setText(helpCard.titleRes);
        description.setText(helpCard.descriptionRes);
        // Each bind replaces the button's previous listener, so a recycled holder only acts for
        // the card it currently shows.
        buttonGotIt.setOnClickListener(gotItListener);
    }
}
