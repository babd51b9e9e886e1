/*
 * Shows a channel's uploads. The launching intent's title becomes the screen title, and the same
 * extras bundle becomes the arguments of a YoutubeUploadsFragment placed in tabcontent. A banner
 * ad is set up in adContainer afterwards.
 */
package com.jalmevio.songfanatik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

public class YoutubeUploadsActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Pass extras from launching Intent
		Bundle args = this.getIntent().getExtras();
		
		setTitle(args.getString("com.jalmevio.songfanatik.ChannelTitle"));
		setContentView(R.layout.activity_ad);
		
		FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(android.R.id.tabcontent);
        
        FragmentTransaction ft = fm.beginTransaction();
        // On recreation the fragment manager already holds the fragment, so it is reattached
        // instead of added a second time.
        if(frag == null)
        {
        	frag = new YoutubeUploadsFragment();
        	frag.setArguments(args);
        	ft.add(android.R.id.tabcontent, frag);
        }
        else
        {
        	ft.attach(frag);
        }
        
        ft.commit();
        
        setupBannerAd((ViewGroup) findViewById(R.id.adContainer), "cloud", "storage");
		
	}
}
