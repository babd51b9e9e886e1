/*
 * Shows pages of lyrics fetched from the lyrics API, using the paging list machinery of
 * BasePaginationListFragment. Each JSON item is parsed into a Lyric, and a tapped row hands its
 * Lyric to the parent MainShareLyricsFragment. Rows are drawn in one of two layouts chosen by the
 * prettify setting at draw time. onStart redraws the list so that a setting changed while the
 * fragment was away takes effect.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.Lyric;
import com.jalmevio.songfanatik.net.ApiPaginationThread;
import com.jalmevio.songfanatik.net.BasePaginationThread;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSLLyricsFragment extends BasePaginationListFragment<Lyric> {

    /**
     * A single stateless parser shared by all requests, turning each JSON object into a Lyric. A
     * JSONException from the Lyric constructor propagates to the pagination thread.
     */
    private static ApiPaginationThread.JsonParser<Lyric> PARSER = new ApiPaginationThread.JsonParser<Lyric>() {
        @Override
        public Lyric parseJson(JSONObject json) throws JSONException {
            return new Lyric(json);
        }
    };

    public MSLLyricsFragment() {
        super(R.layout.share_lyrics_lyrics);
    }

    @Override
    protected ArrayAdapter<Lyric> onCreateDataAdapter(Activity act,
        List<Lyric> data) {
        return new LyricAdapter(act, data);
    }

    @Override
    protected BasePaginationThread<Lyric> onNewRequest() {
        return new ApiPaginationThread<>("http://api.lyricshare.example/apiv1.4/lyric/fetch_lyrics", "lyrics", PARSER);
    }

    @Override
    protected void onNewRequestParams(Map<String, Object> params) {
        super.onNewRequestParams(params);
        // Keeps whatever parameters the base class adds and sets a fixed type value on every
        // request.
        params.put("type", 3);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView reads the prettify setting each time a row is drawn, so forcing a redraw here
        // applies a change made in settings while the fragment was stopped.
        getDataAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        MainShareLyricsFragment parentFrag = (MainShareLyricsFragment)getParentFragment();
        parentFrag.setLyric((Lyric)av.getItemAtPosition(position));
    }

    private static class LyricAdapter extends ArrayAdapter<Lyric>
        implements View.OnClickListener {
        public LyricAdapter(Context context, List<Lyric> objects) {
            super(context, 0, objects);
        }

        /**
         * Two view types keep the list from handing a row inflated with one layout to the other
         * layout. Because getItemViewType checks the same setting as getView, all rows share one
         * type at any moment.
         */
        @Override public int getViewTypeCount() {
            return 2;
        }
        @Override public int getItemViewType(int position) {
            return SfSettings.prettify(getContext()) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Lyric lyric = getItem(position);

            if (SfSettings.prettify(getContext())) {
                if (v == null)
                    v = LayoutInflater.from(getContext()).inflate(R.layout.item_lyric2, parent, false);

                String credit = getContext().getString(R.string.format_lyric_credit,
                    lyric.getArtist(), lyric.getTitle());

                ((TextView)v.findViewById(R.id.tLyric)).setText(lyric.getText());
                ((TextView)v.findViewById(R.id.tCredit)).setText(Html.fromHtml(credit));

            } else {
                if (v == null)
                    v = LayoutInflater.from(getContext()).inflate(R.layout.item_lyric, parent, false);

                ((TextView)v.findViewById(R.id.tTitle)).setText(lyric.getTitle() + " - " + lyric.getArtist());
                ((TextView)v.findViewById(R.id.tText)).setText(lyric.getText());
                // The button's tag carries the row's URL for the shared onClick. When the URL does
                // not match the web URL pattern, the button is hidden and its listener and tag are
                // cleared, so a recycled row does not keep the previous row's link.
                final View amazonButton = v.findViewById(R.id.amazonButton);
                if (Patterns.WEB_URL.matcher(lyric.getAmazonUrl()).matches()) {
                    amazonButton.setOnClickListener(this);
                    amazonButton.setVisibility(View.VISIBLE);
                    amazonButton.setTag(lyric.getAmazonUrl());
                } else {
                    amazonButton.setOnClickListener(null);
                    amazonButton.setVisibility(View.GONE);
                    amazonButton.setTag(null);
                }

                // The album art is loaded by URL through the application's helper into Volley's
                // NetworkImageView.
                NetworkImageView iv = (NetworkImageView)v.findViewById(R.id.album);
                SfApplication.setImageUrl(iv, lyric.getAlbumUrl());
            }

            return v;
        }

        @Override
        public void onClick(View v) {
            // Only buttons made visible in getView have a listener, and their tag always holds a
            // URL that matched the web pattern. The view is launched as the origin, which is why
            // the adapter's context is cast to an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)v.getTag()));
            Utils.startActivityFromOrigin((Activity)getContext(), intent, v);
        }

    }

}
