package com.prilanor.pujia.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.dialog.LoginDialog;
import com.prilanor.pujia.ui.dialog.RegisterDialog;
import com.prilanor.pujia.ui.dialog.SignedDialog;
import com.prilanor.pujia.util.LoginUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * MainActivity's drawer: the seven sections under an account header (login, register, daily check-in).
 */
public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Callbacks interface that the hosting activity must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Same text as the server's state-3 reply, shown when the client already knows.
     */
    private static final String SIGNED_TODAY = "今天已经签到过了";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    private ImageView headerImage;
    private TextView headerName;
    private TextView headerPoints;
    private Button loginButton;
    private Button registerButton;
    private Button signedButton;
    private ImageLoader.ImageContainer imageRequest;
    // Opaque light grey, used both while loading and on error, as the other avatars do.
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }

        // MainActivity never picks a section itself, so the drawer selects the first one (or the
        // restored one) here; until then MainActivity has no content fragment.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onOptionsItemSelected see the home button, which MainActivity passes on.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (ListView) rootView.findViewById(R.id.navigation_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]{
                        getString(R.string.title_nav_1),
                        getString(R.string.title_nav_2),
                        getString(R.string.title_nav_3),
                        getString(R.string.title_nav_4),
                        getString(R.string.title_nav_5),
                        getString(R.string.title_nav_6),
                        getString(R.string.title_nav_7),
                }));
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        headerImage = (ImageView) rootView.findViewById(R.id.nav_header_image);
        headerName = (TextView) rootView.findViewById(R.id.nav_header_name);
        headerPoints = (TextView) rootView.findViewById(R.id.nav_header_points);
        loginButton = (Button) rootView.findViewById(R.id.nav_header_login);
        registerButton = (Button) rootView.findViewById(R.id.nav_header_register);
        signedButton = (Button) rootView.findViewById(R.id.nav_header_signed);

        // Both dialogs cast their context to MainActivity, which hosts this fragment.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginDialog(getActivity(), R.style.MyDialog, NavigationDrawerFragment.this).show();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegisterDialog(getActivity(), R.style.MyDialog, NavigationDrawerFragment.this).show();
            }
        });
        signedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });

        updateFlash();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen may have logged the user out (LoginUtils.send on a state-2 reply).
        updateFlash();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The app has no drawer open/close strings, so the app name serves as both descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // MainActivity shows its menu only while the drawer is closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                updateFlash();
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Redraws the header from LoginUtils' statics. Logged out (userId -1, the test the code uses
     * elsewhere) shows login and register; logged in shows the avatar, name, points and check-in.
     * Runs on the UI thread (MainActivity.updateFlash posts it there) and does nothing before the
     * view exists.
     */
    public void updateFlash() {
        if (headerName == null) {
            return;
        }
        if (imageRequest != null) {
            imageRequest.cancelRequest();
            imageRequest = null;
        }
        boolean loggedIn = LoginUtils.userId != -1;
        if (loggedIn) {
            headerName.setText(LoginUtils.name);
            headerPoints.setText("积分 " + LoginUtils.pp + "P\n累计签到 " + LoginUtils.signed
                    + " 天，连续 " + LoginUtils.csigned + " 天");
            // LoginDialog stores the avatar with HOST already prepended.
            if (LoginUtils.image != null && LoginUtils.image.length() > 0) {
                imageRequest = ImageCacheManager.loadImage(LoginUtils.image,
                        ImageCacheManager.getImageListener(headerImage, mDefaultImageDrawable, mDefaultImageDrawable, 2));
            } else {
                headerImage.setImageDrawable(mDefaultImageDrawable);
            }
            signedButton.setText(LoginUtils.haveSigned() ? "已签到" : "签到");
        } else {
            headerName.setText("未登录");
            headerPoints.setText("登录后可每日签到");
            headerImage.setImageDrawable(mDefaultImageDrawable);
        }
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        registerButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        signedButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * One check-in a day: refused here when LoginUtils already recorded today's, otherwise posted
     * with user and token.
     */
    private void checkIn() {
        if (LoginUtils.haveSigned()) {
            new SignedDialog(getActivity(), R.style.MyDialog, SIGNED_TODAY).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", String.valueOf(LoginUtils.userId));
        params.put("token", LoginUtils.token);
        executeRequest(new GsonRequest<User.UserSignedRequestData>(Request.Method.POST,
                DataConest.URLLOGINSIGNED, User.UserSignedRequestData.class, null,
                params, signedListener(), errorListener()));
    }

    /**
     * State 1: stores the new totals (same order as LoginDialog: pp, total, streak), records today
     * and shows the server's message. State 2: the token is refused, so the user is logged out as
     * LoginUtils.send does. Any other reply (such as a check-in already made today) shows the
     * server's text.
     */
    private Response.Listener<User.UserSignedRequestData> signedListener() {
        return new Response.Listener<User.UserSignedRequestData>() {
            @Override
            public void onResponse(User.UserSignedRequestData response) {
                if (response.success && response.state == 1) {
                    LoginUtils.settingSigned(response.user_pp, response.user_check_in_total,
                            response.user_check_in);
                    LoginUtils.doneSigned();
                    updateFlash();
                    showSigned(response.msg, "签到成功");
                } else if (response.state == 2) {
                    LoginUtils.settingUser(-1, "");
                    updateFlash();
                    Toast.makeText(App.getContext(), "登录验证失败，请重新登录", Toast.LENGTH_SHORT).show();
                } else {
                    showSigned(isEmpty(response.msg) ? response.errors : response.msg, "签到失败");
                }
            }
        };
    }

    private void showSigned(String msg, String fallback) {
        new SignedDialog(getActivity(), R.style.MyDialog, isEmpty(msg) ? fallback : msg).show();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
