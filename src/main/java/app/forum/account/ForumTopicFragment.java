/*
 * Shows a forum module's topics, and in some modes its subscribed forums, in an endless-scrolling
 * list whose content is chosen by the DisplayMode passed in the fragment arguments.
 * onActivityCreated reads the arguments, builds the list with an optional spacer header and a
 * loading footer, and starts LoadTopicsTask. That task fetches page page+1 in the background and,
 * on success, turns the results into ForumListItem rows that are appended to ForumTopicAdapter.
 * The fields page, hasMore and loading are shared by the task, the scroll listener and the refresh
 * paths; a refresh resets page to -1 and clears the adapter before it loads again. Taps open
 * topics through the host's TopicSelectionListener or push a forum fragment into the parent
 * fragment, and the context menu subscribes to or shares topics.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.hovatek.mobile.R;

import app.core.config.Constants.AnalyticsScreen;
import app.core.config.Constants.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumRepository;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.helper.ColorHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Besides the list lifecycle, the fragment receives search submissions from the SearchView,
 * pull-to-refresh from the swipe layout, and up or down scroll gestures from the
 * ObservableListView, which hide or show the floating button and the host toolbar.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onAttach from the host activity, which must implement the interface; openTopic hands
     * each selected topic to it.
     */
    public TopicSelectionListener topicSelectionListener;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ApplicationContext appContext;
    /**
     * Created by the first successful LoadTopicsTask and kept across view re-creation, so a
     * fragment coming back from the back stack can reattach its rows without reloading.
     */
    public ForumTopicAdapter adapter;
    /**
     * The most recent load task. The scroll listener only starts a new page when this task has
     * FINISHED, and it is non-null from onActivityCreated onward, so it also gates refresh and
     * paging.
     */
    public LoadTopicsTask loadTask;
    public TextView emptyView;
    public ObservableListView listView;
    /**
     * 1 when a spacer header row is added to the list, otherwise 0. ListView positions are one
     * higher than adapter indexes when the header exists, so click and context-menu code subtracts
     * this value and getChildViewAt callers add it back.
     */
    public int headerOffset;
    /**
     * Loading indicator row. It is added only while hasMore is true and is removed once a short or
     * unpaged result shows there is nothing more to fetch.
     */
    public View footerView;
    public View headerView;
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Whether another page may exist. A page with fewer than pageSize topics, or a
     * StartedBy/RepliedBy load, sets it to false; a reload starting from page -1 sets it back to
     * true in onPreExecute.
     */
    public boolean hasMore = true;
    /**
     * True from LoadTopicsTask.onPreExecute until its onPostExecute, so the scroll listener does
     * not start a second page request while one is running.
     */
    public boolean loading = false;

    public long moduleId;
    public String forumId;
    public String searchQuery;
    /**
     * Index of the last page added to the adapter; -1 means nothing is loaded yet. The task
     * requests page+1 and increments page only after a successful load, so a failed load asks for
     * the same page next time.
     */
    public int page = -1;
    /**
     * Topics requested per page. A returned list shorter than this is taken to be the last page.
     */
    public int pageSize = 20;
    public String userName;
    public String userId;
    public Module moduleInfo;
    /**
     * Forum state shared through forumManager: sign-in, unread support and guest-search flags,
     * forum config and account info, all read while loading and when rows are bound.
     */
    public ForumModule moduleData;
    /**
     * Chooses which forumManager query LoadTopicsTask runs, and whether the new-thread menu item
     * and the floating button are shown (Browse only).
     */
    public DisplayMode displayMode;

    public MainActivity mainActivity;
    /**
     * Written in onCreateOptionsMenu, which sets it true only for Browse mode, and read when the
     * view is built and when scroll gestures decide whether to show or hide the button.
     */
    public boolean fabVisible = false;
    public FloatingActionButton floatingButton;

    /**
     * Resolves the theme's action bar height attribute into pixels, with -1 when the attribute has
     * no value. The TypedArray is recycled before returning because it comes from a shared pool.
     * The result sizes the list's spacer header and the swipe-refresh spinner offset.
     */
    public int getActionBarSize() {
        final TypedValue typedValue = new TypedValue();
        final int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        final int indexOfAttrActionBarSize = 0;
        final TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        final int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Maps a ListView position (header included) to its on-screen child view. ListView keeps
     * children only for visible rows, indexed from the first visible position, so a position of 12
     * with first visible 9 returns child 3. Rows off-screen return null.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            else {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * Fades the progress bar out instead of hiding it at once. The GONE visibility is applied by
     * HideProgressListener when the fade ends. If the fragment has no view yet, nothing happens.
     */
    public final void hideProgressAnimated() {
        try {
            if (getView() != null) {
                //progress bar animation
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeAnimation);
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Animation listener that sets the progress bar to GONE only after the fade-out finishes.
     * Setting GONE earlier would cut the animation short; without it the bar would stay in the
     * layout once faded.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Decides how to open a forum picked from the list and pushes the new fragment into the parent
     * fragment's child manager, in R.id.forum_topic_root_frame, with a back-stack entry so Back
     * returns here. It requires a parent fragment and a forum known to forumManager; an unknown
     * forumId returns without doing anything.
     */
    public void openForumOrBrowse(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
            ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId, forumId);
            if (forumInfo == null) {
                return;
            }

            // Set only for a non-category forum that appears in the module's top-level forums
            // list; categories never set it.
            boolean isForum = false;
            if (!forumInfo.isCategory) {
                //forumInfo could be top level or sub level
                for (ForumInfo fi : forumModule.forums) {
                    //check top level
                    if (fi.forumId.equals(forumId)) {
                        isForum = true;
                        break;
                    }
                }
            }

            // A non-category forum that is not top level opens its topics in a new
            // ForumTopicFragment in Browse mode; the currentForumId clause can also select this
            // branch. Categories and top-level forums go to ForumBrowseFragment in the else
            // branch.
            if ((!forumInfo.isCategory && !isForum) || forumId == currentForumId) {
                //not a container and not top level, or the same forum: open its topics in another ForumTopicFragment
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
            else {
                //we open ForumBrowseFragment
                Fragment fragment = new ForumBrowseFragment();
                // ForumBrowseFragment reads its arguments under the keys ForumId and ModuleId,
                // unlike the ARG_ prefixed keys used for ForumTopicFragment above.
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }

        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens the forum row at the given adapter index. It passes "-1" as the current forum id, so
     * only the category and top-level checks in openForumOrBrowse decide which fragment is pushed.
     */
    public final void openForum(int position) {
        try {
            ForumListItem itemInfo = adapter.getItem(position);
            this.openForumOrBrowse(moduleId, itemInfo.forumId, "-1");
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens the topic at the given adapter index. Forum rows and missing items are ignored.
     */
    public final void openTopic(int position) {
        try {
            ForumListItem itemInfo = adapter.getItem(position);
            if (itemInfo == null || itemInfo.type != ForumListItem.ListItemType.Topic) {
                return;
            }

            // The chosen item is stored in the shared forum session before the listener fires, so
            // whatever screen the listener opens can read the full list item and not only the
            // three ids passed to it.
            appContext.forumSession.selectedTopic = itemInfo;
            topicSelectionListener.onTopicSelected(moduleId, itemInfo.forumId, itemInfo.topicId);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Adapter with two row kinds: forum rows, with a theme-chosen card, and topic rows, using the
     * layout given as topicLayoutResId.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {
        /**
         * Row layout used for topic rows, a dark or light card chosen by the caller at
         * construction time.
         */
        public int layoutResId;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        /**
         * textViewResourceId is handed to ArrayAdapter, but getView inflates its own layouts and
         * never calls the superclass's getView. The list passed in becomes the adapter's backing
         * list, so addAll and clear later change the same rows.
         */
        public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int topicLayoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = topicLayoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(appContext.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two kinds of rows, forum and topic, so ListView keeps separate recycling pools and never
         * passes a forum row's view to the topic branch of getView.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type's ordinal is the view type. ListView requires it to be below
            // getViewTypeCount, so ListItemType must keep its ordinals within 0 and 1. It reads
            // through the fragment's adapter field, which holds this adapter once LoadTopicsTask
            // has created it.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Forum rows use a small card with an icon and title. Everything else is bound as a
            // topic row in the else branch.
            if (getItemViewType(position) == ForumListItem.ListItemType.Forum.ordinal())
                try {
                    ForumTopicFragment.ForumViewHolder holder = null;
                    // A new view is inflated only when ListView has no recycled one. The holder
                    // stored in the tag avoids repeated findViewById calls on later binds.
                    if (v == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        }
                        else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ForumTopicFragment.ForumViewHolder();
                        holder.forumIcon = (ImageView) v.findViewById(com.just.agentweb.R.id.icon);
                        holder.forumItemTitle = (TextView) v.findViewById(com.just.agentweb.R.id.title);
                        v.setTag(holder);
                    }
                    else {
                        holder = (ForumTopicFragment.ForumViewHolder) v.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);
                    holder.forumItemTitle.setText(item.forumName);

                    // Dims the row when the module tracks unread state, the user is signed in, and
                    // the forum has no new post. Both branches set the title and icon colors, so a
                    // recycled view never keeps the previous row's colors.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else {
                            holder.forumItemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }
                catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

            else {
                try {
                    // Every widget below is set in both branches of each check, because the view
                    // may be reused from another topic and would otherwise keep that topic's
                    // counts, icons or strike-through.
                    TopicViewHolder holder = null;
                    if (v == null) {
                        v = inflater.inflate(layoutResId, null, false);
                        holder = new TopicViewHolder();

                        holder.topicTitle = (TextView) v.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) v.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) v.findViewById(R.id.reply_icon);
                        holder.replyBreaker = (ImageView) v.findViewById(R.id.breaker);

                        holder.likeCountView = (TextView) v.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) v.findViewById(R.id.like_icon);
                        holder.likeBreaker = (ImageView) v.findViewById(R.id.breaker3);

                        holder.viewCountView = (TextView) v.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) v.findViewById(R.id.view_icon);
                        holder.viewBreaker = (ImageView) v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) v.findViewById(R.id.subscribe_icon);

                        holder.authorView = (TextView) v.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) v.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) v.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) v.findViewById(R.id.usericon);

                        holder.stickyIcon = (ImageView) v.findViewById(R.id.topic_sticky);
                        holder.announceIcon = (ImageView) v.findViewById(R.id.topic_ann);

                        holder.closeIcon = (ImageView) v.findViewById(R.id.close);

                        holder.forumTitleLayout = (RelativeLayout) v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) v.findViewById(R.id.forumtitle);

                        v.setTag(holder);
                    }
                    else {
                        holder = (TopicViewHolder) v.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    // Same dimming rule as forum rows: a read topic in a module that supports
                    // unread tracking, with a signed-in user, gets the footer color; all other
                    // cases get the normal title color.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else {
                        if (moduleData.isUnreadSupported() && moduleData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Adds or removes only the strike-through bit, keeping the other paint flags.
                    // For example, flags 0x81 become 0x91 when the 0x10 bit is ORed in, and go
                    // back to 0x81 when it is masked out.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Picks the first non-null of authorName, postAuthorName and authorUserName;
                    // when all three are null the author view is set to an empty string.
                    String authorName = null;
                    if (item.authorName != null) {
                        authorName = item.authorName;
                    }
                    else if (item.postAuthorName != null) {
                        authorName = item.postAuthorName;
                    }
                    else if (item.authorUserName != null) {
                        authorName = item.authorUserName;
                    }

                    if (authorName == null) {
                        holder.authorView.setText("");
                    }
                    else {
                        holder.authorView.setText(authorName);
                    }

                    // Counts of zero or below hide both the number and its icon, so a topic with 0
                    // views shows no view count at all.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like group also hides its own separator, which is managed here and not
                    // by the separator logic further down.
                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeBreaker.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeBreaker.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the post time when there has been no reply. A
                    // time from today is formatted as a time only and any other day as date and
                    // time, both in the device's default time zone.
                    Date time = item.lastReplyTime;
                    if (time == null) {
                        time = item.postTime; //if last reply not exist, use post time
                    }

                    if (time != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateFormatUtils.isSameDay(time, new Date())) {
                            holder.timeView.setText(DateFormatUtils.formatTime(appContext, time, TimeZone.getDefault()));
                        }
                        else {
                            holder.timeView.setText(DateFormatUtils.formatDateTime(appContext, time, TimeZone.getDefault()));
                        }
                    }
                    else {
                        // With no time at all the view stays VISIBLE with empty text, so the
                        // separator count below still treats it as one of the shown controls.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    //set short content
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    //set icon
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        // Loads the avatar from the item's URL through SimpleDraweeView. An empty
                        // or null URL shows the bundled default avatar for the current theme.
                        Uri userIconUri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(userIconUri);
                    }
                    else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        }
                        else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    //set the break line status
                    holder.replyBreaker.setVisibility(View.GONE);
                    holder.viewBreaker.setVisibility(View.GONE);
                    // Counts how many of reply count, view count and time are shown, to decide
                    // which separators to display. Since the time view is left visible above, the
                    // count is always at least 1. Example: replies 5 and views 0 give 2 visible
                    // controls, so the else branch hides replyBreaker and shows viewBreaker.
                    int visibleControls = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        visibleControls++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        visibleControls++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        visibleControls++;
                    }

                    // With all three shown both separators appear. With a count of 1 neither is
                    // shown, because both were set to GONE just above.
                    if (visibleControls == 3) {
                        holder.replyBreaker.setVisibility(View.VISIBLE);
                        holder.viewBreaker.setVisibility(View.VISIBLE);
                    }
                    else if (visibleControls == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.replyBreaker.setVisibility(View.VISIBLE);
                            holder.viewBreaker.setVisibility(View.GONE);
                        }
                        else {
                            holder.replyBreaker.setVisibility(View.GONE);
                            holder.viewBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }

            return v;
        }
    }

    /**
     * Caches the child views of one topic row. Stored as the row's tag so recycled rows skip the
     * lookups.
     */
    public class TopicViewHolder {
        public TextView topicTitle;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView replyBreaker;

        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView likeBreaker;

        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView viewBreaker;
        public ImageView subscribeIcon;

        public TextView shortContentView;
        public TextView timeView;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
    }

    /**
     * Caches the icon and title of one forum row.
     */
    public class ForumViewHolder {
        public ImageView forumIcon;
        public TextView forumItemTitle;
    }

    /**
     * Loads the next page for the current displayMode, converts the results into ForumListItem
     * rows and appends them to the adapter. It reads and writes the fragment fields page, hasMore,
     * loading and adapter, and the scroll listener starts a new one only after the previous one
     * has FINISHED.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
        public List<TopicItem> topics;
        public List<ForumInfo> forums;
        public List<TopicItem> stickyTopics;
        public List<TopicItem> announcementTopics;
        public String errorMessage;
        /**
         * Stays true unless a StartedBy or RepliedBy result reports failure. onPostExecute checks
         * it before the boolean result.
         */
        public boolean loadSucceeded = true;

        @Override
        public void onPreExecute() {
            loading = true;
            // A reload from page 0 (refresh, new topic) may page on again after an earlier short page.
            if (page == -1) {
                hasMore = true;
            }
            // The full-screen progress bar is shown only when there are no rows yet. Later pages
            // rely on the footer row as their loading indicator.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressView();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The page requested is always one past the last page added. On the first load or
                // after a refresh page is -1, so nextPage is 0.
                int nextPage = page + 1;

                //load forum info
                if (moduleData.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                //check user
                if (moduleData.accountInfo == null) {
                    // When the module's account info has not been loaded, the stored credentials
                    // are used to sign in first if needed, then the account is loaded. The local
                    // userName shadows the fragment field only inside this block; the
                    // Participated, StartedBy and RepliedBy branches below use the field from the
                    // arguments.
                    if (!appContext.forumManager.isSignedIn()) {
                        //sign in
                        String userName = appContext.credentials.getUserName(moduleData);
                        String password = appContext.credentials.getPassword(moduleData);
                        appContext.forumManager.signIn(userName, password);
                    }

                    appContext.forumManager.loadAccount(moduleId);
                }

                // Browse mode pages through one forum's topics. The first page also fetches the
                // TOP and ANN lists, which onPostExecute places above the regular topics.
                if (displayMode == DisplayMode.Browse) {
                    if (nextPage == 0) {
                        //if load first page, we load also sticky and announcement
                        stickyTopics = appContext.forumManager.getForumTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getForumTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getForumTopics(moduleId, forumId, nextPage, pageSize, "");
                }
                else if (displayMode == DisplayMode.Subscribed) {
                    // Subscribed mode also reloads the subscribed forum list on the first page, so
                    // those forums appear as forum rows ahead of the topics.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, pageSize);

                    if (nextPage == 0) {
                        //load forum infos
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                }
                else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                }
                else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, pageSize);
                }
                else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nextPage, pageSize);
                }
                else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy return their whole result at once inside an
                    // ApiResult, whose success flag and message are kept for onPostExecute.
                    // hasMore is set false so the scroll listener never asks for another page in
                    // these modes.
                    ForumRepository.ApiResult<List<TopicItem>> r = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (r != null) {
                        topics = r.data;
                        loadSucceeded = r.success;
                        errorMessage = r.message;
                    }
                    // Written from the background thread; onPostExecute reads it on the UI thread
                    // to drop the footer row.
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.RepliedBy) {
                    ForumRepository.ApiResult<List<TopicItem>> r = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (r != null) {
                        topics = r.data;
                        loadSucceeded = r.success;
                        errorMessage = r.message;
                    }
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        /**
         * Runs on the UI thread after the load. Failed or empty results show the empty view and
         * keep page unchanged; a successful load increments page and appends rows. Every exit path
         * hides the progress bar.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // The load is over whatever its outcome, so the scroll listener may ask again.
            loading = false;
            try {
                // The fragment may have been detached while the request ran. Touching views or
                // getString without an attached host would fail, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                // loadSucceeded is only set to false by the StartedBy and RepliedBy modes, from a
                // failed ApiResult. In that case the server message is shown and the existing rows
                // stay on screen. Topics returned with that failed result are never added.
                if (!loadSucceeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    hideProgressAnimated();
                    return;
                }

                // A false or null result means doInBackground caught an exception. The list is
                // hidden and the empty view shown, even if earlier pages had already been loaded.
                if (result == null || result.booleanValue() == false) {
                    //load error
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideProgressAnimated();
                }
                else {
                    // Neither topics nor forums came back, so nothing can be added and page is
                    // left unchanged for the next attempt.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressAnimated();
                        return;
                    }

                    // The page counts as loaded only from here on, so the next request asks for
                    // page+1.
                    page++;

                    //first page
                    if (page == 0) {
                        //sticky
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            // Each sticky topic is inserted at index 0, which reverses their
                            // order. Announcements are inserted after them, also at index 0, so
                            // they end above the stickies. Example: stickies [A, B] and
                            // announcement [X] over regular [R] give [X, B, A, R]. Deleted entries
                            // are skipped.
                            for (TopicItem item : stickyTopics) {
                                if (item.isDeleted) {
                                    continue; //skip deleted
                                }
                                item.isSticky = true;
                                topics.add(0, item);
                            }
                        }

                        //announcement
                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (TopicItem item : announcementTopics) {
                                if (item.isDeleted) {
                                    continue; //skip deleted
                                }
                                item.isAnnouncement = true;
                                topics.add(0, item);
                            }
                        }
                    }

                    // Forum rows are built first so they come before all topic rows in the same
                    // batch.
                    List<ForumListItem> listItems = new ArrayList<ForumListItem>();

                    if (forums != null && forums.size() > 0) {
                        ForumListItem forumListItem;
                        for (ForumInfo forumInfo : forums) {
                            forumListItem = new ForumListItem();
                            forumListItem.type = ForumListItem.ListItemType.Forum;
                            forumListItem.forumId = forumInfo.forumId;
                            forumListItem.forumName = forumInfo.forumName;
                            forumListItem.forumDescription = forumInfo.description;
                            forumListItem.hasNewPost = forumInfo.hasNewPost;
                            forumListItem.forumIconUrl = forumInfo.iconUrl;
                            listItems.add(forumListItem);
                        }
                    }

                    //add topic
                    ForumListItem topicListItem;
                    // Copies every display and permission field from TopicItem into a topic-type
                    // list item. Fields the adapter or menus read must be copied here, or rows
                    // will show their default values.
                    for (TopicItem topic : topics) {
                        topicListItem = new ForumListItem();
                        topicListItem.type = ForumListItem.ListItemType.Topic;
                        topicListItem.forumId = topic.forumId;
                        topicListItem.topicId = topic.topicId;
                        topicListItem.title = topic.title;
                        topicListItem.isSticky = topic.isSticky;
                        topicListItem.isAnnouncement = topic.isAnnouncement;
                        topicListItem.isClosed = topic.isClosed;
                        topicListItem.isDeleted = topic.isDeleted;
                        topicListItem.replyCount = topic.replyCount;
                        topicListItem.hasNewPost = topic.hasNewPost;
                        topicListItem.viewCount = topic.viewCount;

                        topicListItem.authorName = topic.authorName;

                        topicListItem.postAuthorName = topic.postAuthorName;
                        topicListItem.authorUserName = topic.authorUserName;
                        topicListItem.likeCount = topic.likeCount;
                        topicListItem.lastReplyTime = topic.lastReplyTime;
                        topicListItem.postTime = topic.postTime;
                        topicListItem.shortContent = topic.shortContent;
                        topicListItem.iconUrl = topic.iconUrl;
                        topicListItem.isSubscribed = topic.isSubscribed;
                        topicListItem.canSubscribe = topic.canSubscribe;
                        topicListItem.canClose = topic.canClose;
                        topicListItem.canDelete = topic.canDelete;
                        topicListItem.canStick = topic.canStick;
                        topicListItem.canMove = topic.canMove;
                        topicListItem.canRename = topic.canRename;
                        topicListItem.canApprove = topic.canApprove;
                        topicListItem.authorId = topic.authorId;

                        listItems.add(topicListItem);
                    }

                    // The first successful load creates the adapter with the dark or light topic
                    // card. Later loads append to it; after the view was re-created the new
                    // ListView may have no adapter yet, so it is attached again.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_dark);
                        }
                        else {
                            adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    }
                    else {
                        adapter.addAll(listItems);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The size includes sticky and announcement topics added on the first page.
                    // Example: 18 regular plus 3 sticky topics gives 21, which is not below 20, so
                    // hasMore stays true.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // Removing the footer once paging ends hides the loading row. It also stops
                    // the bottom of the list from counting an extra row in the scroll listener's
                    // end check.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // Shows the list when the adapter holds any row after this batch, otherwise
                    // the empty view.
                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // After the first page the list is scrolled to the first row below the header,
                    // so a refreshed list starts at the top.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    hideProgressAnimated();
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Toggles the subscription of the topic at the given adapter index on the server.
     * toggleSubscribe has already changed the row icon on screen; this task flips the item's
     * isSubscribed flag and reports failures with a toast.
     */
    public class SubscribeTask extends AsyncLoadTask<Void, Void, ForumRepository.TopicActionResult> {
        public int itemPosition;
        public ForumListItem topicItem;

        public SubscribeTask(int itemPosition) {
            super();
            this.itemPosition = itemPosition;
        }

        /**
         * Looks up the item on the UI thread before the background work runs. Forum rows and
         * missing items call cancel.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressView();
            try {
                topicItem = adapter.getItem(itemPosition);
                if (topicItem == null || topicItem.type != ForumListItem.ListItemType.Topic) {
                    cancel(false);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumRepository.TopicActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the request is made, and the current value chooses
                // unsubscribe or subscribe. A result is only returned from the request; an
                // exception returns null.
                if (topicItem.isSubscribed) {
                    topicItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                }
                else {
                    topicItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        /**
         * A null result or one without success shows the server's message when it has text,
         * otherwise the standard error text. Success shows nothing, since the row icon was updated
         * before the task started.
         */
        @Override
        public void onPostExecute(ForumRepository.TopicActionResult result) {
            hideProgressAnimated();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs after onCreate has set appContext and onViewCreated has set up the swipe layout. It
     * reads the arguments, wires the list, floating button and listeners, then either starts the
     * first load or reattaches rows kept from an earlier view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Get argument
            Bundle bundle = getArguments();
            // getLong returns 0 and getString returns null for missing keys, so a mode that needs
            // userName, userId or searchQuery depends on the caller supplying them.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // Both module lookups use the id from the arguments; moduleData is read later by the
            // adapter, menus and load task without null checks.
            moduleInfo = appContext.moduleManager.getModule(moduleId);
            moduleData = appContext.forumManager.getForumModule(moduleId);
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID")) {
                this.forumId = bundle.getString("ARG_FORUM_ID");
            }

            View v = this.getView();

            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);
            headerOffset = 0;

            // In MainActivity and ForumSearchActivity the list scrolls beneath an overlaid
            // toolbar, so a clickable spacer header is added and headerOffset becomes 1.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerOffset = 1;
                // Adds 50 dp to the spacer height in MainActivity and nothing in
                // ForumSearchActivity.
                int searchViewOffset = getActivity() instanceof MainActivity
                        ? 50
                        : 0;
                headerView = new View(getActivity());
                // Header height is the action bar height plus 4 dp, plus the 50 dp above in
                // MainActivity. Example: a 168 px action bar at 3x density gives 168 + (54 × 3) =
                // 330 px in MainActivity.
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, 4 + searchViewOffset)));
                headerView.setMinimumHeight(getActionBarSize());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Sends the list's scroll gestures to onUpOrCancelMotionEvent, which hides or shows
            // the floating button and the toolbar.
            listView.setScrollViewCallbacks(this);

            floatingButton = (FloatingActionButton) v.findViewById(R.id.float_action_button);
            try {
                // The theme's background color string is parsed for the button's normal color and
                // darkened by 0.2 for its pressed color. A parse failure is logged and the button
                // keeps its default colors.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Restores the button state from fabVisible without animation; onCreateOptionsMenu
            // decides it afresh for the current mode.
            if (fabVisible) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            }
            else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-out users are sent to the sign-in screen first. Signed-in users open
                    // the new-topic screen with request code 4, which onActivityResult watches to
                    // reload the list.
                    if (!moduleData.isSignedIn()) {
                        //sign in
                        Intent loginActivity = new Intent(appContext, ForumSignInActivity.class);
                        loginActivity.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(loginActivity);
                    }
                    else {
                        //new topic
                        Intent newTopicActivity = new Intent(appContext, ForumNewTopicActivity.class);
                        newTopicActivity.putExtra("ARG_MODULE_ID", moduleId);
                        newTopicActivity.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newTopicActivity, 4);
                    }
                }
            });

            // Both views stay hidden until a load or a reattached adapter decides which one to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            //context menu items
            registerForContextMenu(listView);

            // The empty view's text color follows the dark or light theme.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // The ListView returns items by list position, so the header row is taken into
                    // account here. The adapter index passed on is that position minus
                    // headerOffset.
                    ForumListItem itemInfo = (ForumListItem) adapter.getItemAtPosition(position);
                    if (itemInfo.type == ForumListItem.ListItemType.Forum) {
                        openForum(position - headerOffset);
                    }
                    else {
                        //open topic
                        openTopic(position - headerOffset);
                    }
                }
            });

            // Endless scrolling: when the last row, footer included, is on screen, the next page
            // is requested.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount counts the header and footer rows as well. Example: 1 header
                    // + 20 topics + 1 footer = 22, so with 8 rows visible from index 14 the sum
                    // reaches 22 and a load starts.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            // Requires the previous task to have FINISHED, not merely exist, and
                            // no load in flight. Together these keep paging to one request at a
                            // time.
                            if (!loading && loadTask != null && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            //footer view
            if (hasMore) {
                // Inflated with the list as parent but not attached, so its layout params are
                // resolved for the list; addFooterView attaches it.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                // Not selectable: the footer row has no item to open.
                listView.addFooterView(footerView, null, false);
            }

            //adapter
            if (loadTask != null) {
                // A FINISHED task means this fragment instance already loaded data before its view
                // was re-created, such as when it returns from the back stack. The kept adapter is
                // reattached without a new request. A task still running will attach the adapter
                // itself when it completes.
                if (loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                // No task yet means this is the first time the view is set up, so the first page
                // is loaded.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reloads from page 0 when the new-topic screen, started with request code 4, returns
     * RESULT_FIRST_USER, so the new topic appears in the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4:
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    //load new topic
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Resetting page to -1 makes the next task request page 0 and lets
                    // onPreExecute set hasMore back to true.
                    page = -1;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
        }
    }

    /**
     * Fails fast with a ClassCastException naming the host when it does not implement
     * TopicSelectionListener, because openTopic calls the listener without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            topicSelectionListener = (TopicSelectionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TopicSelectionListener");
        }
    }

    /**
     * Context item selections are offered to each fragment in turn until one handles them. The
     * user-visible check keeps a fragment that is not shown from acting on another fragment's menu
     * and returns false so the event moves on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            // info.position comes from the ListView and includes the header row, so headerOffset
            // is taken off to index the adapter.
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

            try {
                // The adapter index is the context menu's list position minus headerOffset, for
                // the same reason as in onCreateContextMenu.
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerOffset);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerOffset);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Unknown item ids, and items whose handler threw, fall through to the default
            // handling.
            return super.onContextItemSelected(item);
        }

        return false;
    }

    /**
     * Must run before onActivityCreated, which uses appContext to look up the module, and before
     * onCreateOptionsMenu. mainActivity is set only when the host is MainActivity, so toolbar
     * hiding happens only there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //has options menu
        this.setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Builds the long-press menu for a row, titled with the topic's title when present. Subscribe
     * is hidden for signed-out users.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // info.position is a ListView position. When a header view exists it is one higher
            // than the adapter index, so headerOffset is taken off.
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            ForumListItem topicItem = adapter.getItem(info.position - headerOffset);
            if (topicItem.title != null) {
                menu.setHeaderTitle(topicItem.title);
            }

            // The menu is inflated for every row type, forum rows included; the share and
            // subscribe handlers ignore or cancel for non-topic items.
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);

            if (!moduleData.isSignedIn()) {
                subscribeMenuItem.setVisible(false);
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Sets the visibility and tint of the search, refresh and new-thread items, and decides
     * whether the floating button shows for this mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 makes the item visible here, but the branches below set its final
            // visibility.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search is hidden for signed-out users when the module does not allow guest search.
            // Otherwise it is wired to the SearchView only in MainActivity and hidden in every
            // other host.
            if (!moduleData.isSignedIn() && !moduleData.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            }
            else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                }
                else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem composeNewThreadItem = menu.findItem(R.id.menu_new_thread);
            // Composing a new thread needs a forum id, so both the menu item and the floating
            // button are limited to Browse mode.
            composeNewThreadItem.setVisible(displayMode == DisplayMode.Browse);

            fabVisible = displayMode == DisplayMode.Browse;
            if (fabVisible) {
                floatingButton.show(false);
            }
            else {
                floatingButton.hide(false);
            }

            // White icons are used when white contrasts with the action bar color, otherwise grey
            // icons. The same three icons are set in both branches so only the tint differs.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

                composeNewThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, composeNewThreadItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            }
            else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

                composeNewThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, composeNewThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // The options menu's subscribe item is always hidden; subscribing is offered per topic
            // from the context menu.
            MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
            item.setVisible(false);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflated without a parent; the fragment manager attaches the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forum_topic_card, null);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh reloads from page 0 only when no load is running; a tap during a load is ignored.
     * New thread follows the same sign-in or compose path as the floating button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                // In Subscribed mode the cached subscribed topics in forumManager are cleared
                // first, so the reload fetches them fresh.
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // page -1 makes the new task request page 0 and reset hasMore in its onPreExecute.
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        else //new thread
            if (menuItemId == R.id.menu_new_thread) {
                if (!moduleData.isSignedIn()) {
                    //sign in
                    Intent loginActivity = new Intent(appContext, ForumSignInActivity.class);
                    loginActivity.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(loginActivity);
                }
                else {
                    //new topic
                    Intent newTopicActivity = new Intent(appContext, ForumNewTopicActivity.class);
                    newTopicActivity.putExtra("ARG_MODULE_ID", moduleId);
                    newTopicActivity.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(newTopicActivity, 4);
                }
            }

        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps refresh enabled every time the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tracks the screen view and wires the activity's toolbar search field, when the activity has
     * one, to expand the search menu item. That field is shown only in search mode 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);
        TextView forumSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (forumSearch != null) {
            forumSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // searchMenuItem is set in onCreateOptionsMenu, so this click handler relies
                    // on the options menu having been built.
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.uiSettings.getSearchMode() == 2) {
                forumSearch.setVisibility(View.VISIBLE);
            }
            else {
                forumSearch.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolling up hides the floating button and, in MainActivity, the toolbar; scrolling down
     * shows them again. Each change happens only when the current state differs, so repeated
     * gestures do not re-run animations or re-notify toolbarObserver.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        }
        else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarObserver.onToolbarHidden();
                }
            }
            else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarObserver.onToolbarShown();
                }
            }
        }
    }

    /**
     * Host callback for a chosen topic. onAttach requires the host activity to implement it.
     */
    public interface TopicSelectionListener {
        void onTopicSelected(Long module, String forumId, String topicId);
    }

    /**
     * A submitted query is not searched here: it opens ForumSearchActivity with the module id and
     * query, and the expanded search item is collapsed.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent forumSearchActivity = new Intent(appContext, ForumSearchActivity.class);
        forumSearchActivity.putExtra("ARG_MODULE_ID", moduleId);
        forumSearchActivity.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(forumSearchActivity);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
            searchMenuItem.collapseActionView();
        }
        // Returning true tells SearchView the submission has been handled, so it takes no default
        // action.
        return true;
    }

    /**
     * Returning false leaves text changes to the SearchView's default behavior.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        return false;
    }

    /**
     * Configures the SearchView taken from the menu item's action view and routes submissions and
     * close events to this fragment. Any failure is logged and the view keeps its defaults.
     */
    public final void setupSearchView()
    {
        try
        {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null)
            {
                // Searchable configuration comes from the host activity's component, so its
                // suggestions and hints follow that activity's declaration.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        catch (Exception ex)
        {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }

    /**
     * Pull-to-refresh performs the same reload as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        // The spinner is stopped after a fixed 1000 ms, independent of when the load actually
        // finishes; the list's own progress bar shows the load itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the refresh animation
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Ignored while a load is still running, so a pull during paging does not start a second
        // task.
        if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Sets up the swipe-to-refresh container before onActivityCreated builds the list inside it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner starts below the overlaid toolbar area: action bar height plus 50 dp, plus
        // the start or end margin from resources.
        int actionBarSize = getActionBarSize() + DimensionUtils.dpToPx(getContext(), 50);

        swipeRefresh.setProgressViewOffset(false, actionBarSize + startMargin, actionBarSize + endMargin);
        // Either the list or the empty view can start the pull gesture, so refresh works even when
        // no rows are shown.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        }
        else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Shows the full-screen progress bar immediately; hideProgressAnimated fades it out. Any
     * failure, such as having no view, is logged.
     */
    public final void showProgressView() {
        try {
            //progress bar
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }


    /**
     * Shares a topic row's title and link through the system chooser. The body is the title, a
     * blank line, then the URL built from the module and topic ids. Non-topic rows and missing
     * items do nothing.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem topicinfo = adapter.getItem(position);
            if (topicinfo == null) return;

            if (topicinfo.type != ForumListItem.ListItemType.Topic) return;

            String url = ForumRepository.getTopicUrl(moduleData, topicinfo.topicId, topicinfo.title, topicinfo.forumId, topicinfo.isAnnouncement);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, topicinfo.title);
            share.putExtra(Intent.EXTRA_TEXT, topicinfo.title + "\n\n" + url);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        catch (Error e) {
            // Errors as well as exceptions are caught and logged, so a failure while building or
            // starting the share intent does not end the app.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Updates the subscribe icon on screen at once from the item's current flag, then starts
     * SubscribeTask to make the change on the server. The adapter index is converted back to a
     * ListView position by adding headerOffset, since getChildViewAt works with ListView
     * positions.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem topicinfo = adapter.getItem(position);
            if (topicinfo.isSubscribed) {
                ImageView subscribeImg = (ImageView) getChildViewAt(position + headerOffset).findViewById(R.id.subscribe_icon);
                subscribeImg.setVisibility(View.GONE);
            }
            else {
                ImageView subscribeImg = (ImageView) getChildViewAt(position + headerOffset).findViewById(R.id.subscribe_icon);
                subscribeImg.setVisibility(View.VISIBLE);
            }

            // The task reads the item by the same adapter index in its onPreExecute, so the
            // adapter must not be cleared in between.
            SubscribeTask task = new SubscribeTask(position);
            task.execute();
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Scroll callbacks that need no action; only up and cancel events change the button and
     * toolbar.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }
}
