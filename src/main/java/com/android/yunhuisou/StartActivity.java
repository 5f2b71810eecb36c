/*
 * Acts as a consent gate shown before MainActivity. A launch count stored under the opentimes
 * preference decides the path. When it is zero, the privacy-policy link is shown with OK and
 * Cancel; any other value is incremented and saved, and the app goes straight to MainActivity. OK
 * raises the count from zero and saves it, so later launches skip the prompt, while Cancel stores
 * zero and exits the process.
 */
package com.android.yunhuisou;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    private static int iOpenTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        setContentView(R.layout.activity_start);

        // GetValueInt returns 0 for a key that was never saved, so a fresh install lands on the
        // prompt.
        iOpenTimes = ConfigManager.GetValueInt(this, "opentimes");
        if (iOpenTimes != 0)
        {
            ++iOpenTimes;
            ConfigManager.SetValueInt(this, "opentimes", iOpenTimes);
            Intent intent = new Intent();
            intent.setClass(StartActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        TextView yinsiView = this.findViewById(R.id.linkyinsi);
        String s = "<a href=\"";
        s += "https://privacy-policy.example/doc";
        s += "\">隐私政策</a>";
        yinsiView.setText(Html.fromHtml(s));
        // LinkMovementMethod makes the anchor tappable; without it the link text would not open.
        yinsiView.setMovementMethod(LinkMovementMethod.getInstance());
        Button btnCancel = this.findViewById(R.id.cancel);
        Button btnOK = this.findViewById(R.id.ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ++iOpenTimes;
                ConfigManager.SetValueInt(StartActivity.this, "opentimes", iOpenTimes);
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iOpenTimes = 0;
                ConfigManager.SetValueInt(StartActivity.this, "opentimes", 0);
                System.exit(0);
            }
        });
    }
}
