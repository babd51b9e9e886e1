package com.jalmevio.songfanatik.login;

/**
 * A Google account used on an Amazon device, kept by AmazonAccountDataSource under its Google id,
 * with the name of the YouTube channel last loaded for it.
 */
public class AmazonAccount {
    final String googleId;
    String channelName;

    AmazonAccount(String googleId, String channelName) {
        this.googleId = googleId;
        this.channelName = channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
