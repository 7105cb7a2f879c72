/*
 * Shows a form for entering a device serial number, with back and submit controls, and closes
 * itself when the back icon is tapped.
 */
package com.pellarel.rain.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class InputAddDeviceActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.inputBack)
    private ImageView inputBack;//返回
    @InjectView(R.id.inputSn)
    private EditText inputSn;//sn
    @InjectView(R.id.snSubmit)
    private TextView snSubmit;//提交
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_add_layout);
        // Listeners are attached after setContentView, because RoboGuice binds the injected views
        // only then.
        initToListener();
    }

    private void initToListener() {
        inputBack.setOnClickListener(this);
        snSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputBack:
                // Finishing returns to whichever screen started this one.
                this.finish();
                break;
        }
    }
}
