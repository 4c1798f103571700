// Stand-in for the Fabric Answers SearchEvent (not served): its attributes go to the log through Answers.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) { return put("query", query); }
}
