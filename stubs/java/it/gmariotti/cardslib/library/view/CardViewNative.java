// Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib); not the real library.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * Draws a card: the header's layout (filled by setupInnerViewElements), then for a CardWithList
 * a LinearListView with one row per child. Tapping a row calls that row's OnItemClickListener.
 */
public class CardViewNative extends LinearLayout {
    private Card mCard;

    /**
     * Adds 8dp padding and a translucent grey fill only when the XML sets none. Cardslib's
     * CardViewNative is a support-library CardView that takes its look from its own card layouts.
     */
    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // a plain look unless the layout XML set its own padding or background
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
        }
        if (getBackground() == null) {
            setBackgroundColor(0x1F808080);
        }
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        buildViews();
    }

    /** Drops the current views and draws the new card. */
    public void replaceCard(Card card) {
        setCard(card);
    }

    private void buildViews() {
        removeAllViews();
        if (mCard == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = mCard.getCardHeader();
        if (header != null && header.getInnerLayout() != 0) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            addView(headerView);
            header.setupInnerViewElements(this, headerView);
        }
        if (mCard instanceof CardWithList) {
            CardWithList card = (CardWithList) mCard;
            final LinearListView list = new LinearListView(getContext());
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            List<CardWithList.ListObject> children = card.getChildren();
            for (int i = 0; i < children.size(); i++) {
                final int position = i;
                final CardWithList.ListObject object = children.get(i);
                View row = inflater.inflate(card.getChildLayoutId(), list, false);
                row = card.setupChildView(position, object, row, list);
                if (row == null) {
                    continue;
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CardWithList.OnItemClickListener listener = object.getOnItemClickListener();
                        if (listener != null) {
                            listener.onItemClick(list, v, position, object);
                        }
                    }
                });
                list.addView(row);
            }
        }
    }
}
