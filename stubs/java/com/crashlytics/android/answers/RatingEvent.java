// Stand-in for the Fabric Answers RatingEvent (not served): its attributes go to the log through Answers.
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {
    public RatingEvent putRating(int rating) { return put("rating", rating); }
    public RatingEvent putContentName(String name) { return put("contentName", name); }
    public RatingEvent putContentType(String type) { return put("contentType", type); }
    public RatingEvent putContentId(String id) { return put("contentId", id); }
}
