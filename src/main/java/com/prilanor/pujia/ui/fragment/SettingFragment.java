/*
 * Builds the settings screen, with twelve theme buttons, three toggles and a clear-data button.
 * The theme buttons share the `click` listener, which maps each button id to a theme index for
 * `ViewUtils.changeToTheme`. Each toggle starts from a static flag on `App`. When changed, it
 * writes that flag, saves it in the `SETTING_INFOS` preferences under a matching key, and
 * refreshes its label. The clear button asks for confirmation, then empties those preferences and
 * the data helpers' stores and restarts the host activity. That path uses the `MainActivity` saved
 * in `onAttach`, so attachment must come before any click.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.BBSDataHelper;
import com.prilanor.pujia.data.BBSTopicDataHelper;
import com.prilanor.pujia.data.BellePictureDataHelper;
import com.prilanor.pujia.data.CartoonPictureDataHelper;
import com.prilanor.pujia.data.Game3DataHelper;
import com.prilanor.pujia.data.GameCommentDataHelper;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.data.GameTag2DataHelper;
import com.prilanor.pujia.data.IkonPictureDataHelper;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.data.TagDataHelper;
import com.prilanor.pujia.ui.view.FlatToggleButton;
import com.prilanor.pujia.util.ViewUtils;

public class SettingFragment extends BaseFragment{
    /**
     * Argument key written by `newInstance` and read back in `onAttach`.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Host activity saved in `onAttach`; the clear dialog is built on it and it is the activity
     * that gets restarted.
     */
    MainActivity activity;

    /**
     * Labels beside the three toggles, held in fields so the change listeners can rewrite them.
     */
    TextView installText;
    TextView deleteText;
    TextView closeText;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SettingFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments `Bundle`. A fragment made with the bare
        // constructor has no arguments, so `getArguments()` in `onAttach` would return null.
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty public constructor, so any state must
     * come from the arguments.
     */
    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager adds the returned view to
        // `container` itself.
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Every theme button gets the same `click` listener, which tells them apart by view id.
        Button btnSand = (Button) rootView.findViewById(R.id.button_sand);
        btnSand.setOnClickListener(click);
        Button btnOrange = (Button) rootView.findViewById(R.id.button_orange);
        btnOrange.setOnClickListener(click);
        Button btnCandy = (Button) rootView.findViewById(R.id.button_candy);
        btnCandy.setOnClickListener(click);
        Button btnBlossom = (Button) rootView.findViewById(R.id.button_blossom);
        btnBlossom.setOnClickListener(click);
        Button btnGrape = (Button) rootView.findViewById(R.id.button_grape);
        btnGrape.setOnClickListener(click);
        Button btnDeep = (Button) rootView.findViewById(R.id.button_deep);
        btnDeep.setOnClickListener(click);
        Button btnSky = (Button) rootView.findViewById(R.id.button_sky);
        btnSky.setOnClickListener(click);
        Button btnGrass = (Button) rootView.findViewById(R.id.button_grass);
        btnGrass.setOnClickListener(click);
        Button btnDark = (Button) rootView.findViewById(R.id.button_dark);
        btnDark.setOnClickListener(click);
        Button btnSnow = (Button) rootView.findViewById(R.id.button_snow);
        btnSnow.setOnClickListener(click);
        Button btnSea = (Button) rootView.findViewById(R.id.button_sea);
        btnSea.setOnClickListener(click);
        Button btnBlood = (Button) rootView.findViewById(R.id.button_blood);
        btnBlood.setOnClickListener(click);

        // The checked state and label are set from `App.autoInstall` before the listener is
        // attached, so this initial `setChecked` does not write back to preferences.
        FlatToggleButton installToggleButton = (FlatToggleButton) rootView.findViewById(R.id.toggle_button_install);
        installText = (TextView) rootView.findViewById(R.id.toggle_text_install);
        installToggleButton.setChecked(App.autoInstall);
        installText.setText(App.autoInstall?"开":"关");
        installToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static field is updated first, so the label set below reads the new value.
                App.autoInstall = isChecked;
                // Same preferences file the clear action empties; the key name must match wherever
                // the flag is read back.
                SharedPreferences mainSharedPreferences = App.getContext().getSharedPreferences("SETTING_INFOS", App.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSharedPreferences.edit();
                editor.putBoolean("autoInstall", isChecked);
                // `commit` writes synchronously on the UI thread before the label changes.
                editor.commit();
                installText.setText(App.autoInstall?"开":"关");
            }
        });
        // Same pattern as the install toggle, for `App.autoDelete` under the key `autoDelete`.
        FlatToggleButton deleteToggleButton = (FlatToggleButton) rootView.findViewById(R.id.toggle_button_delete);
        deleteText = (TextView) rootView.findViewById(R.id.toggle_text_delete);
        deleteToggleButton.setChecked(App.autoDelete);
        deleteText.setText(App.autoDelete?"开":"关");
        deleteToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.autoDelete = isChecked;
                SharedPreferences mainSharedPreferences = App.getContext().getSharedPreferences("SETTING_INFOS", App.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSharedPreferences.edit();
                editor.putBoolean("autoDelete", isChecked);
                editor.commit();
                deleteText.setText(App.autoDelete?"开":"关");
            }
        });
        // Same pattern again, for `App.autoClose` under the key `autoClose`.
        FlatToggleButton closeToggleButton = (FlatToggleButton) rootView.findViewById(R.id.toggle_button_close);
        closeText = (TextView) rootView.findViewById(R.id.toggle_text_close);
        closeToggleButton.setChecked(App.autoClose);
        closeText.setText(App.autoClose?"开":"关");
        closeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.autoClose = isChecked;
                SharedPreferences mainSharedPreferences = App.getContext().getSharedPreferences("SETTING_INFOS", App.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSharedPreferences.edit();
                editor.putBoolean("autoClose", isChecked);
                editor.commit();
                closeText.setText(App.autoClose?"开":"关");
            }
        });

        Button clear = (Button) rootView.findViewById(R.id.button_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the saved host activity, so `onAttach` must already have run.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("您确定要删除数据库吗？");
                // The negative button has an empty handler, so choosing it only dismisses the
                // dialog.
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Preferences are cleared first, which removes the three saved toggle
                        // flags along with anything else in `SETTING_INFOS`; the `App` static
                        // flags themselves are not changed here.
                        SharedPreferences mainSharedPreferences = App.getContext().getSharedPreferences("SETTING_INFOS", App.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mainSharedPreferences.edit();
                        editor.clear();
                        editor.commit();
                        // Each helper is created on the application context and asked to delete
                        // all of its rows, one store after another on the UI thread.
                        new BBSDataHelper(App.getContext()).deleteAll();
                        new GameDownloadDataHelper(App.getContext()).deleteAll();
                        new BBSTopicDataHelper(App.getContext()).deleteAll();
                        new GameCommentDataHelper(App.getContext()).deleteAll();
                        new GameDetailDataHelper(App.getContext()).deleteAll();
                        new TagDataHelper(App.getContext()).deleteAll();
                        new GameTag2DataHelper(App.getContext()).deleteAll();
                        new BellePictureDataHelper(App.getContext()).deleteAll();
                        new Game3DataHelper(App.getContext()).deleteAll();
                        new CartoonPictureDataHelper(App.getContext()).deleteAll();
                        new IkonPictureDataHelper(App.getContext()).deleteAll();
                        new PictureDataHelper(App.getContext()).deleteAll();
                        App.workShare();

                        // Finishing and then starting a new instance of the same activity class
                        // rebuilds every screen from the emptied data.
                        activity.finish();
                        activity.startActivity(new Intent(activity, activity.getClass()));
                    }
                });
                // With cancel turned off, back and outside taps do not close the dialog; one of
                // the two buttons must be chosen.
                builder.setCancelable(false);
                builder.create().show();
            }
        });

        // Four theme shades are read when the view is created, so a theme change shows on the
        // toggles the next time this view is built.
        int[] colors = { ViewUtils.m700, ViewUtils.m700, ViewUtils.m500, ViewUtils.m200 };
        installToggleButton.getAttributes().setColors(colors);
        deleteToggleButton.getAttributes().setColors(colors);
        closeToggleButton.getAttributes().setColors(colors);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws `ClassCastException` if the host is not a `MainActivity`. Both this
        // fragment and its dialog rely on that type.
        this.activity = (MainActivity) activity;
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Maps each theme button id to an index from 1 to 12, in the order the buttons are set up. For
     * example, `button_dark` passes 9. Ids not listed fall to the default and do nothing.
     */
    View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_sand:
                    // `getActivity()` is the same host that `onAttach` stored in `activity`.
                    ViewUtils.changeToTheme(getActivity(), 1);
                    break;
                case R.id.button_orange:
                    ViewUtils.changeToTheme(getActivity(), 2);
                    break;
                case R.id.button_candy:
                    ViewUtils.changeToTheme(getActivity(), 3);
                    break;
                case R.id.button_blossom:
                    ViewUtils.changeToTheme(getActivity(), 4);
                    break;
                case R.id.button_grape:
                    ViewUtils.changeToTheme(getActivity(), 5);
                    break;
                case R.id.button_deep:
                    ViewUtils.changeToTheme(getActivity(), 6);
                    break;
                case R.id.button_sky:
                    ViewUtils.changeToTheme(getActivity(), 7);
                    break;
                case R.id.button_grass:
                    ViewUtils.changeToTheme(getActivity(), 8);
                    break;
                case R.id.button_dark:
                    ViewUtils.changeToTheme(getActivity(), 9);
                    break;
                case R.id.button_snow:
                    ViewUtils.changeToTheme(getActivity(), 10);
                    break;
                case R.id.button_sea:
                    ViewUtils.changeToTheme(getActivity(), 11);
                    break;
                case R.id.button_blood:
                    ViewUtils.changeToTheme(getActivity(), 12);
                    break;
                default:
                    break;
            }
        }
    };
}
