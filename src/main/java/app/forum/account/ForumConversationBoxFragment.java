/*
 * Shows a paged, scrollable list of one forum module's conversations and lets the user open,
 * refresh or start one. onActivityCreated builds the list with a spacer header and a loading
 * footer and starts the first ConversationLoadTask. Each task fetches page+1 in the background and
 * appends the rows in onPostExecute. The scroll listener starts the next task when the list's end
 * is visible and the previous task has finished. Refresh, and a result with code 8, clear the rows
 * and reset page to -1. The fields page, hasMore, loadTask and adapter are the state these paths
 * share. Tapping a row stores the conversation in the forum session and tells the host activity,
 * which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hovatek.mobile.R;

import app.core.service.ForumRepository;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;

	public long moduleId;
	public ForumModule forumModule;

	public ConversationLoadTask loadTask;
	public ListView listView;
	public TextView emptyView;
	public ConversationAdapter adapter;

	public OnConversationSelectedListener listener;
	/**
	 * Index of the last page loaded; -1 means none, so the next request is page+1. Trace: -1 asks
	 * for 0, success sets 0, the next scroll asks for 1.
	 */
	public int page = -1;
	/**
	 * A page with fewer rows than this marks the end, e.g. 13 rows after a request for 20 sets
	 * hasMore to false.
	 */
	public int pageSize = 20;
	public boolean hasMore = true;
	/**
	 * Added only when hasMore is true at setup, and removed once a short page arrives.
	 */
	public View footerView;
	public boolean loading = false;

	/**
	 * Resolves the actionBarSize theme attribute to pixels; getDimensionPixelSize gives -1 when it
	 * has no value. The TypedArray is recycled before returning.
	 */
	public int getActionBarHeight() {
		final TypedValue typedValue = new TypedValue();
		final int[] abAttrs = { com.just.agentweb.R.attr.actionBarSize };
		final TypedArray array = getActivity().obtainStyledAttributes(typedValue.data, abAttrs);
		final int height = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return height;
	}

	/**
	 * The bar is hidden only when the fade ends, via ProgressFadeListener; nothing happens when
	 * the view is already gone.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));

				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Position 0 is the header spacer, so row positions are shifted by one: tapping the first
	 * conversation gives position 1 and item 0. The session is set before the listener runs, so
	 * the next screen can read it.
	 */
	public final void openConversation(int position) {
		// Positions are shifted by the list header
		ForumConversation e = adapter.getItem(position - 1);
		appContext.forumSession.currentConversation = e;
		listener.onConversationSelected(moduleId, e.id);
	}

	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Binds conversations to card rows. items is the same list passed to ArrayAdapter, so rows
	 * added by addAll or removed by clear are what getView reads.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public List<ForumConversation> items;
		public LayoutInflater inflater;
		public int layoutResId;
		public ApplicationContext appContext;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int layoutResId) {
			super(context, resource, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.items = objects;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses recycled rows through the holder stored in the view tag. Every field is set on
		 * every call so values from an earlier row never remain. Errors are logged and the row is
		 * returned as far as it was bound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder viewHolder;
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					viewHolder = new ConversationViewHolder();
					viewHolder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					viewHolder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					viewHolder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					viewHolder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
					viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ConversationViewHolder) convertView.getTag();
				}

				ForumConversation e = items.get(position);

				// Get profile pics if we have it
				String iconUrl = null;
				String authorName = null;
				// userProfiles is keyed by the author string. The username arrives as bytes and is
				// decoded with the platform default charset; without it the raw author is shown.
				if (e.userProfiles != null) {
					if (e.userProfiles.containsKey(e.author)) {
						HashMap	profile = (HashMap) e.userProfiles.get(e.author);
						if(profile.containsKey("icon_url")) {
							iconUrl = (String) profile.get("icon_url");
						}
						if(profile.containsKey("username")) {
							authorName = new String((byte[]) profile.get("username"));
						}
					}
				}

				// Display avatar, the default one without a profile picture
				if (iconUrl != null && iconUrl.length() > 0) {

					// Load image
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(iconUrl))
							.setAutoPlayAnimations(true).setOldController(viewHolder.avatarView.getController())
							.build();
					// Passing the old controller lets Fresco reuse it for the recycled row; a
					// missing or empty URL gives the theme's default avatar.
					viewHolder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}
				
				if(authorName == null) {
					authorName = e.author;
				}
				viewHolder.authorView.setText(authorName);

				// Display time
				if (e.time != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show only the time, and older ones show the date,
					// both in the device's default zone.
					if (DateFormatUtils.isSameDay(e.time, new Date())) {
						viewHolder.timeView.setText(DateFormatUtils.formatTime(appContext, e.time, TimeZone.getDefault()));
					} else {
						viewHolder.timeView.setText(DateFormatUtils.formatDate(appContext, e.time, TimeZone.getDefault()));
					}
				} else {
					// A recycled row may still hold an earlier time, so the text is cleared.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.shortContentView
							.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.shortContentView
							.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Title
				if (e.title != null && e.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(e.title);
				} else {
					// Hidden, not blanked, when the title is missing or empty.
					viewHolder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	public class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView shortContentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Fetches one page in the background and applies it on the UI thread; an exception becomes a
	 * null result, which is handled as a failure.
	 */
	public class ConversationLoadTask extends AsyncLoadTask<Void, Void, ForumRepository.ApiResult<ForumConversationPage>> {

		@Override
		public ForumRepository.ApiResult<ForumConversationPage> doInBackground(Void... params) {
			try {
				return appContext.forumManager.getConversations(moduleId, page +1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ForumRepository.ApiResult<ForumConversationPage> result) {
			// The fragment may be detached before the result arrives, and its views would then be
			// stale.
			if (!isAdded()) return;

			if (result != null && result.success == true && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				// page advances only on success, so a failed page is requested again by the next
				// scroll or refresh.
				page++;

				// The first successful load creates the adapter with the theme's card layout.
				// After a refresh the adapter is only cleared, so later loads take the addAll
				// branch.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext,
									R.layout.forum_conversation_box,
									result.data.conversations,
									R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext,
									R.layout.forum_conversation_box,
									result.data.conversations,
									R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Reattaches the adapter when the list has none.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// After the first page, the list scrolls to the first row below the header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				fadeOutProgressBar();

			} else {
				// Rows already shown stay; the next scroll to the end asks for the same page again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				String message = "";
				// Prefers the server's message; otherwise uses the standard error text.
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			
			fadeOutProgressBar();
		}

		@Override
		public void onPreExecute() {
			// Hides the empty view while loading, and a reset page allows paging again after an
			// earlier short page.
			emptyView.setVisibility(View.GONE);
			// A reload from page 0 (refresh, new conversation) may page on again after a short page.
			if (page == -1) {
				hasMore = true;
			}
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Must be implemented by the host activity; onAttach enforces it.
	 */
	public interface OnConversationSelectedListener {
		void onConversationSelected(Long moduleId, String msgNumber);
	}

	/**
	 * Hides the progress bar only once its fade-out animation ends.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs appContext from onCreate and the "ARG_MODULE_ID" argument.
		View view = getView();
		try {
			AppCompatActivity mainActivityInstance = (AppCompatActivity) this.getActivity();
			ActionBar actionBar = mainActivityInstance.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getForumModule(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Spacer below the action bar
			View headerView = new View(this.getActivity());
			headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0f)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);

			listView.addHeaderView(headerView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View viewClick, int position, long id) {
					openConversation(position);
				}
			});

			// Load the next page when the end of the list is reached
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				// Counts include the header and footer. For example, first 5, visible 10 and total
				// 15 reaches the end. A new task starts only after the previous one has finished,
				// so only one request runs at a time.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (!hasMore)
						return;
					if (visibleItemCount <= 0)
						return;
					if (totalItemCount <= 0)
						return;
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!loading && loadTask != null
								&& loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// The footer is added before any setAdapter call in this method.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				// Not selectable: the footer row has no conversation to open.
				listView.addFooterView(footerView, null, false);
			}

			// If a task exists when the view is rebuilt, a finished task's adapter is reused. A
			// running task sets the adapter itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// A null adapter here means no load ever succeeded, so the empty view is
						// shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 8 is the request code used when starting ForumNewConversationActivity. A result of
		// 1 reloads from page 0 so the new conversation appears.
		if (requestCode == 8) {
			if (resultCode == 1) {

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener, or attaching fails with a
			// ClassCastException that names it.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the menu callbacks below are called for this fragment.
		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refresh = menu.findItem(R.id.menu_refresh);
			MenuItem create = menu.findItem(R.id.menu_new_conversation);

			// A white contrast color selects white icons; any other value selects grey icons.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refresh, com.just.agentweb.R.color.white);
				create.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, create, com.just.agentweb.R.color.white);
			} else {
				refresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refresh, R.color.grey600);
				create.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, create, R.color.grey600);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View view = inflator.inflate(R.layout.forum_conversation_box, null);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_conversation) {
			// Without a sign-in, only the sign-in screen opens. When signed in, the activity
			// starts the new-conversation screen for a result with code 8.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);

			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);

			}
		} else if (itemId == R.id.menu_refresh) {
			// Ignored while a load is running. Otherwise the rows are cleared and page resets to
			// -1, so the reload starts at page 0.
			if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is re-enabled each time the menu is prepared.
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		refresh.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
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

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
