/*
 * Inflates the side menu and handles its taps itself. Each of its three rows starts one activity
 * from the host: records management, help or about.
 */
package com.solrozo.app.mastech.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.AboutActivity;
import com.solrozo.app.mastech.main.FileManageActivity;
import com.solrozo.app.mastech.main.HelpActivity;

/**
 * Side menu of MainActivity: rows that open the records, the help page and the about page.
 */
public class LeftFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout params of the XML root element are not applied.
        View view = inflater.inflate(R.layout.left_menu, null);
        view.findViewById(R.id.tv_menu_record).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_help).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_about).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Switching on resource ids needs them to be compile-time constants; a click from any
        // other view does nothing.
        switch (v.getId()) {
            case R.id.tv_menu_record:
                startActivity(new Intent(getActivity(), FileManageActivity.class));
                break;
            case R.id.tv_menu_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.tv_menu_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }
    }
}
