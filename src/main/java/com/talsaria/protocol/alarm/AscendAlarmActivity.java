/*
 * Builds a full-screen alarm view from the intent's protocol, title and body extras, then adds one
 * button that opens MainActivity with every extra of the alarm intent and closes this screen. The
 * two public static builders are shared with other screens. buildProtocolScreen makes the coloured
 * column and sets the lock-screen window flags. addButton appends full-width buttons to it.
 * Callers must build the screen first, then add buttons, then set it as content. The screen field
 * keeps the built column, so a subclass can add its own buttons after super.onCreate.
 */
package com.talsaria.protocol.alarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsaria.protocol.MainActivity;

/**
 * Full-screen wake alarm screen, shown over the lock screen. Its button opens MainActivity with the
 * alarm's extras, where the wake-up mission is solved.
 */
public class AscendAlarmActivity extends Activity {
    /**
     * Assigned in onCreate before setContentView. A subclass reads it only after calling
     * super.onCreate, to append more buttons to the same column.
     */
    protected LinearLayout screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read once and passed to both the screen and the button, so their colours come from the
        // same protocol value.
        String protocol = intent.getStringExtra(AscendAlarmReceiver.EXTRA_PROTOCOL);
        screen = buildProtocolScreen(
                this,
                protocol,
                intent.getStringExtra(AscendAlarmReceiver.EXTRA_TITLE),
                intent.getStringExtra(AscendAlarmReceiver.EXTRA_BODY)
        );
        addButton(screen, protocol, "Open Ascend", view -> {
            // CLEAR_TOP removes any activities stacked above an existing MainActivity in this
            // task. putExtras(intent) copies all of the alarm intent's extras, so MainActivity
            // sees the same protocol, title, body and any others.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtras(intent));
            // Finishing here keeps the alarm screen from staying behind MainActivity in the back
            // stack.
            finish();
        });
        setContentView(screen);
    }

    /**
     * A column in the protocol's dim colour with its name, then the title and body in white. The
     * manifest shows the screen over the lock screen from API 27; older versions need the flags.
     */
    public static LinearLayout buildProtocolScreen(Activity activity, String protocol, String title, String body) {
        // API 27 is O_MR1. Window flags must be set before the content is shown, which is why this
        // runs inside the builder that callers invoke before setContentView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp, so its visual size changes with screen density.
        screen.setPadding(48, 48, 48, 48);
        screen.setBackgroundColor(AscendAlarmReceiver.dimAccentColor(protocol));

        addText(screen, AscendAlarmReceiver.protocolName(protocol) + " Protocol", AscendAlarmReceiver.accentColor(protocol), 18);
        addText(screen, title, Color.WHITE, 30);
        // The body view is returned so it can be padded: 24 px above it and 48 px below it, before
        // any buttons.
        addText(screen, body, Color.WHITE, 18).setPadding(0, 24, 0, 48);
        return screen;
    }

    /**
     * setTextSize(float) takes sp units. The view is returned so a caller can adjust one line, as
     * done for the body.
     */
    private static TextView addText(LinearLayout screen, String text, int color, int sizeSp) {
        TextView view = new TextView(screen.getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        screen.addView(view);
        return view;
    }

    /**
     * A button in the protocol's accent colour with dark text.
     */
    public static Button addButton(LinearLayout screen, String protocol, String text, View.OnClickListener listener) {
        Button button = new Button(screen.getContext());
        button.setText(text);
        button.setTextColor(Color.BLACK);
        button.setBackgroundColor(AscendAlarmReceiver.accentColor(protocol));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 24 px top margin separates each button from the text or button above it.
        params.topMargin = 24;
        screen.addView(button, params);
        return button;
    }
}
