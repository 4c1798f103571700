/*
 * Shows the channels of one category in a vertical grid on the EPG screen and keeps the selected
 * channel, the panel width and its slide offset in step with named events received in onEvent and
 * sent with action. Selecting a grid item sends channel_focus, which onEvent also handles: while
 * the focus trigger is true it sets current and schedules show_schedule after a 500 ms pause, so
 * fast scrolling announces only the last channel. Left and right keys hand control to the category
 * and schedule panes, and hide_channel and return_channel slide the panel aside or back. A long
 * press opens a menu to play the channel or change its favorite state on the server, after which
 * favorites are reloaded and the grid cell redrawn.
 */
package ag.a24h.epg.atv;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.BooleanTrigger;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class AtvEpgChannelFragment extends Base24hFragment {

	private static final String TAG = AtvEpgChannelFragment.class.getSimpleName();
	/**
	 * Duration in milliseconds of the slide animations in hide_channel and return_channel.
	 */
	private static final int timeHide = 300;
	/**
	 * Runs the delayed schedule display; runShowSchedule keeps the pending task so a newer focus
	 * can cancel it.
	 */
	private final Handler showSchedule = new Handler();
	/**
	 * Index of the selected channel in channels, or -1 when its id is not found; the key handler
	 * compares it with 0 and with channels.length - 1.
	 */
	private int position = 0;
	private VerticalGrid verticalGridSupportFragment;
	/**
	 * True while the channel list owns focus; channel_focus events and showSchedule do nothing
	 * while it is false.
	 */
	private final BooleanTrigger focus = new BooleanTrigger();
	private View mList;
	private Runnable runShowSchedule;
	/**
	 * Channel whose title is shown and to which schedule, play and favorite actions apply.
	 */
	Channel current;
	private TextView mSelectChannel;
	/**
	 * Category whose channels are loaded; showChannels and show_channels_focus set it to null
	 * before loading and to the new category after.
	 */
	private Categorie mCatalogCurrent;
	private Channel[] channels;
	/**
	 * Last selected grid cell, redrawn after channel data or favorite state changes.
	 */
	private Presenter.ViewHolder currentViewHolder;

	/**
	 * Marker made visible while the panel is slid aside and hidden again when it returns.
	 */
	private View mClose;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		mMainView = inflater.inflate(R.layout.fragment_atv_epg_channel, container, false);
		init();
		mClose = mMainView.findViewById(R.id.closeState);
		mClose.setVisibility(View.GONE);
		mSelectChannel = mMainView.findViewById(R.id.selectChannels);
		mList = mMainView.findViewById(R.id.channelList);

		// setup looks up the child grid fragment, so it must run after the layout is inflated.
		setup();

		return mMainView;
	}

	private void setup() {

		// Listeners are attached only when the grid fragment is found in the inflated layout.
		verticalGridSupportFragment = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.channelGridList);

		if (verticalGridSupportFragment != null) {

			verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, o, rowViewHolder, row) -> {
				if (o != null) {
					currentViewHolder = itemViewHolder;
					Channel channel = (Channel) o;
					// position follows the grid selection so the key handler knows when the first
					// or last row is selected.
					position = getPosition(channel.getId());
					GlobalVar.GlobalVars().action("channel_focus", channel.getId(), channel);
				}
			});

			verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, o, rowViewHolder, row) -> {
				// A click sends channel_play, which onEvent turns into startPlayback for the
				// channel with that id.
				GlobalVar.GlobalVars().action("channel_play", ((Channel) o).getId());
			});
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();

		// When skip ends true, the key is consumed here and not passed to the default handling.
		boolean skip = false;
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				// Left returns to the category pane and drops list focus, so later channel_focus
				// events are ignored.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					skip = true;
					if (mCatalogCurrent != null) {
						action("show_category", mCatalogCurrent.getId());
						focus.setValue(false);
					}
					break;
				// Right opens the schedule of the current channel.
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					skip = true;
					if (current != null)
						action("epg_select_channel", current.getId(), current);
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// Up on the first row is consumed so focus does not leave the top of the list.
					if (position == 0) {
						skip = true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Swallow the key when there is no list or the last channel is selected
					skip = !(channels != null && position != channels.length - 1);
					// With the epg_channels_circle resource set, down on the last row wraps to the
					// first; with 12 channels, position 11 selects row 0.
					if (channels != null && getContext() != null && getContext().getResources().getBoolean(R.bool.epg_channels_circle)) {
						if (position == channels.length - 1) {
							verticalGridSupportFragment.setSelectedPosition(0);
							skip = true;
						}
					}
					break;
			}
		}

		return skip || super.dispatchKeyEvent(event);
	}

	/**
	 * Linear search of channels by id; returns null when no list is loaded or no channel has that
	 * id.
	 */
	private Channel getItem(long channel) {
		if (channels != null) {
			for (Channel chan : channels) {
				if (chan.getId() == channel) {
					return chan;
				}
			}
		}
		return null;
	}

	/**
	 * Ids carry a channel or a category id depending on the event name.
	 */
	@Override
	protected void onEvent(String event, long id, Intent data) {
		super.onEvent(event, id, data);
		switch (event) {
			case "show_channels":
				Log.i(TAG, "show_channels:" + id);
				showChannels(id);
				break;
			case "show_channels_focus":
				Log.i(TAG, "show_channels_focus:" + id);
				show_channels_focus(id);
				break;
			case "channel_fav":
				// Toggles favorite state only when the event names the current channel.
				if (id == current.getId()) {
					fav(false);
				}
				break;
			case "epg_select_category":
				Log.i(TAG, "epg_select_category:" + id);
				if (mCatalogCurrent == null) {
					break;
				}

				if (channels == null || channels.length == 0) {
				} else if (id == mCatalogCurrent.getId()) {
					focus.setValue(true);

					focusList();
					channel_focus(current.getId());
				}

				break;
			case "hide_channel":
				focus.setValue(false);
				// A second hide only clears focus; the panel is not moved again.
				if (mList.getVisibility() == View.INVISIBLE) {
				} else {
					Log.i(TAG, "hide_channel:" + id);
					mList.setVisibility(View.INVISIBLE);
					hide_channel(id);
				}
				break;
			case "return_channel":
				Log.i(TAG, "return_channel:" + id);
				focus.setValue(true);
				mList.setVisibility(View.VISIBLE);
				return_channel(id);
				break;
			case "channel_focus":
				if (focus.getValue()) {
//          channel_focus разрешено в результате epg_select_category
					Log.i(TAG, "channel_focus:" + id);
					// The Channel object arrives in the intent's obj extra.
					current = (Channel) data.getSerializableExtra("obj");
					channel_focus(id);
				}
				break;
			case "channel_click_long":
				Log.i(TAG, "channel_click_long:" + id);
				if (current != null && id == current.getId()) {
					channel_click_long();
				}
				break;
			case "channel_play":
				Log.i(TAG, "channel_play:" + id);
				// getItem returns null for ids outside this category, and startPlayback then does
				// nothing.
				startPlayback(getItem(id));
				break;
			case "channel":
				Log.i(TAG, "channel:" + id);
				updateChannel();
				break;
		}
	}

	/**
	 * The cast expects cells created by CommonPresenter.
	 */
	private void updateChannel() {
		if (currentViewHolder != null) {
			((CommonPresenter.CommonViewHolder) currentViewHolder).update();
		}
	}


	/**
	 * Plays the channel through playBack; only when that returns true is the category saved, the
	 * catalog swapped for the player, and the player controls shown 100 ms later.
	 */
	final void startPlayback(final Channel channel) {
		if (channel == null) {
			return;
		}

		if (channel.playBack(0,false,true,true)) {
			if (mCatalogCurrent != null) {
				GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalogCurrent.getId());
			}

			action("hideCatalog", 0);
			action("showPlayer", 0);
			new Handler().postDelayed(() -> action("showPlayerControls", 0), 100);

			if (mCatalogCurrent != null) {
				GlobalVar.GlobalVars().setCategory(mCatalogCurrent.getId());
			}
		}
	}

	/**
	 * Selects the playing channel if it is in this list, otherwise the first one; channels must be
	 * non-empty, which the epg_select_category case checks.
	 */
	private void focusList() {

		Channel current = Channel.current;
		this.current = channels[0];
		if (current != null) {
			if (getPosition(current.getId()) != -1) {
				this.current = current;
			}
		}

		// If the grid or category is null the exception is printed and hide_category is not sent.
		try {
			verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(this.current.getId()));
			action("hide_category", mCatalogCurrent.getId());
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index of id in channels, or -1; with ids [5, 9, 14], id 9 gives 1 and id 7 gives -1.
	 */
	private int getPosition(long id) {

		if (channels != null) {
			int i = 0;
			for (Channel channel : channels) {
				if (channel.getId() == id) {
					return i;
				}

				i += 1;

			}
		}
		return -1;
	}

	/**
	 * Loads the category, then opens the list in place for live viewing or, for an archived
	 * channel, slides the list aside and requests its archive schedule.
	 */
	private void show_channels_focus(long catalog_id) {

		mCatalogCurrent = null;
		Categorie catalog = DataMain.instance().getCatalog(catalog_id);
		channels = catalog.getSortList();
		((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);

		mCatalogCurrent = catalog;

//		    запоминаем текущий канал который мы менюхаем в списке.
//		    если плей то дубль на тот который играет
		Channel current = Channel.current;
		// Both checks leave this.current equal to Channel.current, null included.
		if (this.current == null) {
			this.current = current;
		}
		if (this.current != null) {
			if (current == null || this.current.getId() != current.getId()) {
				this.current = current;
			}
		}

		// Live playback, nothing playing, or a channel with zero archive days opens the list; any
		// other case goes to the archive branch.
		if (Channel.bPlaybackLive || current == null || current.archived_days == 0) {

			focus.setValue(true);
			mList.setVisibility(View.VISIBLE);

			mList.requestFocus();
			// The selection is deferred 10 ms so it runs after the new data and the focus request.
			new Handler().postDelayed(() -> {
				if (current != null) {
					verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
				}
			}, 10);

			// Width 560 at offset 0 is the open layout; the hide methods use width 670 and offset
			// -610.
			mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
			((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(0).start();

			this.current = current;
			if (current != null) {
				action("return_channel", current.getId(), this.current);
				action("show_schedule", current.getId(), current);
			}

		} else {
			if (current != null) {
				focus.setValue(false);
				showChannelTitle(current.getId());
				Log.i(TAG, "epg_select_channel_archive:" + current.name);
				// After 500 ms the archive schedule is requested and the panel is moved aside
				// without animation.
				new Handler().postDelayed(() -> {
					if (this.current != null) {
						AtvEpgChannelFragment.this.action("epg_select_channel_archive", this.current.getId(), this.current);
						hide_channel_quick(AtvEpgChannelFragment.this.current.getId());
					}
				}, 500);
			}
		}

		// Drops a schedule display still pending from an earlier focus so it cannot override this
		// choice.
		if (runShowSchedule != null) {
			showSchedule.removeCallbacks(runShowSchedule);
		}
	}

	/**
	 * Reaches the same layout as hide_channel, but sets the offset at once instead of animating.
	 */
	private void hide_channel_quick(long id) {
		mClose.setVisibility(View.VISIBLE);
		mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
		showChannelTitle(id);
		((View) mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-610));
	}

	/**
	 * Widens the panel to 670 and slides its parent left by 610 scaled units over timeHide ms; the
	 * listener does nothing.
	 */
	private void hide_channel(long id) {
		mClose.setVisibility(View.VISIBLE);
		mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
		showChannelTitle(id);
		((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-610)).setDuration(timeHide)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {

					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
	}

	/**
	 * Fills the grid without taking focus, scrolling to the playing channel when the category
	 * contains it and to the top otherwise.
	 */
	private void showChannels(long catalog_id) {
		mCatalogCurrent = null;
		if (verticalGridSupportFragment.getAdapter() == null) {
			return;
		}

		Categorie catalog = DataMain.instance().getCatalog(catalog_id);
		channels = catalog.getSortList();
		((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);
		mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
		Channel current = Channel.current;
		if (current != null) {
			if (catalog.existChannel(current.id)) {
				verticalGridSupportFragment.getVerticalGridView().scrollToPosition(getPosition(current.getId()));
			} else {
				verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
			}
		} else {
			verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
		}
		mCatalogCurrent = catalog;
	}

	private void showChannelTitle(long id) {
		// current becomes null when the id is not in channels, and the title text is then left
		// unchanged.
		current = getItem(id);
		if (current != null) {
			Log.i(TAG, "showChannelTitle:" + current.name + " #" + current.getId());
			mSelectChannel.setText(current.name);
		}
	}

	/**
	 * Acts only when id matches current: focuses the grid on it and animates the panel back to
	 * offset 0 at width 560.
	 */
	private void return_channel(long id) {
		if (current == null) {
			return;
		}
		if (current.getId() == id) {
			verticalGridSupportFragment.getVerticalGridView().requestFocus();
			verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(id));
			mClose.setVisibility(View.GONE);
			mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
			showChannelTitle(id);
			((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(timeHide)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
		}
	}

	/**
	 * Each call cancels the pending showSchedule and posts a new one 500 ms ahead, so among
	 * channels focused less than 500 ms apart only the last gets its schedule.
	 */
	private void channel_focus(long id) {
		position = getPosition(id);
		if (current == null) {
			return;
		}
		if (focus.getValue()) {
			action("show_schedule_prepare", 0);
		}
		showChannelTitle(current.getId());
		if (runShowSchedule != null) {
			showSchedule.removeCallbacks(runShowSchedule);
		}
		showSchedule.postDelayed(runShowSchedule = this::showSchedule, 500);
	}

	private void showSchedule() {
		if (current == null) {
			return;
		}
		// Focus is checked again when the delay ends, so a list that lost focus meanwhile sends
		// nothing.
		if (focus.getValue()) {
			Metrics.event("select_channel", current.id);
			action("show_schedule", current.id, current);
		}
	}

	private void updateFav(boolean requestFocus) {
		// requestFocus returns focus to the redrawn cell after a menu action.
		if (currentViewHolder != null) {
			((CommonPresenter.CommonViewHolder) currentViewHolder).update();
			if (requestFocus) {
				currentViewHolder.view.requestFocus();
			}
		}
	}

	/**
	 * Removes the channel from favorites if it is one, otherwise adds it; on success favorites are
	 * reloaded and the cell redrawn, and errors are reported through GlobalVar.
	 */
	private void fav(boolean requestFocus) {
		if (Channel.isFav(current)) {

			// Removal needs the favorite record id from the Channel returned by Channel.Fav;
			// nothing is sent when that is null.
			Channel favorite = Channel.Fav(current);
			if (favorite != null) {
				Users.favoritesDelete(favorite.favorite.id, new Program.LoaderOne() {
					@Override
					public void onLoad(Program program) {
						loadFav(requestFocus);
					}

					@Override
					public void onError(int err, Message message) {
						GlobalVar.GlobalVars().error(message, 2);
					}
				});
			}

		} else {
			Users.favorites(current, new Channel.LoaderOne() {
				@Override
				public void onLoad(Channel item) {
					loadFav(requestFocus);
				}

				@Override
				public void onError(int err, Message message) {
					GlobalVar.GlobalVars().error(message, 2);
				}
			});
		}
	}

	/**
	 * Reloads the favorites list and redraws the last selected cell once it arrives.
	 */
	private void loadFav(boolean requestFocus) {
		Channel.favorites(new Channel.Loader() {
			@Override
			public void onLoad(Channel[] apps) {
				updateFav(requestFocus);
			}

			@Override
			public void onError(int err, Message message) {
				GlobalVar.GlobalVars().error(message, 2);
			}
		});
	}

	/**
	 * Menu items come from channel_delete or channel_action depending on favorite state; index 0
	 * plays, 1 toggles favorite, 2 adds to favorites and plays.
	 */
	private void channel_click_long() {

		Name[] menus = Name.fromStrings(getResources().getStringArray(Channel.isFav(current) ? R.array.channel_delete : R.array.channel_action));

		if (getActivity() != null) {
			Metrics.event("epg_channel_info", current.id);

			DialogTools.select(getActivity().getResources().getString(R.string.channel_management, current.name), menus,
					(dialogInterface, i) -> {
						if (getActivity() == null) {
							return;
						}
						((PlayActivity) getActivity()).restoreView();
						switch (i) {
							case 0:
								Metrics.event("epg_channel_play", current.id);
								startPlayback(current);
								break;
							case 1:
								Metrics.event("epg_toggle_favorite", current.id);
								fav(true);
								break;
							case 2:
								// Option 2 adds the channel and starts playback only after the
								// server confirms; for a channel that is already a favorite it
								// does nothing.
								if (!Channel.isFav(current)) {
									Metrics.event("epg_favorite_play", current.id);
									Users.favorites(current, new Channel.LoaderOne() {
										@Override
										public void onLoad(Channel item) {
											Channel.favorites(null);
											startPlayback(current);
										}

										@Override
										public void onError(int err, Message message) {
											GlobalVar.GlobalVars().error(message, 2);
										}
									});
								}
								break;
						}

					});
		}
	}

}
