/*
 * Hosts the program detail screen, whose layout carries the program fragment. The program id comes
 * from the PROGRAM_ID extra, with 0 as the default, and is used here only for metrics. The default
 * result asks the caller to restore focus.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;

public class ProgramActivity extends EventsActivity {

    public static final String PROGRAM_ID = "program_id";
    private int product_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Out-of-memory, inflation and other runtime failures during inflation close the screen
        // instead of letting it crash.
        try {
            setContentView(R.layout.activity_program);
        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            finish();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Intent intent = getIntent();
        product_id = intent.getIntExtra(PROGRAM_ID, 0);

        Metrics.page( "program_detail", product_id );
        setResult(ActivityResult.restore_focus.index());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("program_detail", String.valueOf( product_id ));
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResult activityResult = ActivityResult.getValue(resultCode);
        // A child that returns exit_to_play is passed up to the caller, and this screen closes
        // too, so the request travels up the chain of screens.
        if (activityResult== ActivityResult.exit_to_play) {
            setResult(ActivityResult.exit_to_play.index());
            this.finish();
        }
    }
}
