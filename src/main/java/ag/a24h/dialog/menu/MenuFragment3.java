/*
 * Builds a side menu of three vertical lists: fixed entries for live TV and search, program
 * filters, and video filters, under a header for the current profile. D-pad moves between the
 * lists through ListVertical delegates that focus the first or last visible row of the
 * neighbouring list. Focus or clicks on rows raise actions that onEvent turns into started
 * activities, filter screens or a profile switch. Filter lists come from the static Program and
 * Video caches or are loaded, with timed retries after load errors or OutOfMemoryError. Without a
 * current profile the app is restarted, and none of the lists are filled.
 */
package ag.a24h.dialog.menu;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.search.SearchActivity;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class MenuFragment3 extends Base24hFragment {
    /**
     * The view to refocus after a started activity returns; it starts as the account header,
     * becomes the clicked base row, and onResume clears it.
     */
    private View lastItemFocus;
    private ListVertical mBaseMenuView;
    private ListVertical mProgramMenuView;
    private ListVertical mVideoMenuView;
    private View mAccountNameView;
    private TextView mAccount;
    private ImageView mSettings;
    private ImageView profileImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu3, container, false);
        init();

        mBaseMenuView = mMainView.findViewById(R.id.menuList);
        RecyclerView.LayoutManager mBaseLinearLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(mBaseLinearLayoutManager);
        // Base list navigation: up goes to the account header, and down goes to the program list,
        // or to the video list when the program list has no adapter.
        mBaseMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                // Returns whether the account header actually took focus.
                return mMainView.findViewById(R.id.accountNameView).requestFocus();
            }

            @Override
            public boolean onDown() {
                if (mProgramMenuView.getAdapter()==null) {
                    // передач нет, иду на видео
                    JViewHolder holder = (JViewHolder) mVideoMenuView.findViewHolderForLayoutPosition(0);
                    if (holder!=null) holder.itemView.requestFocus();
                    return true;
                }
                JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(0);
                if (holder!=null) holder.itemView.requestFocus();
                return true;
            }

            @Override
            public boolean onLeft() { return false; }

            @Override
            public boolean onRight() { return false; }
        });

        mProgramMenuView = mMainView.findViewById(R.id.archiveList);
        RecyclerView.LayoutManager mProgramLinearLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mProgramMenuView.setLayoutManager(mProgramLinearLayoutManager);
        mProgramMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                // Up from the program list goes to the last base row; with no base adapter the key
                // is simply consumed.
                if (mBaseMenuView.getAdapter() == null) return true;
                JViewHolder holder = (JViewHolder) mBaseMenuView
                        .findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount()-1);
                if (holder!=null) holder.itemView.requestFocus();
                return true;
            }

            @Override
            public boolean onDown() {
                // Down is consumed only when the video title is hidden, meaning the video section
                // is switched off or has no filters.
                return mMainView.findViewById(R.id.videoTitle).getVisibility()==View.GONE;
            }

            @Override
            public boolean onLeft() {
                return false;
            }

            @Override
            public boolean onRight() {
                return false;
            }
        });

        mVideoMenuView = mMainView.findViewById(R.id.videoList);
        // With the use_vod resource false, the video list and its title are hidden, and the list
        // gets no layout manager or delegate.
        if (!WinTools.getActivity().getResources().getBoolean(R.bool.use_vod)) {
            mVideoMenuView.setVisibility(View.GONE);
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
        } else {
            RecyclerView.LayoutManager mVideoLinearLayoutManager = new LinearLayoutManager(mMainView.getContext());
            mVideoMenuView.setLayoutManager(mVideoLinearLayoutManager);
            mVideoMenuView.setOnDelegate(new ListVertical.listDelegate() {
                @Override
                public boolean onUp() {
                    // Up from the video list goes to the last program row, or to the last base row
                    // when the program list has no adapter.
                    if (mProgramMenuView.getAdapter() == null) {
                        if (mBaseMenuView.getAdapter() == null) return true;
                        JViewHolder holder = (JViewHolder) mBaseMenuView
                                .findViewHolderForLayoutPosition(mBaseMenuView.getAdapter().getItemCount() - 1);
                        if (holder != null) holder.itemView.requestFocus();
                        return true;
                    }
                    JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(mProgramMenuView.getAdapter().getItemCount() - 1);
                    if (holder != null) holder.itemView.requestFocus();

                    return true;
                }

                @Override
                public boolean onDown() {
                    // Down from the video list is always consumed, so focus cannot leave the menu
                    // downward.
                    return true;
                }

                @Override
                public boolean onLeft() {
                    return false;
                }

                @Override
                public boolean onRight() {
                    return false;
                }
            });
        }

        mAccount = mMainView.findViewById(R.id.accountName);
        // With no current profile the name is empty; in that case the restart branch below runs.
        String name = (Profiles.current == null) ? "" : Profiles.current.name;
        mAccount.setText(name);

        if (Profiles.current != null) {
            // The avatar URL asks for a square icon, with width and height both set to
            // GlobalVar.scaleVal(60).
            String url = Profiles.current.icon + "?w=" + GlobalVar.scaleVal(60) + "&h=" + GlobalVar.scaleVal(60);
            ImageView profileImageView = mMainView.findViewById(R.id.accountImg);
            mSettings = mMainView.findViewById(R.id.settingsImage);
            profileImage = mMainView.findViewById(R.id.profileBackground);
            // Downloads the full-size icon, blurs it with radius 22.5 and uses it as the header
            // background; a null bitmap from either step leaves the background as it was.
            new DownloadBitmapTask(null, bitmap -> {
                if(bitmap != null) {
                    bitmap = BlurBuilder.blur(getActivity(), bitmap, 22.5f);
                    if (bitmap != null) {
                        profileImage.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }).execute(new String[]{Profiles.current.icon});
            Picasso.get()
                    .load(url)
                    .into(profileImageView);

            mAccountNameView = mMainView.findViewById(R.id.accountNameView);
            mAccountNameView.setOnClickListener(v -> action("selectProfile", 0));
            // While focused, the header clears the grey overlay, hides the blurred background and
            // recolours its name and settings icon; losing focus restores the overlay, the
            // background and white colours.
            mAccountNameView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#00000000"));
                    profileImage.setVisibility(View.GONE);
                    mAccount.setTextColor(Color.parseColor("#606060"));
                    mSettings.setColorFilter(Color.parseColor("#606060"));
                } else {
                    mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#55000000"));
                    profileImage.setVisibility(View.VISIBLE);
                    mAccount.setTextColor(Color.argb(255, 255, 255, 255));
                    mSettings.setColorFilter(Color.argb(255, 255, 255, 255));
                }
            });
        } else {
            // Without a profile, the app restarts and the view is returned before the lists are
            // filled or any focus target is set.
            GlobalVar.GlobalVars().app().restart();
            return mMainView;
        }

        // When the list container itself takes focus, it raises mainMenu and passes focus on to
        // the account header.
        mMainView.findViewById(R.id.menuList).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                action("mainMenu", 0);
                mAccountNameView.requestFocus();
            }
        });

        lastItemFocus = mAccountNameView;
        // The base menu is built first; it needs no loading, so the program and video lists can
        // fill in later.
        initBaseMenu();
        initProgram();
        initVideo();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Right raises hideMenu but does not consume the key, so the event still returns false
        // unless it is also a back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
            action("hideMenu", 0);

        if (GlobalVar.isBack(event)) {
            action("hideMenu", 0);
            // Exit confirmation is delayed 100 ms, after hideMenu has been raised, and the back
            // key is consumed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GlobalVar.GlobalVars().app().exitConfirm();
                }
            }, 100);
            return true;
        }

        return false;
    }

    /**
     * A null or empty filter array leaves the program list without an adapter, which is the case
     * the navigation delegates check for.
     */
    private void initProgram(Filter[] filter) {
        if (filter!=null && filter.length>0) {
            // инициализирую меню
            int id = (int) filter[0].getId();

            ApiViewAdapter adapter = new ApiViewAdapter<>(filter, (view, object, type) -> {
                // Every focus or click event raises mainMenu; a click also removes the row's focus
                // styling and raises "menu" with the filter id, which onEvent sends to showFilter.
                action("mainMenu", 0);
                if (type == FocusType.click) {
                    JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForItemId(object.getId());
                    if (holder!=null) holder.focus(false);
                    action("menu", object.getId());
                }

            }, MenuHolders.class, id, false);
            adapter.bIsButtons = false;
            mProgramMenuView.setAdapter(adapter);
        }
    }

    private void initProgram() {
        // проверяю на ошибку переполнения
        try {
            // A cached Program.filter is used at once; otherwise filters25 loads it, and onLoad
            // builds from the static Program.filter rather than from res.
            if (Program.filter!=null) {
                // данные уже были
                initProgram(Program.filter);
            } else {
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] res) {
                        initProgram(Program.filter);
                    }

                    @Override
                    public void onError(int status, Message mes) {
                        // Each load error schedules the whole load again after 100 ms.
                        new Handler().postDelayed(() -> initProgram(), 100);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            // After OutOfMemoryError the load is retried after one second.
            new Handler().postDelayed(() -> initProgram(), 1000);
        }
    }

    private void initVideo(Filter[] filter) {
        if (filter!=null && filter.length>0) {
            // инициализирую меню
            int id = (int) filter[0].getId();
            // A clicked filter whose template is "subfilters" raises "video", which opens
            // VodActivity; any other filter raises "menuVideo" and shows its list through
            // showFilter.
            ApiViewAdapter adapter = new ApiViewAdapter<>(filter,
                    (view, object, type) -> {
                        action("mainMenu", 0);
                        if (type == FocusType.click) {
                            Filter filter1 = (Filter) object;
                            if (filter1.template != null && filter1.template.equals("subfilters")) {
                                // ход на другой экран
                                Metrics.event("open_menu_video", object.getId());
                                action("video", object.getId());
                            } else {
                                // тут откроется список видеороликов
                                Metrics.event("open_filter_video", object.getId());
                                action("menuVideo", object.getId());
                            }
                        }
                    }, MenuHolders.class, id, false);
            adapter.bIsButtons = false;
            mVideoMenuView.setAdapter(adapter);
        } else {
            // нет кнопок убираем надпись
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
            mVideoMenuView.setVisibility(View.GONE);
        }
    }
    private void initVideo() {
        // показываю сохранённые фильтры, затем обновляю их
        try {
            // Cached filters are shown first and then always reloaded, so initVideo(Filter[]) can
            // run twice and replace the adapter.
            if (Video.filter != null) {
                initVideo(Video.filter);
            }
            Video.filters(new Filter.Loader() {
                @Override
                public void onLoad(Filter[] res) {
                    initVideo(res);
                }

                @Override
                public void onError(int status, Message mes) {
                    // A load error retries after 100 ms and OutOfMemoryError after 500 ms, each
                    // restarting from the cache check.
                    new Handler().postDelayed(() -> initVideo(), 100);
                }
            });
        } catch (OutOfMemoryError e) {
            // проблемы с ошибкой переполнения
            new Handler().postDelayed(() -> initVideo(), 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing this drops the refocus target once the fragment resumes.
        lastItemFocus = null;
    }

    private void initBaseMenu() {
        // инициализирую меню
        Filter filters[] = new Filter[2];
        filters[0] = new Filter() {
            @Override
            public long getId() {
                return -1;
            }
        };
        filters[0].name = getString(R.string.menu_air);
        filters[1] = new Filter() {
            @Override
            public long getId() {
                return -5;
            }
        };
        filters[1].name = getString(R.string.menu_search);

        ApiViewAdapter adapter = new ApiViewAdapter<>(filters,
                (view, object, type) -> {
                    action("mainMenu", 0);
                    if (type == FocusType.click) {
                        JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForItemId(object.getId());
                        // Remembers the clicked base row, so onActivityResult can refocus it after
                        // the started screen returns.
                        lastItemFocus = holder.itemView;
                        action("menu", object.getId());
                    }
                }, MenuHolders.class, (int) filters[0].getId(), false);
        adapter.bIsButtons = false;
        mBaseMenuView.setAdapter(adapter);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refocuses the remembered row, if any, after an activity started for a result returns.
        if (lastItemFocus!=null) lastItemFocus.requestFocus();
    }

    @Override
    protected void onEvent(String action, long id, Intent data) {
        switch (action) {
            case "menu":
                switch ((int) id) {
                    // -1 opens PlayActivity with the "CATALOG" action, and -5 opens SearchActivity
                    // with no action.
                    case -1:
                        // открываю эфир
                        Metrics.event("open_live", 0);
                        start(PlayActivity.class, "CATALOG");
                        break;
                    case -5:
                        // открываю поиск
                        Metrics.event("open_search", 0);
                        start(SearchActivity.class, null);
                        break;
                    // Any other id is a program filter id from the program list.
                    default:
                        // открываем список передач
                        Metrics.event("open_filter", id);
                        showFilter(id);
                        break;
                }
                break;
            case "video":
                video(id);
                break;
            case "menuVideo":
                showFilter(id);
                break;
            // Switching profile resets the stored last profile id to 0 and clears the current
            // profile, then opens ProfileActivity and finishes the host activity.
            case "selectProfile":
                Metrics.event("open_profile", id);
                GlobalVar.GlobalVars().setPrefInt("LastProfileID", 0);
                Profiles.current = null;
                action("hideMenu", 0);
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    startActivity(intent);
                    if (getActivity() != null)
                        getActivity().finish();
                }
                break;
        }
    }

    /**
     * Does nothing when the fragment is detached; request code 100 brings control back to
     * onActivityResult, which restores focus.
     */
    private void start(Class<?> cls, String action) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), cls);
            if (action != null)
                intent.setAction(action);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * The filter id travels to VodActivity as the "filter" extra, with request code 0.
     */
    private void video(long id) {
        Intent intent = new Intent(getContext(), VodActivity.class);
        intent.putExtra("filter", id);
        startActivityForResult(intent, 0);
    }
}
