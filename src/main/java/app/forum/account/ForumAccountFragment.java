/*
 * Builds a forum module's account screen from two list cards. The account card offers sign-in,
 * sign-up, messages, conversations, profile and sign-out rows, chosen by sign-in state and by what
 * the forum allows. The forum card offers people and statistics rows. onActivityCreated reads the
 * module id, looks up the shared ForumModule state, hides both cards and starts LoadAccountTask.
 * That task loads the forum config and account in the background, signing in with stored
 * credentials first when needed, then rebuilds both cards from forumState and fades out the
 * progress bar. The options menu can restart the load and, when permitted, opens a search that
 * hands queries to the search activity.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hovatek.mobile.R;

import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Application context cast in onCreate; it carries the forum manager, stored credentials and
     * theme manager used by every other member, so nothing that reads it may run before onCreate.
     */
    public ApplicationContext context;

    /**
     * Module id read from the "ARG_MODULE_ID" argument in onActivityCreated; it is passed to every
     * forumManager call and to every activity this screen launches.
     */
    public long moduleId;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, which is why
     * onQueryTextSubmit checks it before collapsing.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Assigned only when the search item is made visible; setupSearchView dereferences it, so it
     * must be set before that call.
     */
    public SearchView searchView;

    /**
     * Shared per-module state: the background load fills its forumConfig and accountInfo, the card
     * builders read its flags when creating rows, and sign-out clears accountInfo.
     */
    public ForumModule forumState;

    /**
     * Account card container found in the activity's layout; it stays hidden until the first load
     * finishes.
     */
    public CardViewNative accountCard;
    /**
     * Forum card container, hidden and shown on the same schedule as accountCard.
     */
    public CardViewNative forumCard;

    /**
     * Most recently started load; the refresh item checks its status so a tap during a running
     * load does not start a second one, while onActivityCreated and onActivityResult replace it
     * unconditionally.
     */
    public LoadAccountTask loadTask;

    /**
     * Hides the progress bar once its fade-out ends; a view animation reverts the view when it
     * finishes, so without setting GONE the bar would pop back at full opacity.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Fades the progress bar out when a load finishes; the getView check matters because the task
     * can complete after the fragment's view is gone, and any other failure is logged rather than
     * thrown.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Binds the search view to the host activity's searchable configuration when the search
     * service is available, then registers this fragment for query and close events so submissions
     * reach onQueryTextSubmit; any exception is logged and the menu stays usable.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Shows the progress bar before a load; with no null check here, a missing view ends in the
     * catch block and is only logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false leaves text changes to the search view's default handling; nothing is done
     * per keystroke.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens the search activity with the module id and the query, so the query goes there rather
     * than through the search view's own dispatch; returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);

        // Collapses the expanded search field after launching, so returning to this screen shows
        // the icon instead of the old query.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Requires fragment arguments holding the module id; the cards are looked up in the activity's
     * view tree, so they must be attached by the time this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumState = context.forumManager.getForumModule(moduleId);

        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Only request code 111 reloads the account; any other result is handed to the superclass and
     * nothing is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Registering for an options menu makes the system call onCreateOptionsMenu; the context
     * captured here is read by onCreateView and every later callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Relies on forumState, which onActivityCreated sets, and is wrapped in a try so a failure
     * only logs and leaves the inflated menu in place.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is hidden unless the host is MainActivity and either guests may search or the
            // user is signed in; for example, a guest on a forum without guest search sees no
            // search item.
            if ((!forumState.isGuestSearchAllowed() && !forumState.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                // Associate searchable configuration with the SearchView
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // When the contrast colour for the action bar background is white, the bar is
                // dark, so both icons are tinted white; otherwise they get grey600 to stay visible
                // on a light bar.
                if (ColorUtils.getContrastColor(context.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(context, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(context, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(context, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(context, searchMenuItem, R.color.grey600);
                }

            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks the dark or light layout from the current theme; inflating with a null parent means no
     * parent layout parameters are applied to the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * Refresh starts a new load only when there is none yet or the last one reached FINISHED, so
     * repeated taps while loading are ignored; the return value always comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-asserts menu visibility on every resume, so this fragment's items show whenever it
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Returning false lets the search view carry out its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }


    /**
     * Loads missing forum and account data off the main thread, then rebuilds both cards on the
     * main thread.
     */
    public class LoadAccountTask extends AsyncLoadTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        /**
         * Each load step runs only when its data is missing: config when forumConfig is null,
         * account when accountInfo is null. Before loading the account it signs in with saved
         * credentials if the manager is not signed in. Any exception is logged and turns the
         * result into false.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // load forum info if necessary
                if (forumState.forumConfig == null)
                    context.forumManager.loadForumConfig(moduleId);

                // load account info if necessary
                if (forumState.accountInfo == null) {
                    // sign in with the saved credentials first
                    if (!context.forumManager.isSignedIn()) {
                        // Credentials are looked up per module state; after a sign-out they have
                        // been set to null.
                        String userName = context.credentials.getUserName(forumState);
                        String password = context.credentials.getPassword(forumState);
                        context.forumManager.signIn(userName, password);
                    }
                    context.forumManager.loadAccount(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // The load may finish after the fragment is detached, when getString and other
            // resource calls would throw, so the rebuild is skipped.
            if (!isAdded())
                return;

            // Account Card
            AccountCard accountCardView = new AccountCard(context);
            // init calls back into initCardHeader and initChildren, so the rows reflect forumState
            // as it stands now, whatever the success flag says.
            accountCardView.init();
            // A new container gets setCard; later loads use replaceCard so a refresh swaps the
            // content in place.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardView);
            } else {
                accountCard.replaceCard(accountCardView);
            }
            accountCard.setVisibility(View.VISIBLE);

            // Builds the forum card the same way, with the same first-time versus refresh
            // handling.
            ForumCard forumCardView = new ForumCard(context);
            forumCardView.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCardView);
            } else {
                forumCard.replaceCard(forumCardView);
            }
            forumCard.setVisibility(View.VISIBLE);

            // Fades the progress bar only after both cards are visible.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Clears the module's stored account and the whole forum cache in the background;
     * clearAccount's result is kept in cleared. This runs after sign-out has already reset the
     * in-memory account.
     */
    public class ClearAccountTask extends AsyncLoadTask<Void, Void, Void> {
        public boolean cleared;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The account is cleared before the cache, and both calls run on the background
            // thread.
            cleared = context.forumManager.clearAccount(moduleId);
            // clear cached items
            context.forumManager.clearCache();
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // Only checks that the fragment is still added; no view is touched after the clear.
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * List card of account actions; its header and rows read forumState each time init runs.
     */
    public class AccountCard extends CardWithList {

        public AccountCard(Context context) {
            super(context);
        }

        /**
         * Uses the same dark or light row layouts as ForumCard, chosen by the current theme.
         */
        @Override
        public int getChildLayoutId() {
            if (context.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        /**
         * Shows the user name and avatar only when signed in with a non-empty name; otherwise the
         * generic title is used and avatarUrl stays null, so the header falls back to a default
         * avatar. Short-circuiting means accountInfo is not read when signed out.
         */
        @Override
        public CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(getContext());
            if (!forumState.isSignedIn() || TextUtils.isEmpty(forumState.accountInfo.userName)) {
                header.setTitle(getString(R.string.account));

            } else {
                header.setTitle(forumState.accountInfo.userName);
                header.avatarUrl = forumState.accountInfo.avatarUrl;
            }
            return header;
        }

        /**
         * Rebuilt from scratch on every initChildren call, so stale rows never carry over between
         * loads.
         */
        public List<CardWithList.ListObject> rows;

        /**
         * Row order follows the order of the checks. For example, a guest on a forum that allows
         * sign-up gets Sign in then Sign up, while a signed-in user on a forum with messaging but
         * no conversations gets Messages, Profile, Sign out.
         */
        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();
            if (!forumState.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (!forumState.isSignedIn() && forumState.canSignUp()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }
            if (forumState.isSignedIn() && forumState.canMessage()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }
            if (forumState.isSignedIn() && forumState.canConversation()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }
            if (forumState.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.profile);
                row.action = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumState.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                rows.add(row);
            }


            return rows;
        }

        /**
         * Fills a recycled row view from the row's fields; value is not set by these rows, so the
         * value text is empty. The icon is tinted with the value text colour so it follows the
         * theme's text colour.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            AccountRow row = (AccountRow) object;
            labelView.setText(row.title);
            valueView.setText(row.value);
            iconView.setImageResource(row.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        /**
         * Card header with an avatar image and a theme-coloured title.
         */
        public class AccountHeader extends CardHeader {

            /**
             * Set only for a signed-in user with a non-empty name; when empty, a default avatar is
             * shown instead.
             */
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * An empty avatarUrl loads the theme's default avatar drawable, and any other value
             * loads the URL through Fresco. Passing the old controller lets Fresco reuse it when
             * the header is bound again. Image errors are logged so the title is still set.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // For onBind ThumbNail
                    DraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.themeManager.isDarkTheme()) {
                                    imageView.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(imageView.getController())
                                                    .build());
                                } else {
                                    imageView.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(imageView.getController())
                                                    .build());
                                }
                            } else {
                                imageView.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(imageView.getController())
                                                .build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // Retrieve elements
                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle holds the value given to setTitle in initCardHeader.
                        titleView.setText(mTitle);
                        if (context.themeManager.isDarkTheme()) {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One account action row; title, icon and action are set by initChildren right after
         * construction.
         */
        public class AccountRow extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;
            public String action;

            /**
             * Each row installs its own click listener when it is built.
             */
            public AccountRow(Card card) {
                super(card);
                initClickListener();
            }

            public final void initClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int columnIndex, CardWithList.ListObject object) {
                        AccountRow row = (AccountRow) object;
                        // Open Message Activity
                        if (row.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        // Open Conversation Activity
                        else if (row.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        // Open Settings Activity
                        else if (row.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        // Open People Activity
                        else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        // Open Profile Activity
                        else if (row.action.equals("PROFILE")) {
                            // Re-checks sign-in at click time, since the state can change after
                            // the card was built, and passes the stored user name and id.
                            if (forumState.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumState.accountInfo.userName);
                                intent.putExtra("ARG_USER_ID", forumState.accountInfo.userId);
                                context.startActivity(intent);
                            }
                        }
                        // Open SignIn Activity
                        else if (row.action.equals("SIGNIN")) {
                            // Started through the host activity for result with code 3, so the
                            // result arrives in the activity's onActivityResult.
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        }
                        // Open SignUp Activity
                        else if (row.action.equals("SIGNUP")) {
                            // Sign-up is likewise started through the host activity, with code 7.
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        }
                        // SignOut
                        else if (row.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing No dismisses the
                            // dialog with no change.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Clearing accountInfo and the stored credentials
                                                    // stops the next load from signing in again
                                                    // automatically. The stored account and cache are
                                                    // then cleared in the background, and MainActivity
                                                    // refreshes the module; the cast requires the host
                                                    // to be MainActivity.
                                                    forumState.accountInfo = null;
                                                    context.credentials.setUserName(forumState, null);
                                                    context.credentials.setPassword(forumState, null);
                                                    new ClearAccountTask().execute();
                                                    ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                                }

                                            }).setNegativeButton(getString(R.string.no), null)
                                    .show();

                        }
                    }
                });
            }
        }
    }

    /**
     * List card of forum-wide links; its rows depend only on the forum's feature flags.
     */
    public class ForumCard extends CardWithList {

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (context.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        /**
         * The header always shows the fixed forum title and no avatar is supplied.
         */
        @Override
        public CardHeader initCardHeader() {
            ForumHeader header = new ForumHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * Rebuilt on every initChildren call, like the account card's rows.
         */
        public List<CardWithList.ListObject> rows;

        /**
         * Adds People and Statistics in that order when enabled; with both disabled the list is
         * empty and only the header shows.
         */
        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();

            if (forumState.isPeopleEnabled()) {
                ForumActionRow row = new ForumActionRow(this);
                row.title = getString(R.string.people);
                row.action = "PEOPLE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumState.isStatisticsEnabled()) {
                ForumActionRow row = new ForumActionRow(this);
                row.title = getString(R.string.statistics);
                row.action = "STATISTICS";
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        /**
         * Fills rows the same way as the account card, tinting the icon with the value text
         * colour.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            ForumActionRow row = (ForumActionRow) object;
            labelView.setText(row.title);
            valueView.setText(row.value);
            iconView.setImageResource(row.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return convertView;
        }

        /**
         * Header for the forum card; its icon is shown only when avatarUrl is non-empty.
         */
        public class ForumHeader extends CardHeader {

            public String avatarUrl;

            public ForumHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * An empty avatarUrl hides the icon view entirely instead of loading a placeholder,
             * and load errors are only logged.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // For onBind ThumbNail
                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            try {
                                imageView.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(imageView.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // Retrieve elements
                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle holds the forum title set in initCardHeader, coloured per theme.
                        titleView.setText(mTitle);
                        if (context.themeManager.isDarkTheme()) {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One forum link row, filled by initChildren after construction.
         */
        public class ForumActionRow extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;
            public String action;

            public ForumActionRow(Card card) {
                super(card);
                initClickListener();
            }

            public final void initClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int columnIndex, CardWithList.ListObject object) {
                        // Opens the statistics or people activity for this module; any other
                        // action string does nothing.
                        ForumActionRow row = (ForumActionRow) object;
                        // Open Statistics Activity
                        if (row.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                        // Open People Activity
                        else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
