// Stand-in for cardslib's LinearListView (it.gmariotti.cardslib); not the real library.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A vertical LinearLayout holding one view per card row. */
public class LinearListView extends LinearLayout {

    /**
     * Rows are added directly here; cardslib's LinearListView builds them from an adapter.
     */
    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
