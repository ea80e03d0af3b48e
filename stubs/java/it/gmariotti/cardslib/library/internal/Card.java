// Stand-in for cardslib's Card (it.gmariotti.cardslib); not the real library.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card: a context and an optional header. */
public class Card {
    private final Context mContext;
    private CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
