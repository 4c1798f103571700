/*
 * Sends rating, sign-up and login events to the Answers analytics service, and any exception from
 * a send is only logged. Channel and video ratings always use 5. A program rating of 1 becomes
 * four delayed checks, and each gives a higher rating the longer the same program stays current.
 */
package ag.a24h.common;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.tools.DataMain;

import android.os.Handler;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.SignUpEvent;

import io.fabric.sdk.android.services.common.Crash;

public class FabricWrapper {
	
	private static void rating(final String obj_name, final String obj_type, final String obj_id){
		rating(obj_name, obj_type,obj_id,5);
	}

	/**
	 * The content id joins type and id, e.g. channel 7 gives "channel_7".
	 */
	private static void rating(String obj_name, String obj_type, String obj_id, int rating){
		try {
			RatingEvent event = new RatingEvent()
					.putRating(rating)
					.putContentName(obj_name)
					.putContentType(obj_type)
					.putContentId(obj_type + "_" + obj_id);
			Answers.getInstance().logRating(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void ratingProgram(final Schedule schedule, int rating) {

		if (schedule.program == null)
			return;
		// Marks are scheduled after 1/2, 1/3, 1/4 and 1/5 of duration seconds, using integer
		// division. For a duration of 3600 that is 10 after 1800 s, 5 after 1200 s, 3 after 900 s
		// and 2 after 720 s. Every mark that finds the program still current logs its rating.
		if(rating==1){
			long duration = schedule.duration;
			// Оцениваем программу в зависимости от длительности просмотра
			mark(schedule, Math.round((duration)/2), 10);
			mark(schedule, Math.round((duration)/3), 5);
			mark(schedule, Math.round((duration)/4), 3);
			mark(schedule, Math.round((duration)/5), 2);
			return;
		}
		rating(schedule.program.name, "program", String.valueOf(schedule.program.id), rating);
	}

	// Устанавливает оценку если все еще смотрит эту программу
	private static void mark(Schedule schedule, int delay_sec, int rating){
		new Handler().postDelayed(() -> {
			Schedule current = DataMain.instance().getGuide();
			// The rating passed here is never 1, so ratingProgram logs it directly instead of
			// scheduling again.
			if (current != null && current.id.equals(schedule.id)) {// оцениваем текущую передачу
				ratingProgram(schedule, rating);
			}
		}, delay_sec * 1000);
	}

	public static void ratingChannel(Channel channel) {
		rating(channel.name, "channel", String.valueOf(channel.id));
	}

	public static void ratingVideo(final Video video) {
		rating(video.name, "video", String.valueOf(video.id));
	}

	/**
	 * registration chooses sign-up or login, and id is logged as the method.
	 */
	public static void auth(boolean registration, boolean success, String id){
		if(registration)
			signUpEvent(success, id);
		else
			logLogin(success, id);
	}

	private static void signUpEvent(boolean success, String id){
		try {
			Answers.getInstance().logSignUp(new SignUpEvent()
					.putMethod(id)
					.putSuccess(success));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void logLogin(boolean success, String id) {
		try {
			Answers.getInstance().logLogin(new LoginEvent()
					.putMethod(id)
					.putSuccess(success));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here is also reported to Answers as an exception carrying the message.
			Answers.getInstance().onException(new Crash.FatalException(e.getMessage()));
		}
	}

}
