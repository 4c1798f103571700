package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.models.JObject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Фрагмент для показа информационных сообщений о ошибке сохранения данных на сервере,
// об отсутствии сети, и прочих сообщений сообщений.
public class MessageFragment extends Base24hFragment {

	private Handler infoHandler;
	private TextView mMessageText;

	/**
	 * Both error flags are static, shared by all instances and read through isErrorNetwork and
	 * isErrorApi. infoApi is per instance.
	 */
	private static boolean errorNetworkSate = false;
	private static boolean errorApi = false;
	private boolean infoApi = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
													 final Bundle savedInstanceState) {

		// inflate the layout for this fragment
		mMainView = inflater.inflate(R.layout.fragment_message, container, false);
		mMainView.setVisibility(View.INVISIBLE);
		mMessageText = mMainView.findViewById(R.id.message);
		init();
		return mMainView;
	}

	public View getMain() {
		return mMainView;
	}

	// прячем информацию
	private void hideView() {
		mMessageText.setText(null);
		mMainView.setVisibility(View.INVISIBLE);
	}

	// показывает информацию о ошибке
	private void showView(String s) {
		mMessageText.setText(s);
		mMainView.setVisibility(View.VISIBLE);
	}

	public static boolean isErrorNetwork() {
		return errorNetworkSate;
	}

	public static boolean isErrorApi() {
		return errorApi;
	}

	private void initAutoHide() {
			if (infoHandler != null) {
				infoHandler.removeCallbacks(hideRunnable);
			} else {
				infoHandler = new Handler();
			}
			// Restarting cancels any pending hide, so the view stays 2 s after the latest message.
			infoHandler.postDelayed(hideRunnable, 2000);
	}

	private final Runnable hideRunnable = () -> {
		// Hides only while the view still holds an info message. An error arriving in between sets
		// infoApi false and stays visible.
		if (infoApi) {
			hideView();
		}
	};

	@Override
	protected void onEvent(String action, long param, Intent intent) {
		super.onEvent(action, param, intent);
		// показывается при ошибке работы с Api
		JObject obj = (JObject) intent.getSerializableExtra("obj");
		switch (action) {
			case "showAlertError":
				infoApi = false;
				mMainView.findViewById(R.id.backGround).setBackgroundColor(Color.parseColor("#cc0000"));
				// param 1 is a network error, 2 an API error and 4 an error hidden automatically.
				// Other values show the message without setting a flag.
				if (param == 1)
					errorNetworkSate = true;
				if (param == 2)
					errorApi = true;
				// Text and visibility change only when obj is a Message. Otherwise the previous
				// state stays.
				if(obj instanceof Message)
					showView(((Message)obj).error.message);
				// Такое сообщение скрываем автоматически
				if (param == 4) {
					infoApi = true;
					initAutoHide();
				}
				mMainView.bringToFront();
			break;
			case "showAlertInfo":
				mMainView.findViewById(R.id.backGround).setBackgroundColor(Color.parseColor("#96610b"));
				infoApi = true;
				if(obj instanceof Message)
					showView(((Message)obj).error.message);
				initAutoHide();
			break;
			case "hideAlertError":
				// Codes 1 and 2 hide only when their flag is set. Code 3 always hides.
				if ((param == 1) && errorNetworkSate) {
					errorNetworkSate = false;
					hideView();
				}
				if ((param == 3)) {
					hideView();
				}
				if ((param == 2) && errorApi) {
					errorApi = false;
					hideView();
				}
				break;
		}
	}
}
