/*
 * Dialog that collects a slideshow mode and speed and starts MainActivity with them. The speed
 * label is refreshed from the slider as it moves. Start passes the checked radio button id as the
 * mode and the speed in milliseconds, then closes the dialog; Cancel only closes it.
 */
package com.selvaria.selectedimage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.Slider;
import com.selvaria.holopixscreensaver.MainActivity;
import com.selvaria.leiaframe.R;

public class SlideshowDialogFragment extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slideshow_dialog,container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup mode = view.findViewById(R.id.rg_mode);
        Slider speed = view.findViewById(R.id.slider_speed);
        Button cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> {
            dismiss();
        });

        Button start = view.findViewById(R.id.btn_start);
        start.setOnClickListener(v -> {
            // Holds the view id of the checked button, or -1 when none is checked; MainActivity
            // receives that id as is.
            int modeId = mode.getCheckedRadioButtonId();
            // The slider's float is truncated toward zero, so a value of 6.0 seconds is sent as
            // 6000 below.
            int slideSpeed = (int) speed.getValue();
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra(MainActivity.SLIDE_MODE, modeId);
            intent.putExtra(MainActivity.SLIDE_SPEED, slideSpeed * 1000);
            startActivity(intent);
            dismiss();
        });
        TextView speedValue = view.findViewById(R.id.tv_slide_speed_value);
        // The first label text is a fixed 6, not read from the slider; it tracks the slider only
        // after the first change.
        speedValue.setText(requireContext().getString(R.string.slider_speed_sec,
                String.valueOf(6)));
        speed.addOnChangeListener((slider, value, fromUser) -> {
            speedValue.setText(requireContext().getString(R.string.slider_speed_sec,
                    String.valueOf((int) value)));
        });

    }
}
