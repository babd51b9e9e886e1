/*
 * Checks that AmazonAccountDataSource keeps a channel name per Google ID: a second updateAccount
 * overwrites the first, the value survives closing and reopening the source, and an ID that was
 * never stored gives an account whose channelName is null.
 */
package com.jalmevio.songfanatik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonAccountDataSourceTest {

    @Test
    public void channelNameIsKeptPerGoogleIdAndReplacedOnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        AmazonAccountDataSource dataSource = new AmazonAccountDataSource(context);
        // getAccount returns an account object even for an ID with nothing stored yet, which
        // updateAccount then saves.
        AmazonAccount account = dataSource.getAccount("110000000000000000003");
        account.setChannelName("Old Name");
        dataSource.updateAccount(account);
        account.setChannelName("Maya Lin Music");
        dataSource.updateAccount(account);
        dataSource.close();

        dataSource = new AmazonAccountDataSource(context);
        assertEquals("Maya Lin Music", dataSource.getAccount("110000000000000000003").channelName);
        assertNull(dataSource.getAccount("110000000000000000004").channelName);
        dataSource.close();
    }
}
