package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.PtrGuideDialog;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.feed.BaseParcelItem;
import com.jalmevio.songfanatik.model.User;
import com.fusepowered.fuseapi.FuseAPI;

import indigo.android.widget.FragmentTabHost;
import indigo.android.widget.ScrollableTabWidget;
import indigo.android.widget.SlidingLayer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity implements
        SlidingLayer.OnInteractListener,
        View.OnClickListener
{
    //The number of unread notifications, key is user id.
    private static final Map<String,AtomicInteger> UnreadCounters =
            new ArrayMap<>();

    //The tab bar at the bottom of the screen.
    private ScrollableTabWidget mTabWidget;

    //The shadow between the main fragment and the log/menu layer.
    private View mShadow;

    //The fake top left navigation button.
    private View mLogoView;
    private View mFakeNav;
    private float mNavInset;

    //The side menu layer and its components.
    //Buttons for signing in and out.
    //The avatar image and name of the user.
    //Count of unread notifications.
    private SlidingLayer mMenuLayer;
    private View mSignInButton;
    private View mSignOutButton;
    private View mProfileButton;
    private NetworkImageView mAvatar;
    private TextView mDisplayName;
    private TextView mCountView;
    private View mFollowingButton;
    private View mStoreButton;

    //The activity log layer and its components.
    private SlidingLayer mLogLayer;

    //The placeholder that is shown if user isn't signed in.
    private View mLogPlaceholder;

    //Log container to hold the activity log fragment.
    private View mLogContainer;

    //For showing and hiding the soft keyboard.
    private InputMethodManager mImm;

    //The broadcast receiver for new activity
    private BroadcastReceiver mParcelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BaseParcelItem parcel = intent.getParcelableExtra(
                    "com.jalmevio.songfanatik.Parcel");
            String userID = parcel.getTarget();
            AtomicInteger count = getUnreadCounter(userID);
            count.incrementAndGet();
            // The badge shows the signed-in user's count, whoever the item was for.
            setupCounter(getUnreadCounter(SfSession.getSession().userID).get());
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Inflate and add a fake navigation drawer icon in ActionBar.
        mLogoView = LayoutInflater.from(getSupportActionBar().
                getThemedContext()).
                inflate(R.layout.ab_fakenav, null);
        mLogoView.setOnClickListener(this);
        mFakeNav = mLogoView.findViewById(R.id.fakeNav);
        mNavInset = ((ImageView) mFakeNav).getDrawable().
                getIntrinsicWidth() / 3f;
        getSupportActionBar().setCustomView(mLogoView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        //Setup content view and ad.
        setContentView(R.layout.activity_main);
        setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "music");

        //Inflate and add the TabHost.
        //Small and normal screens use the fitted tab indicator layout.
        int screenLayout = getResources().getConfiguration().screenLayout;
        int tabIndicator;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=
                Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            tabIndicator = R.layout.tab_indicator_bottom_fit;
        }
        else
        {
            tabIndicator = R.layout.tab_indicator_bottom;
        }
        //Call setup first, then addTab.
        FragmentTabHost tabHost =
                (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(getSupportFragmentManager());
        FragmentTabHost.TabIndicator tab;

        //Featured
        View view = getLayoutInflater().inflate(tabIndicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_featured);
        ((TextView) view.findViewById(android.R.id.title)).
                setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.selector_tab_featured, 0, 0);
        tab = new FragmentTabHost.TabIndicator("Featured", view);
        tabHost.addTab(tab, MainFeaturedFragment.class, null);

        //Song Off
        view = getLayoutInflater().inflate(tabIndicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_song_off);
        ((TextView) view.findViewById(android.R.id.title)).
                setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.selector_tab_song_off, 0, 0);
        tab = new FragmentTabHost.TabIndicator("SongOff", view);
        tabHost.addTab(tab, MainSongOffFragment.class, null);

        //Share Lyrics
        view = getLayoutInflater().inflate(tabIndicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_share_lyrics);
        ((TextView) view.findViewById(android.R.id.title)).
                setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.selector_tab_share_lyrics, 0, 0);
        tab = new FragmentTabHost.TabIndicator("ShareLyrics", view);
        tabHost.addTab(tab, MainShareLyricsFragment.class, null);

        //Search
        view = getLayoutInflater().inflate(tabIndicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_search);
        ((TextView) view.findViewById(android.R.id.title)).
                setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.selector_tab_search, 0, 0);
        tab = new FragmentTabHost.TabIndicator("Search", view);
        tabHost.addTab(tab, MainSearchFragment.class, null);

        //Me
        view = getLayoutInflater().inflate(tabIndicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_me);
        ((TextView) view.findViewById(android.R.id.title)).
                setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.selector_tab_profile, 0, 0);
        tab = new FragmentTabHost.TabIndicator("Me", view);
        tabHost.addTab(tab, MainMeFragment.class, null);

        //Get tab widget, shadow, menu layer and log layer.
        mTabWidget = (ScrollableTabWidget) findViewById(android.R.id.tabs);
        mShadow = findViewById(R.id.shadow);
        mMenuLayer = (SlidingLayer) findViewById(R.id.menuLayer);
        mMenuLayer.setOnInteractListener(this);
        mLogLayer = (SlidingLayer) findViewById(R.id.logLayer);
        mLogLayer.setOnInteractListener(this);

        //Get IME service.
        mImm = Utils.inputMethodManager(this);

        //Listen to click events on menu layer buttons.
        mMenuLayer.findViewById(R.id.signInButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.signOutButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.profileButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.featuredButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.newButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.songOffButton).
                setOnClickListener(this);
        mMenuLayer.findViewById(R.id.followingButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.storeButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.searchUsersButton).
                setOnClickListener(this);
        mMenuLayer.findViewById(R.id.unSettingsButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.facebookButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.twitterButton).setOnClickListener(this);
        mMenuLayer.findViewById(R.id.settingsButton).setOnClickListener(this);

        //Keep reference to buttons.
        mSignInButton = mMenuLayer.findViewById(R.id.signInButton);
        mSignOutButton = mMenuLayer.findViewById(R.id.signOutButton);
        mProfileButton = mMenuLayer.findViewById(R.id.profileButton);
        mFollowingButton = mMenuLayer.findViewById(R.id.followingButton);
        mStoreButton = mMenuLayer.findViewById(R.id.storeButton);
        mAvatar = (NetworkImageView) mMenuLayer.findViewById(R.id.avatar);
        mDisplayName = (TextView) mMenuLayer.findViewById(R.id.tName);

        //Get log placeholder, listen to click events, and get container.
        mLogPlaceholder = mLogLayer.findViewById(R.id.logPlaceholder);
        mLogPlaceholder.setOnClickListener(this);
        mLogContainer = mLogLayer.findViewById(R.id.logContainer);
    }

    private void setupSideMenu()
    {
        if(SfSession.getSession().isValid())
        {
            //Profile button.
            mProfileButton.setVisibility(View.VISIBLE);
            //Sign in / out buttons.
            mSignInButton.setVisibility(View.GONE);
            mSignOutButton.setVisibility(View.VISIBLE);
            //Following button.
            mFollowingButton.setVisibility(View.VISIBLE);
            //Store button.
            mStoreButton.setVisibility(View.VISIBLE);

            //Set user name and avatar.
            User user = SfSession.getSession().getInfo();
            mDisplayName.setText(user.getFirstName() + " " +
                    user.getLastName());
            mAvatar.setBackgroundColor(user.getAccountType().getAccountColor());
            SfApplication.setImageUrl(mAvatar, user.getAvatarUrl());
        }
        else
        {
            //Profile button.
            mProfileButton.setVisibility(View.GONE);
            //Sign in / out buttons.
            mSignInButton.setVisibility(View.VISIBLE);
            mSignOutButton.setVisibility(View.GONE);
            //Following button.
            mFollowingButton.setVisibility(View.GONE);
            //Store button.
            mStoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        //Display Fuse notification center notifications.
        if(!Utils.isAmazon)
        {
            try
            {
                FuseAPI.displayNotifications(
                        new AlertDialog.Builder(MainActivity.this));
            }
            catch(RuntimeException e)
            {
                Log.e("FuseBoxx", "displayNotifications", e);
            }
        }
        //Register broadcast receiver.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.
                getInstance(this);
        IntentFilter filter = new IntentFilter(
                "com.jalmevio.songfanatik.ReceiveParcel");
        broadcaster.registerReceiver(mParcelReceiver, filter);
        //Show the pull to refresh guide until its OK records it as shown.
        if(savedInstanceState == null && !SfApplication.getRecords(this).
                getBoolean(SfApplication.PROPERTY_PTR_SHOWN, false))
        {
            new PtrGuideDialog().show(getSupportFragmentManager(), "PtrGuide");
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        //Setup side menu.
        setupSideMenu();
        //Setup activity log.
        setupActivityLog();
        //Setup counter.
        SfSession session = SfSession.getSession();
        setupCounter(getUnreadCounter(session.userID).get());
    }

    @Override
    public void onBackPressed()
    {
        if(mMenuLayer.isOpened())
        {
            mMenuLayer.closeLayer(true);
        }
        else if(mLogLayer.isOpened())
        {
            mLogLayer.closeLayer(true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //Unregister broadcast receiver.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.
                getInstance(this);
        broadcaster.unregisterReceiver(mParcelReceiver);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onOpen(SlidingLayer layer)
    {
        if(layer == mMenuLayer)
        {
            //Animate the translation of the logo (in ActionBar) along with the
            //opening of SlidingLayer.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                mFakeNav.animate().translationX(-mNavInset);
            }
            else
            {
                mFakeNav.setTranslationX(-mNavInset);
            }
            setupSideMenu();
            mMenuLayer.setVisibility(View.VISIBLE);

            //If there's no open layer, the shadow becomes visible and the
            //other layer is hidden
            if(!mLogLayer.isOpened())
            {
                mShadow.setSelected(true);
                mLogLayer.setVisibility(View.GONE);
            }
            //Otherwise, close the other layer
            else
            {
                mLogLayer.closeLayer(true);
            }
        }
        else if(layer == mLogLayer)
        {
            mLogLayer.setVisibility(View.VISIBLE);
            if(!mMenuLayer.isOpened())
            {
                mShadow.setSelected(true);
                mMenuLayer.setVisibility(View.GONE);
            }
            else
            {
                mMenuLayer.closeLayer(true);
            }
        }
        //Hide soft input when sliding menu is open.
        mImm.hideSoftInputFromWindow(layer.getWindowToken(), 0);
    }

    @Override
    public void onOpened(SlidingLayer layer)
    {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onClose(SlidingLayer layer)
    {
        if(layer == mMenuLayer)
        {
            //Restore the translation of the logo (in ActionBar) along with the
            //closing of SlidingLayer.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                mFakeNav.animate().translationX(0);
            }
            else
            {
                mFakeNav.setTranslationX(0);
            }
            if(mLogLayer.getVisibility() == View.GONE)
            {
                mShadow.setSelected(false);
            }
        }
        else if(layer == mLogLayer)
        {
            if(mMenuLayer.getVisibility() == View.GONE)
            {
                mShadow.setSelected(false);
            }
        }
    }

    @Override
    public void onClosed(SlidingLayer layer)
    {
        if(!mMenuLayer.isOpened() && !mLogLayer.isOpened())
        {
            //Both layers are closed. Set visibility back for opening later.
            mMenuLayer.setVisibility(View.VISIBLE);
            mLogLayer.setVisibility(View.VISIBLE);
            mShadow.setSelected(false);
        }
        else
        {
            //The other layer is open, set this layer GONE.
            if(layer == mMenuLayer)
            {
                mMenuLayer.setVisibility(View.GONE);
            }
            else if(layer == mLogLayer)
            {
                mLogLayer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode)
    {
        super.onSupportActionModeStarted(mode);
        //Hide menu and log layers during action mode.
        mMenuLayer.setVisibility(View.GONE);
        mLogLayer.setVisibility(View.GONE);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode)
    {
        super.onSupportActionModeFinished(mode);
        //Show menu and log layers again.
        mMenuLayer.setVisibility(View.VISIBLE);
        mLogLayer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        if(v == mLogoView)
        {
            if(mMenuLayer.isOpened())
            {
                mMenuLayer.closeLayer(true);
            }
            else
            {
                mMenuLayer.openLayer(true);
            }
        }
        else if(v.getId() == R.id.profileButton)
        {
            mMenuLayer.closeLayer(false);
            mTabWidget.setCurrentTab(4);
        }
        else if(v.getId() == R.id.signInButton || v == mLogPlaceholder)
        {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }
        else if(v.getId() == R.id.signOutButton)
        {
            DialogFragment fragment = new SignOutFragment();
            fragment.show(getSupportFragmentManager(), "Dialog");
        }
        else if(v.getId() == R.id.featuredButton)
        {
            mMenuLayer.closeLayer(false);
            mTabWidget.setCurrentTab(0);
            MainFeaturedFragment fragment = (MainFeaturedFragment)
                    getSupportFragmentManager().findFragmentByTag("Featured");
            if(fragment != null)
            {
                fragment.setTab(0);
            }
        }
        else if(v.getId() == R.id.newButton)
        {
            mMenuLayer.closeLayer(false);
            mTabWidget.setCurrentTab(0);
            MainFeaturedFragment fragment = (MainFeaturedFragment)
                    getSupportFragmentManager().findFragmentByTag("Featured");
            if(fragment != null)
            {
                fragment.setTab(1);
            }
        }
        else if(v.getId() == R.id.songOffButton)
        {
            mMenuLayer.closeLayer(false);
            mTabWidget.setCurrentTab(1);
        }
        else if(v == mFollowingButton)
        {
            Intent intent = new Intent(this, ListProfileUsersActivity.class);
            intent.putExtra("com.jalmevio.songfanatik.Url",
                    "http://api.musicapp.example/apiv1.4/public_user/fetch_following");
            intent.putExtra("com.jalmevio.songfanatik.Label",
                    R.array.title_following);
            intent.putExtra("com.jalmevio.songfanatik.User",
                    SfSession.getSession().getInfo());
            startActivity(intent);
        }
        else if(v.getId() == R.id.storeButton)
        {
            Intent intent = new Intent(this, StoreActivity.class);
            startActivity(intent);
        }
        else if(v.getId() == R.id.searchUsersButton)
        {
            Intent intent = new Intent(this, SearchUsersActivity.class);
            startActivity(intent);
        }
        else if(v.getId() == R.id.unSettingsButton)
        {
            DialogFragment fragment = new UnSettingsFragment();
            fragment.show(getSupportFragmentManager(), "Dialog");
        }
        else if(v.getId() == R.id.facebookButton)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://profile/000000000000000"));
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://m.facebook.com/ExampleMusicApp"));
                startActivity(intent);
            }

        }
        else if(v.getId() == R.id.twitterButton)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("twitter://user?user_id=0000000000"));
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(
                                "http://mobile.twitter.com/ExampleMusicApp"));
                startActivity(intent);
            }
        }
        else if(v.getId() == R.id.settingsButton)
        {
            Intent intent = new Intent(this, SfSettings.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        //Inflate and add the options menu (and action bar).
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_log, menu);
        View view = menu.findItem(R.id.action_view_log).getActionView();
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mLogLayer.isOpened())
                {
                    mLogLayer.closeLayer(true);
                }
                else
                {
                    mLogLayer.openLayer(true);
                    //Reset counter.
                    SfSession session = SfSession.getSession();
                    getUnreadCounter(session.userID).set(0);
                    setupCounter(0);
                }
            }
        });
        mCountView = (TextView) view.findViewById(android.R.id.text1);
        SfSession session = SfSession.getSession();
        setupCounter(getUnreadCounter(session.userID).get());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = true;
        if(item.getItemId() == R.id.action_view_log)
        {
            if(mLogLayer.isOpened())
            {
                mLogLayer.closeLayer(true);
            }
            else
            {
                mLogLayer.openLayer(true);
                //Reset counter.
                SfSession session = SfSession.getSession();
                getUnreadCounter(session.userID).set(0);
                setupCounter(0);
            }
        }
        else
        {
            selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    private void setupActivityLog()
    {
        SfSession session = SfSession.getSession();
        boolean signedIn = session.isValid();
        //Show the placeholder if the user is not signed in, set the container
        //GONE to prevent it from taking space.
        mLogPlaceholder.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        mLogContainer.setVisibility(!signedIn ? View.GONE : View.VISIBLE);
        //Add, attach or remove the activity log fragment.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        //Check if it is already there.
        if(signedIn)
        {
            Fragment fragment = manager.findFragmentByTag("ActivityLog");
            if(fragment == null)
            {
                fragment = new MainLogFragment();
                ft.add(mLogContainer.getId(), fragment, "ActivityLog");
            }
            else if(fragment.isDetached())
            {
                ft.attach(fragment);
            }
        }
        else
        {
            Fragment fragment = manager.findFragmentByTag("ActivityLog");
            if(fragment != null)
            {
                ft.remove(fragment);
            }
        }
        ft.commit();
    }

    private void setupCounter(int count)
    {
        if(mCountView != null)
        {
            SfSession session = SfSession.getSession();
            boolean signedIn = session.isValid();
            if(signedIn && count > 0)
            {
                mCountView.setText(Integer.toString(count));
                mCountView.setVisibility(View.VISIBLE);
            }
            else
            {
                mCountView.setVisibility(View.GONE);
            }
        }
    }

    //Unread count.
    private static AtomicInteger getUnreadCounter(String userID)
    {
        AtomicInteger count = UnreadCounters.get(userID);
        if(count == null)
        {
            count = new AtomicInteger();
            UnreadCounters.put(userID, count);
        }
        return count;
    }

    public static class UnSettingsFragment extends DialogFragment implements
            View.OnClickListener
    {
        public UnSettingsFragment()
        {
            setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.dialog_unsettings, container,
                    false);
            //Setup buttons.
            v.findViewById(R.id.signInButton).setOnClickListener(this);
            v.findViewById(R.id.signOutButton).setOnClickListener(this);
            v.findViewById(R.id.profileButton).setOnClickListener(this);
            v.findViewById(R.id.touButton).setOnClickListener(this);
            v.findViewById(R.id.ppButton).setOnClickListener(this);

            //Sign in / out buttons.
            if(SfSession.getSession().isValid())
            {
                v.findViewById(R.id.signInButton).setVisibility(View.GONE);
            }
            else
            {
                v.findViewById(R.id.signOutButton).setVisibility(View.GONE);
                v.findViewById(R.id.profileButton).setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.touButton)
            {
                Uri uri = Uri.parse(getString(R.string.pref_desc_tou));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Utils.startActivityFromOrigin(getActivity(), intent, v);
            }
            else if(v.getId() == R.id.ppButton)
            {
                Uri uri = Uri.parse(getString(R.string.pref_desc_pp));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Utils.startActivityFromOrigin(getActivity(), intent, v);
            }
            else
            {
                dismiss();
                ((MainActivity) getActivity()).onClick(v);
            }
        }
    }
}
