/*
 * Loads a forum module's statistics in the background and shows them as a list card, or an empty
 * view when there is nothing to show. onCreate captures the application context, and
 * onActivityCreated reads the module id, looks up the module, finds the card and empty views and
 * starts LoadStatisticsTask. The refresh menu item and request code 111 start the task again. The
 * task shows the progress bar and fetches the data, then turns each non-null counter into a
 * formatted row. Those rows go into a fresh StatisticsCard that is set on or replaces the card
 * view.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hovatek.mobile.R;

import app.core.service.ForumRepository.ApiResult;
import app.core.common.AsyncLoadTask;
import app.core.common.MenuIconTinter;
import app.core.model.StatisticRow;
import app.core.data.forum.ForumModule;
import app.core.model.forum.ForumStatisticsData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	/**
	 * Assigned in onCreate; theme, forum manager and resource lookups all go through it, so none
	 * of them may run before onCreate.
	 */
	public ApplicationContext appContext;
	/**
	 * Latest load task; only the refresh menu checks its status, while onActivityCreated and
	 * onActivityResult overwrite it unconditionally.
	 */
	public LoadStatisticsTask task;
	public long moduleId;
	public ForumModule forumModule;
	/**
	 * Both views are looked up through the activity's view hierarchy, not the fragment's own view.
	 */
	public CardViewNative statsCard;
	public TextView emptyView;

	/**
	 * Builds its list rows from stats, which must be assigned before init() runs, as setItems
	 * does.
	 */
	public class StatisticsCard extends CardWithList {
		public StatisticsCard(Context context) {
			super(context);
		}

		public List<CardWithList.ListObject> items;
		public List<StatisticRow> stats;

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme())
				return R.layout.forum_statistics_cardwithlist_item_dark;
			else
				return R.layout.forum_statistics_cardwithlist_item_light;
		}

		@Override
		public List<CardWithList.ListObject> initChildren() {
			items = new ArrayList<>();
			// A null stats list would throw here; every row gets the same label icon.
			for (StatisticRow item : stats) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.label_variant_outline;
				items.add(row);
			}
			return items;
		}

		@Override
		public CardHeader initCardHeader() {
			HeaderCard header = new HeaderCard(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		public void initCard() {

		}

		/**
		 * Storing the rows comes before init() so that rebuilding the card reads the new list.
		 */
		public void setItems(List<StatisticRow> stats) {
			this.stats = stats;
			init();
		}

		@Override
		public View setupChildView(int position, CardWithList.ListObject cardData, View convertView, ViewGroup parent) {
			// Setup the UI elements inside the row
			TextView label = convertView.findViewById(R.id.row_label);
			TextView value = convertView.findViewById(R.id.row_value);
			ImageView icon = convertView.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) cardData;

			label.setText(row.label);

			// Values over 20 characters keep their first 19 and gain "...", so a 25-character
			// value shows as 22 characters; a value of exactly 20 is shown whole.
			if (row.value.length() > 20)
				value.setText(row.value.substring(0, 19) + "...");
			else
				value.setText(row.value);

			icon.setImageResource(row.iconRes);
			// Tinting the icon with the value's text colour lets it follow whichever themed row
			// layout was inflated.
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		public class StatisticsRow extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(Card source) {
				super(source);

				// Registered in the constructor so every row answers a tap by toasting its full
				// value, including the part cut off by setupChildView.
				initClickListener();
			}

			public final void initClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject cardData) {
						StatisticsRow data = (StatisticsRow) cardData;
						Toast.makeText(appContext, data.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public class HeaderCard extends CardHeader {
			public HeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			public String iconUrl;

			@Override
			public void setupInnerViewElements(ViewGroup parent, View convertView) {
				if (convertView != null) {
					SimpleDraweeView img = convertView.findViewById(R.id.card_header_ico);
					if (img != null) {
						// A null or empty iconUrl hides the header image entirely instead of
						// leaving a blank slot.
						if (TextUtils.isEmpty(iconUrl)) {
							img.setVisibility(View.GONE);
						} else {
							// Reusing the old controller lets Fresco swap the request on the same
							// view; any failure is logged and the image is left as it was.
							try {
								DraweeController controller = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(img.getController())
										.build();
								img.setController(controller);
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView tv = convertView.findViewById(R.id.card_header_title);
					if (tv != null) {
						tv.setText(getTitle());
						// Title colour follows the theme because the header layout is shared by
						// both themes.
						if (appContext.themeManager.isDarkTheme())
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						else
							tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	/**
	 * A null result stands for an exception in the background; a non-null one carries success,
	 * data and an optional message.
	 */
	public class LoadStatisticsTask extends AsyncLoadTask<Void, Void, ApiResult<ForumStatisticsData>> {

		public LoadStatisticsTask() {
		}

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public ApiResult<ForumStatisticsData> doInBackground(Void... params) {
			try {
				// Check module settings
				if (forumModule.forumConfig == null) {
					// Get Module Settings
					appContext.forumManager.loadForumConfig(moduleId);
				}
				// Get Forum Statistics
				return appContext.forumManager.getForumStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Reached only after an exception; onPostExecute then shows the empty view with no
			// toast.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ApiResult<ForumStatisticsData> result) {
			// Check if fragment is attached to activity
			if (!ForumStatisticsFragment.this.isAdded()) {
				return;
			}
			if (result != null && result.success && result.data != null) {
				// Uses the default locale's grouping, so 12345 becomes "12,345" in an English
				// locale.
				DecimalFormat myFormatter = new DecimalFormat();
				List<StatisticRow> rows = new ArrayList<>();
				// Each counter becomes a row only when non-null, in the fixed order threads,
				// posts, members, active members, online, guests.
				if (result.data.totalThreads != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.total_threads);
					statistic.value = myFormatter.format(result.data.totalThreads);
					rows.add(statistic);
				}
				if (result.data.totalPosts != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.total_posts);
					statistic.value = myFormatter.format(result.data.totalPosts);
					rows.add(statistic);
				}
				if (result.data.totalMembers != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.total_members);
					statistic.value = myFormatter.format(result.data.totalMembers);
					rows.add(statistic);
				}
				if (result.data.activeMembers != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.active_members);
					statistic.value = myFormatter.format(result.data.activeMembers);
					rows.add(statistic);
				}
				if (result.data.totalOnline != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.total_online);
					statistic.value = myFormatter.format(result.data.totalOnline);
					rows.add(statistic);
				}
				if (result.data.guestOnline != null) {
					StatisticRow statistic = new StatisticRow();
					statistic.label = getString(R.string.guest_online);
					statistic.value = myFormatter.format(result.data.guestOnline);
					rows.add(statistic);
				}
				if (rows.size() > 0) {
					// A new card is built per load; setCard is used the first time and replaceCard
					// afterwards, so the view never holds two cards.
					StatisticsCard statCard = new StatisticsCard(appContext);
					statCard.setItems(rows);
					if (statsCard.getCard() == null)
						statsCard.setCard(statCard);
					else
						statsCard.replaceCard(statCard);
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// A failure toast appears only when the result carries a non-empty message.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}
			fadeOutProgress();

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment needs ARG_MODULE_ID in its arguments; forumModule is looked up from it
		// before the first load, which reads forumModule.forumConfig.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		forumModule = appContext.forumManager.getForumModule(moduleId);

		// Hidden until a load produces at least one row.
		statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		// Hidden until a load finishes empty or fails.
		emptyView.setVisibility(View.GONE);

		// Get Data
		task = new LoadStatisticsTask();
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 111 reloads regardless of resultCode and even if a load is still
			// running.
			case 111:
				// Get Data
				task = new LoadStatisticsTask();
				task.execute();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The cast requires the application object to be an ApplicationContext.
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// A dark action bar (white contrast colour) gets a white-tinted refresh icon, a light one a
			// grey600 one; a colour that fails to parse is logged and the icon is left as inflated.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item, R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root parameters are not applied against a
		// container.
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// A press while a load is running is ignored, so two loads never race to replace
				// the card from this path.
				if (task == null
						|| task.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
					// Get Data
					task = new LoadStatisticsTask();
					task.execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Force showing Option Menu
		this.setMenuVisibility(true);
	}

	/**
	 * A missing view or progress bar is logged rather than thrown, since this runs from the task's
	 * onPreExecute.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Hides the bar once the fade ends so it stays gone and takes no layout space afterwards.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;
		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public final void fadeOutProgress() {
		try {
			// The view can be gone by the time a load finishes; then there is no bar to fade.
			if (this.getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				// Visibility changes only in FadeOutListener when the animation ends, not when the
				// fade starts.
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
