/*
 * A base fragment that registers itself with its host activity as an event frame, turns events
 * from the activity into onEvent calls, and offers navigation to program, filter, VOD, channel,
 * archive and video screens. The active ApiViewAdapter is saved before every
 * startActivityForResult and restored in onActivityResult, so the adapter is active again on
 * return. Every getContext null check is in effect an attachment check, because getContext returns
 * the activity. onAttach and onDetach must stay paired, since both build the same registration
 * key.
 */
package ag.a24h.common;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.dmoral.toasty.Toasty;

public class Base24hFragment extends Fragment implements Common, EventsFrame {
	public static long init_count = 1;
	protected static final String TAG = Base24hFragment.class.getSimpleName();

	/**
	 * The class-wide counter makes each instance's key distinct, because getId is read in the
	 * constructor, before the fragment is added.
	 */
	private static int nKey = 0;
	private final String key;
	public View mMainView;
	private ApiViewAdapter currentAdapter;
	private boolean detached;

	public Base24hFragment() {
		nKey++;
		key = getId()+"_"+nKey;
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	// функция дла возврата в ApiViewAdapter фокуса от перехода на другое активити
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		ApiViewAdapter.activeAdapter = currentAdapter;
	}

	// функция дла ApiViewAdapter для передачи фокуса при переходе на другое активити
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		currentAdapter = ApiViewAdapter.activeAdapter;
	    super.startActivityForResult(intent, requestCode);
	}

	// переход на активити программы модуля EPG
	@Override
	public void showProduct( int program_id) {

		if( getContext() == null) return ;
		Metrics.event("show_program", program_id);
		Intent in = new Intent(getContext(), ProgramActivity.class);
		in.putExtra("program_id", program_id);

		startActivityForResult(in, 100);
	}

	// переход на активити фильтров чтоб показать фильтр
	@Override
	public void showFilter(long filter_id) {
		Filter filter;
		if( (filter = Filter.searchParent(filter_id)) != null ){

			if( getContext() == null) return ;

			Intent in = new Intent(getContext(), BrowserFilterActivity.class);
			in.putExtra("filter_id", filter.getId());
			// filter_sub_id is added only when searchParent returned a parent of the requested
			// filter rather than the filter itself.
			if( filter.getId() != filter_id ) in.putExtra("filter_sub_id", filter_id);
			in.putExtra("filter_type", "program");
			startActivityForResult(in, 0);
		}else if( (filter = Filter.searchVideo(filter_id)) != null ){
			Intent in = new Intent(getContext(), BrowserFilterActivity.class);
			in.putExtra("filter_id", filter.getId());
			in.putExtra("filter_id", filter_id);
			// если это vod фильтр надо перейти на vod активити
			if(filter.template.equals("subfilters")){
				in = new Intent(getContext(), VodActivity.class);
				in.putExtra("filter", filter_id);
			}
			// Added to whichever intent was chosen above, including the VodActivity one.
			in.putExtra("filter_type", "video");

			startActivityForResult(in, 0);
		}

	}

	// запуск воспроизведения архива или старта канала для плавного перехода на архив
	protected void playGuide( Schedule schedule ){

		// фрагмент ещё не привязан к активити - повторить позже
		if( getContext() == null) {
			// Reposted every 100 ms until the fragment is attached, and not after it is detached.
			if (!detached) new Handler().postDelayed(() -> playGuide(schedule), 100);
			return ;
		}
		// Already on the player screen, so the schedule plays in place and no activity is started.
		if( getActivity() instanceof PlayActivity) {
			schedule.playBack();
			return ;
		}

		Channel channel = DataMain.instance().get(schedule.channel_id);

		// Playback needs a known channel, access to it, and availability at the programme's
		// timestamp. Otherwise a Destination pointing at this fragment is set on the current
		// activity, and the access message is shown.
		if( channel != null && channel.access() && !channel.NotAvailable(schedule.timestamp)  ) {

			Intent intent = new Intent(getContext(), PlayActivity.class );
			intent.setAction("PLAYBACK");
			intent.putExtra("schedule", schedule.id);
			startActivityForResult(intent, 100);
		}else {
			EventsActivity activity = WinTools.getActivity();
			if (activity != null) {
				Destination.baseFragment = this;
				activity.setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
			}
			Channel.accessMessage(schedule.channel_id);
		}
	}

	@Override
	public void playChannel(Channel channel, long timestamp  ){

		// Without access, the Destination is set only when WinTools has a current activity, but
		// the access message is always shown.
		if( ! channel.access() ) {
			EventsActivity activity = WinTools.getActivity();
			if (activity != null) {
				Destination.baseFragment = this;
				activity.setDestination(new Destination(channel.id, "channel", timestamp));
			}
			Channel.accessMessage(channel.id);
			return ;
		}

		// is the requested time available on this channel
		if( (timestamp != 0 && channel.NotAvailable(timestamp)) ){

			Destination.baseFragment = this;
			WinTools.getActivity().setDestination( new Destination(channel.id, "channel", timestamp));
			Channel.accessMessage(channel.id);
		}else{

			// загрузка программы канала на нужный день перед воспроизведением
			channel.guideList(TimeFunc.sysDayFormat().format(
					timestamp == 0 ? System.currentTimeMillis() : 1000*timestamp),
					new Schedule.Loader() {
						@Override
						public void onLoad(Schedule[] list) {
							internalPlayChannel(channel,timestamp);
						}
						@Override
						public void onError(int err, Message message) {
							internalPlayChannel(channel,timestamp);
						}
					});


		}
	}

	/**
	 * A timestamp of zero is passed to playBack as true in the second argument; any other value
	 * passes false.
	 */
	private void internalPlayChannel(final Channel channel, long timestamp  ){
		if( WinTools.getActivity() instanceof PlayActivity ) {
			channel.playBack(timestamp, timestamp == 0 ? true : false, true, true);
		}else {
			if( getContext() == null) return ;
			final Intent intent = new Intent(getContext(), PlayActivity.class );
			intent.setAction("PLAYBACK_CHANNEL");
			intent.putExtra("channel_id", channel.id);
			intent.putExtra("timestamp", timestamp);
			startActivityForResult(intent, 100);
		}
	}

	protected void main(){

		Log.i(TAG, "main:"+getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	// инициализация обработчика событий
	protected void init(){
		// Must run after mMainView is set; it gives the R.id.main view this fragment as its owner
		// only when that view is a FrameBaseLayout.
		if( mMainView == null )return;
		if( mMainView.findViewById(R.id.main) != null
				&& mMainView.findViewById(R.id.main) instanceof FrameBaseLayout )
			((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Resets the flag that stops playGuide from retrying.
		detached = false;
		if(  getActivity() instanceof EventsHandler){
			String key = this.getClass().getSimpleName()+"_"+this.key;
			((EventsHandler) getActivity()).addFrame(key, this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Set before removing the frame, so pending playGuide retries stop posting themselves
		// again.
		detached = true;
		if(  getActivity() instanceof EventsHandler) {
			String key = this.getClass().getSimpleName() + "_" + this.key;
			((EventsHandler) getActivity()).deleteFrame(key);
		}
	}

	protected void onEvent(final String action, final long code, final Intent intent ){
	}

	// send to other fragments
	public void action(String action, long code  ) {
		// Does nothing unless the activity is an EventsHandler; the JObject overload goes through
		// GlobalVar instead.
		if( getActivity() instanceof EventsHandler) ((EventsHandler) getActivity()).callMain(action, code, null);
	}

	protected void action(String action, long code, JObject obj ) {
		GlobalVar.GlobalVars().runAction(action, code, obj);
	}

	// we got from EventsHandler
	@Override
	public void call(final String action,final long code, final JObject obj ){

		// The object travels to onEvent as the obj extra of a mainEvent intent; with a null obj
		// the intent has no extra.
		final Intent intent = new Intent("mainEvent");
		if( obj != null ) intent.putExtra("obj", obj);
		onEvent(action, code, intent);
	}

	// переход на вьювэр по  просмотру видео по видео
	@Override
	public void showVideo(long videoId) {

		Video.one(videoId, new Video.LoaderOne() {
			@Override
			public void onLoad(Video product) {
				playVideo(product);
			}

			@Override
			public void onError(int err, Message message) {
				GlobalVar.GlobalVars().error(message, 2L);
			}
		});
	}

	// отобразить выбранное видео
	private void playVideo(final Video product) {
		// Age 18 and above needs the parental code unless AgeTime still grants access. After the
		// dialog hides, playVideo runs again, so the check is made anew.
		if(getActivity() == null) return;

		if ( product.age >= 18
				&& AgeTime.notAccess() ) {

			NumbersDialog.run((EventsActivity) getActivity(),
					getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
						@Override
						public boolean onSubmit(String str) {

							boolean correct = false;
							// Assignment inside the condition; a correct code also starts a new
							// access period through AgeTime.setAccessTime.
							if (correct = str.equals(Users.user.parental_code)) {

								AgeTime.setAccessTime();
							} else {
								if (getActivity() != null) {
									GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
									Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
								}
							}
							return correct;
						}
						@Override
						public void onHide() {
							playVideo(product);
						}
					});
		} else {
			Intent intent = new Intent(WinTools.getActivity(), MultiActivity.class);
			// One episode or none uses the single-video screen, and more use the multi-episode
			// screen. Both start from the WinTools activity, opening at episode 0.
			if (product.episodes.length <= 1)
				intent = new Intent(WinTools.getActivity(), SingleActivity.class);
			intent.putExtra("video", product);
			intent.putExtra("episode_id", 0L);
			WinTools.getActivity().startActivityForResult(intent, 1000);
		}
	}

	@Override
	public boolean focus() {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		return false;
	}

}
