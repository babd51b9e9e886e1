package com.jalmevio.songfanatik;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import indigo.android.widget.FragmentTabHost;

public class MainFeaturedFragment extends Fragment
{
    private int mIndex = 0;

    private FragmentTabHost mTabHost;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mTabHost = (FragmentTabHost)
                inflater.inflate(R.layout.fragment_page_featured, container,
                        false);
        mTabHost.setup(getChildFragmentManager());
        View view;
        FragmentTabHost.TabIndicator tab;

        //Featured
        view = inflater.inflate(R.layout.tab_indicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_featured);
        Bundle args = new Bundle(1);
        args.putString("com.jalmevio.songfanatik.Url",
                "http://api.musicapp.example/apiv1.4/public_video/fetch_videos?is_android=1&video_status=1");
        tab = new FragmentTabHost.TabIndicator("Featured_Featured", view);
        mTabHost.addTab(tab, MFFeaturedFragment.class, args);

        //New
        view = inflater.inflate(R.layout.tab_indicator, null);
        ((TextView) view.findViewById(android.R.id.title)).
                setText(R.string.title_new);
        args = new Bundle(1);
        args.putString("com.jalmevio.songfanatik.Url",
                "http://api.musicapp.example/apiv1.4/public_video/fetch_videos?is_android=1&video_status=0");
        tab = new FragmentTabHost.TabIndicator("Featured_New", view);
        mTabHost.addTab(tab, MFNewFragment.class, args);
        return mTabHost;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        mTabHost.setCurrentTab(mIndex);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mIndex = mTabHost.getCurrentTab();
        mTabHost = null;
    }

    public void setTab(int index)
    {
        mIndex = index;
        if(isResumed())
        {
            mTabHost.setCurrentTab(index);
        }
    }
}
