// Stand-in for cardslib's CardWithList (it.gmariotti.cardslib); not the real library.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/** A card with a header and a list of rows; subclasses supply both. */
public abstract class CardWithList extends Card {
    private List<ListObject> mChildren = new ArrayList<ListObject>();

    public CardWithList(Context context) {
        super(context);
    }

    public abstract int getChildLayoutId();

    protected abstract void initCard();

    protected abstract CardHeader initCardHeader();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Builds the card: initCard, then the header, then the rows. */
    public void init() {
        initCard();
        addCardHeader(initCardHeader());
        List<ListObject> children = initChildren();
        mChildren = children != null ? children : new ArrayList<ListObject>();
    }

    /** The rows built by init(). */
    public List<ListObject> getChildren() {
        return mChildren;
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener mOnItemClickListener;

        /**
         * The parent card is ignored in this stub. Cardslib's DefaultListObject keeps it and
         * returns it from getParentCard.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
