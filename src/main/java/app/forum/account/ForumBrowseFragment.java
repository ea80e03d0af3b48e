package app.forum.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

import app.core.common.AsyncLoadTask;
import app.core.config.Constants.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.util.ErrorLogger;

import java.util.List;

/**
 * Lists the forum's top-level forums and categories, or the children of the forum given as
 * "ForumId". A category or a forum with children opens another ForumBrowseFragment, any other forum
 * its topics; both in this fragment's container, on the back stack. Given a forum that is neither,
 * this screen gives its place on the back stack to that forum's topics.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public TextView emptyView;
    public View progressBar;
    public ForumInfo forumInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_list, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        progressBar = view.findViewById(R.id.progress);
        if (getActivity() instanceof MainActivity) {
            listView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.main_content_top), 0, 0);
            listView.setClipToPadding(false);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open((ForumInfo) parent.getItemAtPosition(position));
            }
        });
        new LoadForumsTask().execute();
        return view;
    }

    public void open(ForumInfo forum) {
        Fragment fragment;
        Bundle args = new Bundle();
        String tag;
        if (forum.isCategory || !forum.children.isEmpty()) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.forumId);
            tag = "ForumBrowseFragment";
        } else {
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            tag = "ForumTopicFragment";
        }
        fragment.setArguments(args);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(getId(), fragment, tag);
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    public class LoadForumsTask extends AsyncLoadTask<Void, Void, List<ForumInfo>> {

        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                if (module.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                if (forumId == null) {
                    return module.forums;
                }
                forumInfo = appContext.forumManager.getForumInfo(moduleId, forumId);
                return forumInfo == null ? null : forumInfo.children;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> forums) {
            if (!isAdded()) {
                return;
            }
            if (forumInfo != null && !forumInfo.isCategory && forumInfo.children.isEmpty()) {
                getParentFragmentManager().popBackStack();
                open(forumInfo);
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (forums == null || forums.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            listView.setAdapter(new ForumAdapter(getActivity(), layout, forums));
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public int layout;

        public ForumAdapter(Context context, int layout, List<ForumInfo> forums) {
            super(context, layout, forums);
            this.layout = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            }
            ForumInfo forum = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(forum.forumName);
            int color = getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title);
            ((TextView) convertView.findViewById(R.id.title)).setTextColor(color);
            ((ImageView) convertView.findViewById(R.id.icon)).setColorFilter(forum.isCategory ? getResources().getColor(R.color.accent) : color);
            return convertView;
        }
    }
}
