// Stand-in for cardslib's CardHeader (it.gmariotti.cardslib); not the real library.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A card header drawn from a layout; subclasses fill the inflated view. */
public class CardHeader {
    private final int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The layout resource the card view inflates for this header. */
    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Called with the inflated header layout; does nothing by default. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
